/*
 * Main screen that lists blog comments from a shared static cursor and runs the background work
 * that fills it. onCreate reads preferences, sets up the background alarm and the blog navigation
 * list, then starts Initializer. Initializer checks authorization and the blog list, and either
 * hands off to Initializer2 or shows the WyborBlogow chooser, whose callbacks start Initializer2
 * themselves. Initializer2 fetches new comments and calls initializer_end, which builds the list
 * and starts the periodic Refresher/Recheck cycle. All tasks share the static cursor, the checking
 * flag that keeps them from overlapping, and the selection arrays; onPause swaps the in-app
 * refresh for a repeating alarm and onResume swaps it back.
 */
package cyvelix.profilki.commentmanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.net.URL;
import java.util.ArrayList;

/**
 * Implements the chooser's listener so the positive and negative buttons of WyborBlogow come back
 * to onDialogPositiveClick and onDialogNegativeClick.
 */
public class GlownaAktywnosc extends ActionBarActivity implements WyborBlogow.NoticeDialogListener {
	private ListView listaGlowna; // lista głównych komentarzy
	protected MenuItem refreshItem = null;
	private ImageView iv;
	private Animation rotation;
	private RelativeLayout noCommentsView;
	/**
	 * Static so every task's onProgressUpdate can move the same bar.
	 */
	private static ProgressBar mProgress;
	private RelativeLayout loadingMoreView;
	/**
	 * Filled by CheckBlogListTask or Initializer, from the network or from blogListStorage; null
	 * after a network read means the fetch failed.
	 */
	public static ArrayList<ArrayList<String>> blogsArray;
	/**
	 * Only moves upward through setNewest; null means no comment has been seen yet.
	 */
	public static Integer newestComment = null; // id najnowszego komentarza
	/**
	 * Only moves downward through setOldest, except through resetOldest; null means unset.
	 */
	public static Integer oldestComment = null; // id najstarszego komentarza
	public CommentsHelper commentsHelper;
	/**
	 * Read by the adapter, the click and selection handlers and the tasks; destruction sets it to
	 * null, which turns off scroll loading and the recheck in onResume.
	 */
	public static Cursor cur; // zawiera podgląd najnowszych komentarzy
	private ListAdapter adapter; // adapter obslugujacy kursor
	public static String errorMsg; // blad jaki wystapil przy inicjalizacji
	/**
	 * True while a task that must run alone is working; Recheck, AddMore and the menu refresh do
	 * not start while it is set, and ActionModeTask waits on it.
	 */
	private static boolean checking = false;
	public static String choosenBlog = null;
	/**
	 * 1 from onPause and 0 from onResume; Initializer's background thread polls it before it shows
	 * the chooser.
	 */
	private volatile int paused = 1; // aktywnosc jest wstrzymana?
	private BlogListStorage blogListStorage;
	public static int selectedBlogsNumber; // liczba wybranych blogow
	private DialogFragment newFragment;
	/**
	 * Keyed by list position, with the cursor's first column as the value; filled in
	 * onItemCheckedStateChanged.
	 */
	public static SparseArray<String> selectedComments = new SparseArray<String>(); // pozycja (int), idToView (string)
	/**
	 * Snapshot taken when an action is chosen, because mode.finish() runs onDestroyActionMode,
	 * which empties selectedComments before the task can read it.
	 */
	public static SparseArray<String> selectedCommentsOut = new SparseArray<String>(); // kopia przekazywana do ActionModeTask
	protected static Object mActionMode;
	/**
	 * Static so it survives recreate(); null means alarms are off (pref_alarm is 0) or have not
	 * been set up yet.
	 */
	private static AlarmManager alarmManager;
	private Context context;
	/**
	 * Kept static so a later instance can cancel the same alarm.
	 */
	private static PendingIntent pendingIntent;
	/**
	 * Set when a single comment is opened; Recheck then reloads from the database even if the
	 * network check fails.
	 */
	private static boolean waitForChildActivity = false;
	/**
	 * Delay between automatic rechecks, in milliseconds.
	 */
	private int refreshRate;
	private Menu menu;
	private ArrayList<String> blogSpinnerArray;
	private ActionModeTask ActModeTask;
	private Handler refreshHandler;
	private AddMore addMore;
	private Initializer Init;
	private Initializer2 Init2;
	private ArrayAdapter<String> mSpinnerAdapter;
	private Recheck Rech;
	

	// podnosi najnowsze id
	public static void setNewest(Integer newest) {
		// Keeps the largest id seen: from null, 120 is taken; then 110 is ignored and 130 replaces
		// 120.
		if (newestComment == null) {
			newestComment = newest;
		} else if (newest > newestComment) {
			newestComment = newest;
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the id is not a decimal number.
	 */
	public static void setNewest(String newest) {
		setNewest(Integer.parseInt(newest));
	}

	// obniza najstarsze id
	public static void setOldest(Integer oldest) {
		// Mirror of setNewest: keeps the smallest id, so with 120 stored, 110 replaces it and 130
		// is ignored.
		if (oldestComment == null) {
			oldestComment = oldest;
		} else if (oldest < oldestComment) {
			oldestComment = oldest;
		}
	}

	public static void setOldest(String oldest) {
		setOldest(Integer.parseInt(oldest));
	}
	
	public static void resetOldest(Integer oldest) {
		// Overwrites without comparing, so unlike setOldest it can move the oldest id upward.
		oldestComment = oldest;
	}
	
	public static void resetOldest(String oldest) {
		resetOldest(Integer.parseInt(oldest));
	}		

	public static void resetAll() {
		// Back to the unset state, so the next setNewest and setOldest calls take their values
		// unconditionally.
		newestComment = null;
		oldestComment = null;
	}

	
	// jak zmienisz liste blogow
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // With more than one blog selected, a null choosenBlog stands for all blogs; with exactly
        // one, that blog's id is used.
        if (selectedBlogsNumber > 0) {
        	if (blogListStorage.getNumberSelected() > 1 )
        		choosenBlog = null;
        	else
        		choosenBlog = blogListStorage.GetSelectedIdFromPosition(0);
            // tworzymy mSpinnerAdapter
            mSpinnerAdapter.clear();
            // The "all blogs" entry is added only for two or more blogs, and always at index 0,
            // which is the layout onNavigationItemSelected assumes when it maps position-1.
            if (blogListStorage.getSelectedPureNames().size() > 1)
            	mSpinnerAdapter.add(getResources().getString(R.string.AllBlogs));
            int counter = 0;
            // counter follows the selected-blog index so that each selected blog's stored newest
            // and oldest markers are cleared before the reload.
            for (String item : blogListStorage.getSelectedPureNames()) {
            	mSpinnerAdapter.add(item);
            	// resetujemy wszystko co pamietalismy do tego momentu:
            	blogListStorage.fullResetNewest(blogListStorage.GetSelectedIdFromPosition(counter));
            	blogListStorage.fullResetOldest(blogListStorage.GetSelectedIdFromPosition(counter));
            	counter++;
            }
            mSpinnerAdapter.notifyDataSetChanged();
            // The null key holds the markers of the all-blogs view, which are cleared as well.
            blogListStorage.fullResetNewest(null); // to samo z opcja allblogs
            blogListStorage.fullResetOldest(null);
            // odpalamy autoinitializer i ladujemy nowe rzeczy
            Log.i("aaa", "on dialog positive");          
            // A new Initializer2 every time, because an AsyncTask instance can be executed only
            // once.
            Init2 = new Initializer2();
             Init2.execute();            
        }
        else {
        	// no blogs wybranych, proponujemy przywrocenie listy
        	initializer_askNoBlogs();        	       	
        }
    }

    // anulowales liste blogow
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        Log.i("aaa", "on dialog negative");
        // errorMsg may be empty here, in which case initializer_error shows the inline error text
        // and no dialog.
        initializer_error(); // da blad
    }
    
    
    /**
     * Runs after Initializer2 reports go or offline: it hides the logo and progress bar, shows the
     * list, binds the cursor, loads an ad and schedules one more Refresher post.
     */
    private void initializer_end() {
        View logo = findViewById(R.id.linearLayout1);
        logo.setVisibility(View.GONE);
        View wgrywanie = findViewById(R.id.progressBarInitializer);
        wgrywanie.setVisibility(View.GONE);
        listaGlowna.setVisibility(View.VISIBLE);
            createList();
            AdView adv = (AdView) findViewById(R.id.adView);
            AdRequest re = new AdRequest();
            adv.loadAd(re);
            goRefresh();
        
    }

    
    // klikniecie w avatar zaznacza lub odznacza element
    public void avatarClick(View v) {
    	// The avatar's parent is the row, so its list position is found; toggling the checked
    	// state in CHOICE_MODE_MULTIPLE_MODAL also opens or updates the action mode.
    	int pos = listaGlowna.getPositionForView((View)v.getParent());
    	if (listaGlowna.isItemChecked(pos)) {
    		listaGlowna.setItemChecked(pos, false);
    	} else {
    		listaGlowna.setItemChecked(pos, true);
    	}
    }

	
	/**
	 * Rebuilds the adapter on the current cursor; an empty cursor gets a non-selectable "no
	 * comments" header, and a non-empty one drops that header.
	 */
	private void createList() {
		// jezeli nie ma komentarzy, dodajemy pusty naglowek
		if (cur.getCount() == 0) {
		if (listaGlowna.getHeaderViewsCount() == 0) {
		// tworzymy pusty
				listaGlowna.setAdapter(null); // czysci liste
				
				noCommentsView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.no_comments, null);
				listaGlowna.addHeaderView(noCommentsView, null, false);
				}
		}
				
		else {
			// jezeli sa komentarze a header byl, kasujemy
			if (listaGlowna.getHeaderViewsCount() > 0)
				listaGlowna.removeHeaderView(noCommentsView);
		}
		
		// za to teraz stworzymy liste pelna komentarzy
		adapter = new ListAdapter(this, cur);
		// A new ListAdapter is created on each call and replaces the old one.
		listaGlowna.setAdapter(adapter);
		// The scroll listener is what triggers loading older comments when the bottom of the list
		// is reached.
		listaGlowna.setOnScrollListener(customScrollListener);
		// Long press starts multi-select through the listener set below.
		listaGlowna.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listaGlowna.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Otworz activity z komentarzem
				cur.moveToPosition(position);
				// Column 0 of the cursor is the id handed to SingleCommentActivity.
				otworzKomentarz(cur.getString(0));

			}
		});
		
		
		listaGlowna.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
			
			
			// uaktualniamy title i pozycje z selected comments
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

				// Counts every checked row, so the subtitle shows the running total, e.g. "... 3".
				int selectCount = listaGlowna.getCheckedItemCount();
				if (position > cur.getCount()) return;
			
					if (selectCount > 0)
					mode.setSubtitle(getResources().getString(R.string.choosenComments)+" "+ selectCount);
				
				// Moves the shared cursor to the changed row to read its id.
				cur.moveToPosition(position);
				Log.i("aaa", "pos:"+position+", checked:"+checked+", cur getstring"+ cur.getString(0));
				
								
				// A checked row is added under its position and an unchecked one is removed, so
				// selectedComments always matches the checked rows.
				if (checked) {
					// dodajemy do listy selected
					selectedComments.put(position, cur.getString(0));
				} else { // odhaczamy poprzez usuniecie z listy
					selectedComments.remove(position);
				}
				
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean zwroc = true;
                switch (item.getItemId()) {                       
                case R.id.selected_delete:
                	
                	// The snapshot is taken before the confirmation dialog because mode.finish()
                	// below clears selectedComments at once; the dialog message still uses the
                	// count taken before finish.
                	selectedCommentsOut = selectedComments.clone();
                	 AlertDialog.Builder delete_builder = new AlertDialog.Builder(GlownaAktywnosc.this);
                     delete_builder.setMessage(getResources().getString(
                                     R.string.deleteMsg1)
                                     + " "
                                     + selectedComments.size()
                                     + " "
                                     + getResources().getString(
                                                     R.string.deleteMsg2))
                                     .setCancelable(true)
                                     .setTitle(getResources().getString(
                                                     R.string.deleteTitle))
                                     .setPositiveButton(
                                                     R.string.ok,
                                                     new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(
                                                                             DialogInterface dialog_error,
                                                                             int id_error) {
                                                                     // The delete task reads only selectedCommentsOut, so
                                                                     // it still has the ids after the action mode has
                                                                     // gone.
                                                                     ActModeTask = new ActionModeTask();
                                         							ActModeTask.execute("delete");
                                                             }
                                     })
                                     .setNegativeButton(
                                                     R.string.cancel,
                                                     new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(
                                                                             DialogInterface dialog_error,
                                                                             int id_error) {
                                                                     // Cancel drops the live selection; the snapshot is
                                                                     // kept until a task clears it.
                                                                     selectedComments
                                                                                     .clear();
                                                             }
                                     });
                     AlertDialog delete_alert = delete_builder
                                     .create();
                     delete_alert.show();
                     // Ends the action mode right away, while the dialog stays on screen.
                     mode.finish();
                     break;
	                     
                case R.id.selected_read:
                	Log.i("aaa", "ActionClicked: sel comm size:"+selectedComments.size()+", sel comm out size:"+selectedCommentsOut.size());
                	// Same snapshot step as delete, with no confirmation.
                	selectedCommentsOut = selectedComments.clone();
                	Log.i("aaa", "ActionClicked: sel comm size:"+selectedComments.size()+", sel comm out size:"+selectedCommentsOut.size());
                	ActModeTask = new ActionModeTask();
					ActModeTask.execute("read");
					 mode.finish();
					 break;
					
					
                default:
                	// Unknown items clear the selection and return false so the platform can
                	// handle them.
                	selectedComments.clear();
                	zwroc = false;
                	break;
                }
                
                return zwroc;				
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				boolean zwroc = false;
                // The menu is inflated and true returned only when nothing is selected yet;
                // returning false stops the action mode from starting.
                if (selectedComments.size()>0) {
                       
                } else {
                        // jest tylko ten jeden
                        mActionMode = mode;
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.selected_menu, menu);
                        zwroc = true;
                }
				return zwroc;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
                // Clearing here keeps a new action mode from starting with old entries.
                selectedComments.clear();
                mActionMode = null;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				mode.setTitle(getResources().getString(R.string.chooseComments));
                // False tells the platform that the menu was not changed.
                return false;
			}
			
			
		});

	}

	
	// Obsluga wczytaj wiecej
	
	
	private AbsListView.OnScrollListener customScrollListener = new AbsListView.OnScrollListener() {

		// uruchomiono przy zmianie stanu, nie potrzebne nam to
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		// uruchomiono na scrollu
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// doscrollowalismy do dolu, dociagamy starsze
			if ((cur != null) && (commentsHelper.canLoadMore) && (cur.getCount() > 0)
					&& (listaGlowna.getLastVisiblePosition() == listaGlowna.getAdapter().getCount() - 1)
					&& (listaGlowna.getChildAt(listaGlowna.getChildCount() - 1).getBottom() <= listaGlowna.getHeight())
					&& (!checking)) {
				

				// Starts only with a non-empty cursor, when commentsHelper.canLoadMore allows it,
				// when the last adapter row (the footer, if present) is fully on screen and when
				// no task holds checking.
				addMore = new AddMore();
				addMore.execute();

			}

		}
	};

	
	/**
	 * Manual trigger for loading older comments, guarded by the same checking flag as the scroll
	 * trigger.
	 */
	public void loadMoreClick(View v) {
		if (!checking) {
		addMore = new AddMore();
		addMore.execute();
		}
	}
	
	
	// tworzenie listy dostepnych blogow
	
	
	public class CheckBlogListTask extends AsyncTask<String, Integer, String> {

		// painting gui
			
		
		@Override
                protected void onPreExecute() {
                        // Spins the refresh icon without setting checking, so other tasks are not
                        // blocked while the blog list loads.
                        startCheckingSomething( false ); // bez keep
                }

		@Override
		protected String doInBackground(String... intention) {

				// jesli dane nie sa aktualne, wymuszamy uaktualnienie z sieci
				if (!blogListStorage.checkValid()) {
					// pobranie danych z sieci
					BloggerConnectHelper bloggerConnectHelper = new BloggerConnectHelper(context);
					
					// The blog list is fetched from the network only when the stored one is not
					// valid; a null result falls back to the stored copy.
					blogsArray = bloggerConnectHelper.blogsArray();
					 
					if (blogsArray == null) {
						// no connection wiec laduj z cache
						blogsArray = blogListStorage.getAll();
					} 
				}
				else {
					// checkvalid zwrocilo true czyli masz aktualne dane w bazie
					blogsArray = blogListStorage.getAll();
				}
			// The result is unused; blogsArray carries the data to the chooser.
			return null;
		}

		@Override
		protected void onPostExecute(String action) {
				 // The chooser opens only after the icon stops; its choice comes back through
				 // onDialogPositiveClick or onDialogNegativeClick.
				 commentsHelper.CloseDbConnection();
				 endCheckingSomething();
						newFragment = new WyborBlogow();
					    newFragment.show(getSupportFragmentManager(), "WyborBlogow");
			} 
		
		@Override
		protected void onCancelled() {
			
				// Cancelling any task cancels the others through destruction.
				destruction();
			
		}		
	}
	
	// odswieza cala liste
	private void updateList() {
			// Hands the same cursor back to the adapter and notifies it, so rows changed in the
			// database are shown again.
			adapter.changeCursor(cur);
			adapter.notifyDataSetChanged();
		
	}

	
	
	
	
	
	
	
	/**
	 * Fetches new comments for choosenBlog (null meaning all blogs), falls back to the database
	 * when offline, and then prepares the list.
	 */
	public class Initializer2 extends AsyncTask<URL, Integer, String> {

		// painting gui
		protected void onPreExecute() {
			// jezeli mialo stopke (loading more viewa) to ja zdejmujemy
			if ((listaGlowna.getFooterViewsCount()) > 0) {
				// Removes the old footer so onPostExecute can decide again whether it is needed.
				listaGlowna.removeFooterView(loadingMoreView);
			}
			// Lets onPostExecute and the scroll listener assume that more can be loaded until
			// CommentsHelper says otherwise.
			commentsHelper.canLoadMore = true;
		}

		@Override
		protected String doInBackground(URL... params) {

			// The connection opened here is closed in onPostExecute.
			commentsHelper.OpenDbConnection();
			String action;
			// A null result from ConnectForNew means the network step failed, so the cached
			// comments are read instead.
			if (commentsHelper.ConnectForNew(choosenBlog, false) == null) {
				// cos poszlo nie tak z polaczeniem i musimy cos sparsowac z bazy
				commentsHelper.GetLast(choosenBlog); // ladujemy z bazy
				// Offline with cached rows still shows the list; offline with no rows is an error.
				if (cur.getCount() > 0) { // acz z bazy mogly wyjsc tez zero komentarzy (bo nie mielismy zadnych)
					action = "offline"; // czyli idziemy dalej ale sie zastanawiamy czy nie dac tez malego komunikatu
				} else {
						errorMsg = getResources().getString(R.string.errorMsgNoConnection);
						action = "error";
				}
			} else {
					// Moves the bar to 80 before the database read.
					publishProgress(80);
					commentsHelper.GetLast(choosenBlog); 
					action = "go";
			}

			return action;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                // Updates the bar only while it is visible, because Refresher also runs this task
                // after the bar has been hidden.
                if (mProgress.getVisibility() == View.VISIBLE)
                mProgress.setProgress(progress[0]);            
        }


		@Override
		protected void onPostExecute(String action) {
			Log.i("aaa", action);
			commentsHelper.CloseDbConnection();
			// Releases the flag that Initializer set, so refreshes and loading can run.
			checking = false;
			if (action.equals("error")) {
				// The refresh is scheduled even on error; Refresher then retries this task,
				// because the list stays hidden.
				goRefresh();
				initializer_error();
			} 
			else if (action.equals("go")) {
				Log.i("aaa","cur count: "+cur.getCount()+" comhelper count:"+commentsHelper.count);
				// Adds the loading-more footer when more comments can be loaded and none is
				// attached yet.
				if ((commentsHelper.canLoadMore) && ((listaGlowna
						.getFooterViewsCount() == 0))) {
					LayoutInflater li = LayoutInflater.from(context);
					loadingMoreView = (RelativeLayout) li.inflate(
							R.layout.loading_more, null);
					listaGlowna.addFooterView(loadingMoreView, null, false);
				} else if (listaGlowna.getFooterViewsCount() > 0 && cur.getCount() < commentsHelper.count) {
					listaGlowna.removeFooterView(loadingMoreView);
				} 
			initializer_end(); // automatycznie uruchamiamy creator listy itp
			}
			else if  (action.equals("offline")) {
				// The offline toast is shown only while the list is still hidden, which is the
				// first load.
				if (listaGlowna.getVisibility() != View.VISIBLE) {
						Toast toast = Toast.makeText(
										context,
										getString(R.string.goOffline),
										Toast.LENGTH_LONG);
						toast.getView().setBackgroundColor(Color.rgb(131, 191, 168));
						toast.show();
				}
					// In offline mode the footer is always added, so older comments can still be
					// asked for.
					LayoutInflater li = LayoutInflater.from(context);
					loadingMoreView = (RelativeLayout) li.inflate(
									R.layout.loading_more, null);
					listaGlowna.addFooterView(loadingMoreView, null,
									false);
					initializer_end(); // automatycznie uruchamiamy creator listy itp
			
			}
		}
		

		@Override
		protected void onCancelled() {
			
				destruction();
		}
		

	}
	

	/**
	 * With no message it shows the inline error text and hides the list; with a message it first
	 * shows a dialog, and its OK button clears errorMsg and then does the same.
	 */
	public void initializer_error() {
		if ((errorMsg == null) || (errorMsg.isEmpty())) {
		mProgress.setVisibility(View.GONE);
		View wgrywanie_error = findViewById(R.id.textViewInitializerError);
		wgrywanie_error.setVisibility(View.VISIBLE);
		listaGlowna.setVisibility(View.GONE);
		}
		else {		
			AlertDialog.Builder builder_error = new AlertDialog.Builder(this);
			builder_error.setMessage(errorMsg).setCancelable(false)
					.setTitle(getResources().getString(R.string.errorTitle))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog_error,
										int id_error) {
									errorMsg = null;
									mProgress.setVisibility(View.GONE);
									View wgrywanie_error = findViewById(R.id.textViewInitializerError);
									wgrywanie_error.setVisibility(View.VISIBLE);
									listaGlowna.setVisibility(View.GONE);
								}
							});
			AlertDialog alert_error = builder_error.create();
			alert_error.show();
		}

	}
	
	// pytanie co zrobic, gdy nie wybrano zadnego bloga
	public void initializer_askNoBlogs() {
		// Yes stops with the "no blogs chosen" error; back reopens the blog chooser so a selection
		// can be made.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getResources().getString(R.string.noBlogsText))
	           .setCancelable(true)
	           .setTitle(getResources().getString(R.string.noBlogsTitle))
	           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   	//przerywamy w takim wypadku i dajemy errora
	            	errorMsg = getResources().getString(R.string.errorMsgNoChosen);
	            	initializer_error();   
	           }}).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   	newFragment = new WyborBlogow();
	        			    newFragment.show(getSupportFragmentManager(),  "WyborBlogow");
	        			    }});
	    AlertDialog alert = builder.create();
	    
	    alert.show();
	}


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.glowna_aktywnosc);
		listaGlowna = (ListView) findViewById(R.id.listViewComments);
		mProgress = (ProgressBar) findViewById(R.id.progressBarInitializer);
		blogListStorage = new BlogListStorage(this);
        // The init date is stored only once, when none has been saved (0).
        if (blogListStorage.getInitDate() == 0)
        	blogListStorage.setInitDate();
		commentsHelper = new CommentsHelper(this);
		// Cached in a static field; onDialogPositiveClick checks it.
		selectedBlogsNumber = blogListStorage.getNumberSelected();
		context = this;
		// refreshHandler is still null in a new instance, so this clears pending refreshes only
		// when it already exists.
		stopRefreshing();
		// do animacji od reloada
		iv = (ImageView) ((LayoutInflater) getApplication().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.refresh_action_view, null);
		rotation = AnimationUtils.loadAnimation(getApplication(),
				R.anim.clockwise_refresh);
		// Repeats until endCheckingSomething clears it.
		rotation.setRepeatCount(Animation.INFINITE);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (refreshHandler == null)
			refreshHandler = new Handler();
		// Because alarmManager is static, this is set up once per process unless it was left null
		// because pref_alarm was 0.
		if (alarmManager == null) {
			
			// pref_alarm is stored as a string of minutes; 0 turns background checking off.
			if (Integer.parseInt(sharedPref.getString("pref_alarm", "5")) > 0) {
				Intent intent = new Intent(getApplicationContext(), CommentCheckingService.class);
				intent.putExtra("type", "check");
		
				// statyczny PendingIntent, zeby mozna bylo pozniej anulowac alarm
				if (pendingIntent == null)
					pendingIntent = PendingIntent.getService(this, 987454321, intent, 0);

				alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			} else {
				Log.i("aaa", "W ustawieniach jest na 0 alarm");
				// When alarms are off, an alarm set earlier (also by an earlier process) is
				// cancelled through an equal PendingIntent.
				((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(
						PendingIntent.getService(this, 987454321, new Intent(getApplicationContext(), CommentCheckingService.class), 0));
				alarmManager = null;
			}
		}
		// pref_refresh is in seconds; the default "15" gives 15000 ms.
		refreshRate = Integer.parseInt(sharedPref.getString("pref_refresh", "15")) * 1000; // przelicza sekundy na milisekundy
		waitForChildActivity = false;

		ActionBar actionBar = getSupportActionBar();
		blogSpinnerArray = new ArrayList<String>();
		// Built the same way as in onDialogPositiveClick, so positions match the mapping in
		// onNavigationItemSelected.
		if (blogListStorage.getSelectedPureNames().size() > 1)
        	blogSpinnerArray.add(getResources().getString(R.string.AllBlogs));
		for (String item : blogListStorage.getSelectedPureNames()) {
        	blogSpinnerArray.add(item);
        }
        
	    mSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, blogSpinnerArray);
		
		ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
		public boolean onNavigationItemSelected(int position, long itemId) {
				Log.i("aaa", "choosen blog: "+choosenBlog);
				String temp = choosenBlog;
				
				// Position 0 is "all blogs" when more than one blog is selected, and is the only
				// blog otherwise; other positions are shifted by one, so position 2 with three
				// blogs picks selected index 1.
				if (position==0) {
					if (blogListStorage.getNumberSelected()  > 1 )
						choosenBlog = null;
					else
						choosenBlog = blogListStorage.GetSelectedIdFromPosition(0);
				}
				else {
					choosenBlog = blogListStorage.GetSelectedIdFromPosition(position-1);
				}
				
				Log.i("aaa","Nav item selected: temp - "+temp+", position"+position);
				// Reloads only when the selection changes, handling a null previous value: from
				// all (null) to a blog reloads, from a blog to all reloads, and from all to all
				// does nothing.
				if (temp == null) {
					if (choosenBlog != null) {
		            	Init2 = new Initializer2();
		            	Init2.execute();
					}
				} else {
					if (!temp.equals(choosenBlog)) {
						 	Init2 = new Initializer2();
			            	Init2.execute();
					}
				}
				return true;
		}
		};

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); 

		actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
		
		

		// checkIfNew > 0: resetujemy preferencje i tworzymy aktywnosc od nowa
		Integer ifNew = blogListStorage.checkIfNew();
		// null means the state is unknown, which is an error; a positive value resets preferences
		// and restarts the activity; otherwise initialization starts.
		if (ifNew != null) {
			if (ifNew > 0) {
				blogListStorage.resetPrefs(ifNew);
				
				// recreate() runs onCreate again with the reset preferences, which reaches
				// Initializer on that pass.
				recreate();
			} else {
				Init = new Initializer();
				Init.execute();
			}
		} else {
			errorMsg = getString(R.string.errorMsgUnknown);
			initializer_error();
		}
	}
	
	// odswiezamy liste co refreshRate milisekund
			
	void goRefresh() {
		// Each call leaves one Refresher run pending, refreshRate ms from now.
		refreshHandler.removeCallbacks(Refresher);
		refreshHandler.postDelayed(Refresher, refreshRate);
	}
	
	Runnable Refresher = new Runnable() {

			   public void run() {
				   // A visible list gets a normal recheck; a hidden one means the first load has
				   // not succeeded, so Initializer2 is tried again.
				   if (listaGlowna.getVisibility() == View.VISIBLE) {
					   Rech = new Recheck();
					   Rech.execute("no");
				   }
				   else {
					   Init2 = new Initializer2();
					   Init2.execute();
				   }
				   // Re-posting itself keeps the cycle going until stopRefreshing removes it.
				   refreshHandler.postDelayed(Refresher, refreshRate);
			   }
			  };			  
										
	
	void stopRefreshing() {
		if (refreshHandler != null)
		refreshHandler.removeCallbacks(Refresher);
	}

	// dociagamy nowe dane z bazy
	@Override
	protected void onResume() {
		// zeby zadzialal handler
		paused = 0;
		// Rechecks on return only when a cursor with rows exists and no task is running.
		if ((cur != null) && (!checking) && (cur.getCount() > 0)) {
			Rech = new Recheck();
			Rech.execute("no");
			goRefresh(); // handler do odswiezania
		}
		// anuluj alarm
		if (alarmManager != null) {
			// Exceptions from cancelling are swallowed, so onResume goes on to clear the
			// notifications.
			try {
				Log.i("aaa", "Canceluejmy " + pendingIntent);
				alarmManager.cancel(pendingIntent);
			} catch (Exception e) {
			}
		}
		// kasuj id powiadomienia i numer powiadomien
		SharedPreferences notifPrefs = getSharedPreferences("notif", MODE_PRIVATE);
		// Resets the stored notification count in the "notif" preferences.
		SharedPreferences.Editor editor = notifPrefs.edit();
		editor.putInt("number", 0);
		editor.commit();
		// Removes the shown notification if the service has created its manager.
		if (CommentCheckingService.mNotificationManager != null)
			CommentCheckingService.mNotificationManager
					.cancel(CommentCheckingService.SINGLE_NOTIFICATION);
		super.onResume();
	}

	// wstrzymujemy odswiezanie i ustawiamy alarm
	@Override
	protected void onPause() {
		// zeby nie zadzialal handler
		paused = 1;
		Log.i("aaa", "On pause eeeeeeeeeeeeeeeeee --------------------------------------");
		// anuluj jesli zostal
		if (refreshHandler != null) {
			// In-app refresh stops while paused; the alarm below takes over.
			stopRefreshing();
		}
		// ustawiamy alarm sprawdzajacy komentarze w tle
		setCommentsAlarm();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// odszukaj aktywne watki i zakoncz je
		destruction();
		super.onDestroy();
	}

	/**
	 * Cancels the Initializer, so that it stops waiting for the chooser, and the other tasks only
	 * when they are running and CommentsHelper has a database adapter; cancel(false) lets
	 * doInBackground finish but calls onCancelled instead of onPostExecute.
	 */
	protected void destruction() {
		if (Init != null)
			Init.cancel(false);
		if (commentsHelper.dbAdapter != null) {
			if (Init2 != null)
			{
				if (Init2.getStatus() == AsyncTask.Status.RUNNING)
					Init2.cancel(false);
			}
			if (Rech != null)
			{
				if (Rech.getStatus() == AsyncTask.Status.RUNNING)
					Rech.cancel(false);
			}
			if (addMore != null)
			{
				if (addMore.getStatus() == AsyncTask.Status.RUNNING)
					addMore.cancel(false);
			}
			if (ActModeTask != null)
			{
				if (ActModeTask.getStatus() == AsyncTask.Status.RUNNING)
					ActModeTask.cancel(false);
			}
			
			
		}
		
		 // With the cursor null, onResume and the scroll listener will not start new work.
		 cur = null;
		 selectedComments.clear(); // on zapamietal co zaznaczylismy
		
	}
	
	/**
	 * keepChecking decides whether checking is also set; refreshItem is looked up lazily from the
	 * menu saved in onCreateOptionsMenu, so this needs the options menu to exist first.
	 */
	private void startCheckingSomething( boolean keepChecking ) {
        if ( keepChecking ) checking = true;
        if (refreshItem == null)
            refreshItem = menu.findItem( R.id.refresh );
        // Automatic refresh is paused while a task runs; endCheckingSomething schedules it again.
        stopRefreshing();
        iv.startAnimation(rotation);
        refreshItem.setActionView(iv);
	}

	private void startCheckingSomething() {
		startCheckingSomething( true );
	}
	
	/**
	 * Releases checking even when the task did not set it.
	 */
	private void endCheckingSomething() {
		iv.clearAnimation();
		refreshItem.setActionView( null );
        checking = false;
        goRefresh();
	}
	
	
	// opcje

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.glowna_aktywnosc, menu);
		// Saved for startCheckingSomething's lookup of the refresh item.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
			
		case R.id.about:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			return true;
			
		case R.id.my_blogs:
				// onPostExecute opens the chooser on the main thread once the list is checked.
				new CheckBlogListTask().execute();

			return true;
			
		case R.id.refresh:
			// sami zrobimy sobie animacje
			if (!checking) {
				Rech = new Recheck();
				Rech.execute("yes");
				}
			return true;

		case R.id.read_all:
			// Marks everything read synchronously, then redraws from the same cursor.
			commentsHelper.OpenDbConnection();
			commentsHelper.ReadAll();
			updateList();
			commentsHelper.CloseDbConnection();
			return true;
			
		case R.id.rate:
			// Opens the app's store page in a viewer.
			String rateUrl = "https://play.google.com/store/apps/details?id=cyvelix.profilki.commentmanager"; 			
			Intent intent2 = new Intent(Intent.ACTION_VIEW, 
	                Uri.parse(rateUrl)); 
			startActivity(intent2); 
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void otworzKomentarz(String commentId) {
		
		// Makes the next Recheck reload the list after the comment screen closes.
		waitForChildActivity = true;
		Intent intent = new Intent(this, SingleCommentActivity.class);
		intent.putExtra("EXTRA_SESSION_ID", commentId);
		startActivity(intent);
	}

	/**
	 * Opens a fixed web address in a browser.
	 */
	public void otworzNajnowsze(View view) {
		String url = "http://partner-site.example";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	private void setCommentsAlarm() { // ustawiamy powtarzalny alarm sprawdzajacy komentarze
		// Set only when alarms are on and at least one blog is selected.
		if ((alarmManager != null) && (blogListStorage.getNumberSelected()>0)) {
			// The static alarmManager outlives a change in settings, so the interval is read again
			// here; 0 (off) leaves the alarm that onResume cancelled unset.
			int timeForAlarm = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_alarm", "5")) * 60 * 1000;
			Log.i("aaa", "Alarm przy wywolaniu:" + alarmManager + ", intent:"+pendingIntent+"time for alarm: "+timeForAlarm);

			// The first check comes one interval after now and repeats at that interval, waking
			// the device.
			if (timeForAlarm > 0)
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeForAlarm, timeForAlarm, pendingIntent);
		}
	}

	// dociaganie starszych komentarzy
		public class AddMore extends AsyncTask<String, Integer, String> {
			// painting gui
			protected void onPreExecute() {
				// The no-argument form sets checking, so scrolling cannot start a second load.
				startCheckingSomething();
			}

			@Override
			protected String doInBackground(String... params) {
				String action;

				commentsHelper.OpenDbConnection();
				// A 0 from GetOlder means the database had no older rows, so the network is asked.
				if (commentsHelper.GetOlder(choosenBlog) == 0) {
					action = commentsHelper.ConnectForOld(choosenBlog);
					// ConnectForOld's result is also the action that onPostExecute acts on.
					if (action.equals("error"))
						action = "error";
					else if (action.equals("nothing")) {
						// The server had nothing new, so the database is checked once more: still
						// 0 removes the footer, otherwise the list is updated.
						if (commentsHelper.GetOlder(choosenBlog) == 0) {
							// w bazie nadal to samo
							commentsHelper.GoToast(context.getResources().getString(R.string.noOlderComments));
							action = "nothing"; // stopka zostanie usunieta
						} else {
							// w bazie pojawily sie starsze komentarze
							action = "justUpdate";
						}
					} else {
						// Any other result means older comments arrived, so they are read from the
						// database.
						commentsHelper.GetOlder(choosenBlog);
					}
				} else {
					// Older rows were already in the database.
					action = "justUpdate";
				}

				return action;
			}

			@Override
			protected void onPostExecute(String action) {
				commentsHelper.CloseDbConnection();
				endCheckingSomething();
				if (!action.equals("error")) {
					// "remaining", "full" and "justUpdate" redraw the list; "nothing" drops the
					// footer; "error" changes nothing.
					if ((action.equals("remaining") || action.equals("full") || action.equals("justUpdate"))) {
						updateList();
					}
					else if (action.equals("nothing")) {
						Log.i("aaa","NOTHING w load_more");
						listaGlowna.removeFooterView(loadingMoreView);
						}
				}
			}

			@Override
			protected void onCancelled() {
					destruction();
			}
		}
	
		
		public class Initializer extends AsyncTask<URL, Integer, String> {

			@Override
			protected void onPreExecute() {
				// Held through the whole startup; it is cleared on error here, or later by
				// Initializer2.
				checking = true;
			}

			@Override
			protected String doInBackground(URL... params) {
				Log.i("aaa","initializer.... ");
				publishProgress(20);
				
				Auth auth = new Auth(context);
				// checkValid returns "ok" or a message, which becomes errorMsg.
				String isValid = auth.checkValid();
				String action;
				if (isValid.equals("ok")) {
					publishProgress(40);
					boolean checkBlogValid = blogListStorage.checkValid();
					// A valid stored list with a selection goes straight to loading comments.
					if ((checkBlogValid) && (blogListStorage.getNumberSelected()!=0)) {
						publishProgress(60);
						action = "go";
					} else {
						// An outdated list is fetched again; a valid one with no selection is read
						// from storage so the user can choose.
						if (!checkBlogValid) {
							BloggerConnectHelper bloggerConnectHelper = new BloggerConnectHelper(context);
							
							blogsArray = bloggerConnectHelper.blogsArray();
							
							Log.i("aaa", "eee");
							
						} else {
							// wczytamy liste blogow z pamieci
							blogsArray = blogListStorage.getAll();
						}
						
						// No blog list: offline if blogs were selected before, otherwise an error.
						if (blogsArray == null) {
							// brak polaczenia
							errorMsg = getResources().getString(R.string.errorMsgNoConnection);
							if (blogListStorage.getNumberSelected()> 0)
								action = "offline";
							else
								action = "error";
						} else if (blogsArray.size() == 0) {
							errorMsg = getResources().getString(R.string.errorMsgNoBlogs);
							action = "error";
						} else if (blogsArray.size() == 1) {
							publishProgress(60);
							blogListStorage.setAll(blogsArray);
							blogListStorage.setSelected(blogsArray);
							blogListStorage.setValid(true);
							action = "go";
						} else if (!isCancelled()) {
							// Polls every 500 ms until onResume sets paused to 0, so the chooser
							// is shown only while the activity is in the foreground; destruction
							// cancels the task.
							while (paused == 1 && !isCancelled())
								SystemClock.sleep(500); // czekamy az aktywnosc wroci na pierwszy plan
							publishProgress(60);
							blogListStorage.setAll(blogsArray);
							blogListStorage.setValid(true);
							newFragment = new WyborBlogow();
							
						    // "wait" makes onPostExecute show the chooser on the main thread; the
						    // chooser's callbacks start Initializer2.
						    action = "wait"; 
							// wybiore blogi i dopiero autoinitializer
						} else {
							action = "error";
						}
					}			
				} else {
					errorMsg = isValid;
					action = "error";
				}
				return action;
			}
			
			@Override
            protected void onProgressUpdate(Integer... progress) {
                    super.onProgressUpdate(progress);
                    mProgress.setProgress(progress[0]);            
            }

			@Override
			protected void onPostExecute(String action) {
				// With exactly one blog selected, its id becomes choosenBlog before loading.
				if (blogListStorage.getNumberSelected() == 1) 
					choosenBlog = blogListStorage.GetSelectedIdFromPosition(0);
				if (action.equals("error")) {
					initializer_error();
					checking = false;
				}
				else if ((action.equals("go")) || (action.equals("offline"))){
					Init2 = new Initializer2();
					Init2.execute();

				}
				else if (action.equals("wait"))
					newFragment.show(getSupportFragmentManager(),  "WyborBlogow");

			}

		}
	
	/**
	 * Applies the snapshot in selectedCommentsOut to the database, deleting or marking as read,
	 * then redraws the list.
	 */
	public class ActionModeTask extends AsyncTask<String, Integer, String> {

		// painting gui
		protected void onPreExecute() {
			// false here, because doInBackground claims checking itself after waiting.
			startCheckingSomething( false ); // bez ustawiania checking
		}

		@Override
		protected String doInBackground(String... intention) {
			commentsHelper.OpenDbConnection();
			// Waits on the background thread in 100 ms steps until the running task releases
			// checking.
			while (checking) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			checking = true;
			Log.i("aaa","AsyncTask: sel comm size:"+selectedComments.size()+", sel comm out size:"+selectedCommentsOut.size());
			if (intention[0].equals("delete"))
			{
				// Uses the snapshot, because the live selection was cleared when the action mode
				// ended.
				commentsHelper.Delete(selectedCommentsOut);			
				
			} else if (intention[0].equals("read")) {
				commentsHelper.Read(selectedCommentsOut);
			}
			// zawsze robimy update
			return "update";
		}

		@Override
		protected void onPostExecute(String action) {
			commentsHelper.CloseDbConnection();
			
					// Both selection arrays are emptied and checking is released through
					// endCheckingSomething.
					selectedCommentsOut.clear();
					selectedComments.clear();
					endCheckingSomething();
					if (!action.equals("error")) {
						if (action.equals("update")) { // zawsze tutaj bedzie update
							updateList();
						}
			
					}
		}
		
		@Override
        protected void onCancelled() {
                destruction();
        }

	}
		
		
	// sprawdzanie nowych komentarzy
	

	public class Recheck extends AsyncTask<String, Integer, String> {

		// painting gui
		protected void onPreExecute() {
			// Sets checking, so a second refresh or a load of older comments cannot overlap.
			startCheckingSomething();
		}

		@Override
		protected String doInBackground(String... intention) {

			commentsHelper.OpenDbConnection();
			Log.i("aaa", "rechecking...");
			Integer input = null;
			// With no argument, input stays null and the task counts as failed.
			if (intention.length > 0) {
				if (intention[0].equals("yes"))
					input = commentsHelper.ConnectForNew(choosenBlog, true);
				else
					input = commentsHelper.ConnectForNew(choosenBlog, false);
			}
			String action;
			// A failed check (null) after returning from a comment reloads the cache; it is
			// "error" otherwise; 0 with no pending return is "go" with no reload; any other count,
			// such as 3, reloads.
			if ((input == null) && (waitForChildActivity)) { // w razie bledu
																// czytamy
																// cache, ale
																// tylko jesli
																// wrocimy z
																// dzieciecej
				commentsHelper.GetLast(choosenBlog);
				action = "update";
			} else if ((input == null) && (!waitForChildActivity)) {
				action = "error";
			} else if ((input == 0) && (!waitForChildActivity)) {
				action = "go";
			} else {// niezaleznie, ladujemy
				commentsHelper.GetLast(choosenBlog);
				action = "update";
			}
			return action;
		}

		@Override
		protected void onPostExecute(String action) {
			// Also redraws after returning from a comment, whatever the action, then clears that
			// flag.
			if ((action.equals("update")) || (waitForChildActivity)) {
				updateList();
				waitForChildActivity = false;
			}
			// Closes the connection opened in doInBackground and restarts the refresh cycle.
			commentsHelper.CloseDbConnection();
			endCheckingSomething();
		}
		
		@Override
        protected void onCancelled() {
                destruction();
        }
	}
	
	
}
