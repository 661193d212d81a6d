/*
 * Shows one stored comment with its post, blog, author avatar and, when it answers another
 * comment, the parent comment, and lets the user reply, delete it or open it on the web. onCreate
 * reads the intent's action and comment id, then runs Initializer: its onPreExecute loads and
 * renders the local copy, doInBackground rechecks the comment and its parent through
 * CommentsHelper, and onPostExecute re-renders, restores a saved reply draft or reports that the
 * comment is gone. The checking flag blocks deletion until that sequence ends, and a "delete"
 * action opens the delete prompt afterwards. Each task opens the helper's database connection in
 * onPreExecute and closes it in onPostExecute, and all of them share the static comment_cur.
 */
package cyvelix.profilki.commentmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class SingleCommentActivity extends Activity {
	
	/**
	 * Id taken from the EXTRA_SESSION_ID extra; it is used for database lookups, as the key of the
	 * reply draft, in the web anchor and for deletion.
	 */
	public String commentId;
	public String threadId;
	/**
	 * Static cursors for the shown comment and its parent; Initializer replaces them with recheck
	 * results, and ReplyTask reads the blog and post ids from comment_cur.
	 */
	public static Cursor comment_cur, thread_cur;
	
	CommentsHelper commentsHelper;
	BlogListStorage blogListStorage;
	private Initializer Init;
	private ReplyTask rep;
	private EditText replyEdit;
	/**
	 * True from Initializer.onPreExecute until the end of its onPostExecute; while it is set,
	 * delete() only shows a toast.
	 */
	private boolean checking = false;
	private DeleteTask del;
	/**
	 * Set when the intent's action is delete, so Initializer opens the delete prompt once loading
	 * ends.
	 */
	private boolean deleteIntent;
	
	private String postUrl = null;
	private String authorName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		commentsHelper = new CommentsHelper(this);
		blogListStorage = new BlogListStorage(this);
		setContentView(R.layout.activity_single_comment);
		replyEdit = (EditText) findViewById(R.id.single_comment_reply);
		
        // Show the Up button in the action bar.
        setupActionBar();
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			// Any non-null action also cancels the single-comment notification, while a missing
			// action defaults to view and leaves the notification alone.
			String action = extras.getString("action");
			
			if(action == null) action = "view";
			else if(CommentCheckingService.mNotificationManager!=null) {
				CommentCheckingService.mNotificationManager.cancel(CommentCheckingService.SINGLE_NOTIFICATION);
			}
			
			commentId = extras.getString("EXTRA_SESSION_ID");
			
			if(action.equals("reply")) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			if(action.equals("delete")) deleteIntent = true;
			else deleteIntent = false;
			
			// Loading starts only when extras exist; without them the comment views stay empty.
			Init = new Initializer();
			Init.execute(commentId);

		}

	     AdView adv = (AdView) findViewById(R.id.adView);
	     AdRequest re = new AdRequest();
	     adv.loadAd(re);
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {

		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	
	/**
	 * Fills the comment views from the cursor's current row and stores authorName and postUrl for
	 * ReplyTask and otworzWww. A deleted flag of 1 makes the text bold dark red, and any other
	 * value resets it to black normal, so a re-render always sets the style.
	 */
	private void setData(Cursor c) {
		Spanned author_text;
		authorName = c.getString(c.getColumnIndexOrThrow("author_name"));
		String authorid = c.getString(c.getColumnIndexOrThrow("author_id"));
		String post = c.getString(c.getColumnIndexOrThrow("post_name"));
		String content = c.getString(c.getColumnIndexOrThrow("content"));
		int created = c.getInt(c.getColumnIndexOrThrow("created"));
		String blog = c.getString(c.getColumnIndexOrThrow("blog_id"));
		int deleted = c.getInt(c.getColumnIndexOrThrow("deleted"));
		postUrl = c.getString(c.getColumnIndexOrThrow("url"));
		
		TextView author_text_field = (TextView) findViewById(R.id.single_comment_author);
		// A null author name or "0" is shown as the anonymous user.
		if(authorName == null ||  "0".equals(authorName)) {
			author_text = Html.fromHtml("<b>" + getString(R.string.anonymous_user) + "</b> " + getString(R.string.wrote));
        	author_text_field.setText(author_text);
		} else {
			author_text = Html.fromHtml("<b>" + authorName + "</b> " + getString(R.string.wrote));
			author_text_field.setText(author_text);
		}
		
		TextView created_text = (TextView) findViewById(R.id.single_comment_created);
		created_text.setText(MyDate.getReadable(created, getString(R.string.today), getString(R.string.yesterday)));
		
		TextView blog_text2 = (TextView) findViewById(R.id.single_comment_blog2);
		blog_text2.setText(blogListStorage.GetSelectedNameFromId(blog) + " >");
		
		TextView blog_text = (TextView) findViewById(R.id.single_comment_blog);
		blog_text.setText(post);
		
		
		
		TextView content_text = (TextView) findViewById(R.id.single_comment_content);
		content_text.setText(content);
		if(deleted == 1) {
			content_text.setTextColor(Color.rgb(150, 0, 0));  // red color
			content_text.setTypeface(null, Typeface.BOLD);
		} else {
			content_text.setTextColor(Color.BLACK);  // black color
			content_text.setTypeface(null, Typeface.NORMAL);
		}
		
		ImageView image_circle = (ImageView) findViewById(R.id.single_comment_image);
		TextView letter_text = (TextView) findViewById(R.id.single_comment_letter);
		// The avatar is drawn only when both views exist in the layout; a null or "0" author id
		// uses the grey sentinel id and the name Anon, whose letter is A.
		if (image_circle != null && letter_text != null) {
			if (authorid != null) {
				if (authorid.equals("0")) setBlankAvatar(image_circle, letter_text, "00000000", "Anon");
				else setBlankAvatar(image_circle, letter_text, authorid, authorName);
			} else setBlankAvatar(image_circle, letter_text, "00000000", "Anon");
		}
	}

	/**
	 * Makes the parent-comment panel visible before checking rows, so an empty cursor leaves the
	 * panel showing with its loading view. With rows, it hides the loader and writes a reply-to
	 * line with the parent's author (anonymous for null or "0") and readable date, followed by the
	 * parent's text.
	 */
	private void setThread(Cursor c) {
		Spanned author_text;
		
		Log.i("aaa", "probujemy stworzyc threaded..");
		findViewById(R.id.single_comment_thread).setVisibility(View.VISIBLE);
		if(c.getCount() > 0) {
			Log.i("aaa", "TWORZYMY threaded..");

			findViewById(R.id.single_comment_thread_loading).setVisibility(View.GONE);		

			String author = c.getString(c.getColumnIndexOrThrow("author_name"));
			String content = c.getString(c.getColumnIndexOrThrow("content"));
			int created = c.getInt(c.getColumnIndexOrThrow("created"));

			String created_text = MyDate.getReadable(created, getString(R.string.today), getString(R.string.yesterday));
			

			if(author == null ||  "0".equals(author)) {
				
				author_text = Html.fromHtml(getString(R.string.inReplyTo) + " <b>" + getString(R.string.anonymous_user) + "</b> " + getString(R.string.whoWrote) + " (" + created_text + ")");
		        
				
			} else {
				author_text = Html.fromHtml(getString(R.string.inReplyTo) + " <b>" + author + "</b> " + getString(R.string.whoWrote) + " (" + created_text + ")");
				
			}
			TextView thread_info_text = (TextView) findViewById(R.id.single_comment_thread_info);
			thread_info_text.setText(author_text);
			
			TextView thread_content_text = (TextView) findViewById(R.id.single_comment_thread_content);
			thread_content_text.setText(content);
			
			
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.single_comment, menu);
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Items handled here return true; any other item returns the superclass result.
    	boolean retval = true;
    	
        switch (item.getItemId()) {
            case R.id.visit_website:
                otworzWww();
                break;
            case R.id.single_delete:
                delete();
                break;
            // The Up button behaves like Back rather than navigating to a parent activity.
            case android.R.id.home:
            	super.onBackPressed();
            	break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

	
	@Override
	protected void onResume() {
		// Opening the screen resets the stored notification counter to 0 and cancels the
		// single-comment notification.
		SharedPreferences notifPrefs = getSharedPreferences("notif", MODE_PRIVATE);
		SharedPreferences.Editor editor = notifPrefs.edit();
		editor.putInt("number", 0);
		editor.commit();
		
		if(CommentCheckingService.mNotificationManager!=null) {
			CommentCheckingService.mNotificationManager.cancel(CommentCheckingService.SINGLE_NOTIFICATION);
		}

		super.onResume();
	}

	
	@Override
	protected void onDestroy() {
		// A non-empty reply field is saved as a draft under the comment id; an empty field
		// overwrites an existing draft with an empty string, and nothing is written when there is
		// no draft.
		if(replyEdit.getText().toString().length()>0) blogListStorage.setReplyBackup(commentId, replyEdit.getText().toString());
		else if(blogListStorage.getReplyBackup(commentId)!=null) blogListStorage.setReplyBackup(commentId, "");
		super.onDestroy();
	}
	
	/**
	 * Combines the fifth and third characters of the id into a two-digit number and scales it by
	 * 3.6, so decimal digits give 0 to 356.4 degrees; for id 12345678 that is (5*10+3)*3.6 =
	 * 190.8. The id must have at least five characters.
	 */
	private static float idToHue(String number) {
		return (float) ((Character.getNumericValue(number.charAt(4)) * 10 + Character.getNumericValue(number.charAt(2))) * 3.6);
    }
	
	static void setBlankAvatar(ImageView image_circle, TextView letter_text, String id, String name) {
		
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		float hsv[] = new float[3];
		// Real ids get a pale tinted colour (saturation 0.2, value 0.9); the anonymous sentinel
		// gets a light grey with no hue.
		if (!id.equals("00000000")) {
			hsv[0] = idToHue(id);
			hsv[1] = 0.2f;
			hsv[2] = 0.9f;
		} else {
			hsv[0] = 0;
			hsv[1] = 0;
			hsv[2] = 0.8f;
		}
		circle.getPaint().setColor(Color.HSVToColor(hsv));
		
	    // If the bounds are not set the shape will not be visible
	    circle.setBounds(0, 0, 160, 160);
	    
	    // Define the width and height of the shape (intrinsic size of the shape)
	    circle.setIntrinsicHeight(160);
	    circle.setIntrinsicWidth(160);
	    
	    image_circle.setImageDrawable(circle);
	    // The letter is the first character of the name, or empty for a null or empty name.
	    letter_text.setText(TextUtils.isEmpty(name) ? "" : "" + name.charAt(0));
	    letter_text.setTextColor(Color.WHITE);
	}
	
	/**
	 * Opens the post page with an anchor for this comment, so a postUrl P and an id of 42 give
	 * P#c42. Nothing happens while postUrl is null.
	 */
	private void otworzWww() {
		
		if(postUrl != null) {
		
			String url = postUrl + "#c" + commentId;

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		
		}

	}
	
	private void delete() {
		
		// Deletion waits until the recheck finishes; until then a toast asks the user to wait.
		if(checking != true) {
			AlertDialog.Builder delete_builder = new AlertDialog.Builder(this);
			delete_builder.setMessage(R.string.deleteMsgFull)
			.setCancelable(true)
			.setTitle(getResources().getString(R.string.deleteTitle))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog_error, int id_error) {
					// Only the OK button starts DeleteTask; the cancel button just closes the
					// dialog.
					del = new DeleteTask();
					del.execute();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog_error, int id_error) {}
				});
			AlertDialog delete_alert = delete_builder.create();
			delete_alert.show();
		} else {
			makeToast(R.string.waitForComplete);
		}

	}

	
	public void replyClick(View v) {
		
		// Sends only non-empty text, and only when no earlier ReplyTask is still running, so
		// repeated taps do not start a second send.
		if(replyEdit.getText() != null && replyEdit.getText().toString().length() > 0 && (rep == null || rep.getStatus() != AsyncTask.Status.RUNNING)) {
			rep = new ReplyTask();
			rep.execute(replyEdit.getText().toString());
		}

	}
	
	private void makeToast(int text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		View toastView = toast.getView(); 
		toastView.setBackgroundColor(Color.rgb(131, 191, 168));
		toast.show();
	}
	
	/**
	 * Loads the comment in three phases and produces the result ok, deleted or error.
	 */
	public class Initializer extends AsyncTask<String, Integer, String> {

		/**
		 * Cursors loaded from the database, kept to tell whether the recheck produced different
		 * ones.
		 */
		private Cursor comment_cur_tmp, thread_cur_tmp;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step, so the local copy is shown at once
			// and comment_cur is set before doInBackground reads it.
			commentsHelper.OpenDbConnection();
			checking = true;
			comment_cur = commentsHelper.getCommentAndPostFromDb(commentId);
			comment_cur_tmp = comment_cur;
			setData(comment_cur);
			threadId = comment_cur.getString(comment_cur.getColumnIndexOrThrow("thread_id"));
			// A thread_id of "0" means there is no parent comment; any other value loads and shows
			// the parent.
			if(!threadId.equals("0")) {
				thread_cur = commentsHelper.getCommentAndPostFromDb(threadId); 
				setThread(thread_cur);
				thread_cur_tmp = thread_cur;
			}
			commentsHelper.Read(commentId);
		}

		@Override
		protected String doInBackground(String... id) {
			
			String wynik;
			String blog = comment_cur.getString(comment_cur.getColumnIndexOrThrow("blog_id"));
			String post = comment_cur.getString(comment_cur.getColumnIndexOrThrow("post_id"));
			String blogSlashPost = blog + "/" + post;
			// A null recheck result means the check failed, while an empty cursor means the
			// comment no longer exists.
			comment_cur = commentsHelper.recheckCommentAndPost(id[0], blogSlashPost);
			if(comment_cur == null) {
				// Falling back to the database copy keeps comment_cur usable, so ReplyTask can
				// still send a reply.
				comment_cur = comment_cur_tmp; // zostaje komentarz z bazy, do odpowiedzi
				runOnUiThread(new Runnable() {
					public void run() {
						makeToast(R.string.cantRecheckComment);
					}
				});
				wynik = "error";
			} else if(comment_cur.getCount() == 0) {
				wynik = "deleted";
			} else {
				String newThreadId = comment_cur.getString(comment_cur.getColumnIndexOrThrow("thread_id"));
				if(!newThreadId.equals("0")) {
					 // A failed parent recheck returns error even though comment_cur already holds
					 // the rechecked comment.
					 thread_cur = commentsHelper.recheckCommentAndPost(newThreadId, blogSlashPost);
					 if(thread_cur == null) {
							runOnUiThread(new Runnable() {
								public void run() {
									makeToast(R.string.cantRecheckComment);
								}
							});
							return "error";
					 }
				}
				wynik = "ok";
			}
			return wynik;
		}

		@Override
		protected void onPostExecute(String wynik) {
			// Closes the connection opened in onPreExecute, whatever the result.
			commentsHelper.CloseDbConnection();
			if(wynik.equals("ok")) {
				// Views are re-rendered only when the rechecked cursor is not equal to the local
				// one. The parent is re-rendered only when both an original and a rechecked parent
				// cursor exist.
				if(!comment_cur.equals(comment_cur_tmp)) setData(comment_cur);
				if(thread_cur!=null && thread_cur_tmp!=null) {
					if(!thread_cur.equals(thread_cur_tmp)) setThread(thread_cur);				
				}
				// The saved draft is restored only on ok.
				if(blogListStorage.getReplyBackup(commentId)!=null) replyEdit.setText(blogListStorage.getReplyBackup(commentId));
			} else if(wynik.equals("deleted")) {
				AlertDialog.Builder builder_error = new AlertDialog.Builder(SingleCommentActivity.this);
				// This dialog cannot be cancelled, and its OK button closes the activity.
				builder_error.setMessage(R.string.commentDeletedEarlier)
				.setCancelable(false)
				.setTitle(getResources().getString(R.string.errorTitle))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog_error, int id_error) {
						SingleCommentActivity.this.finish();
					}
				});
				AlertDialog alert_error = builder_error.create();
				alert_error.show();
			}
			// Clearing checking before calling delete() makes the delete prompt appear instead of
			// the wait toast; the prompt is skipped for a deleted comment.
			checking = false;
			if(deleteIntent == true && !wynik.equals("deleted")) delete();
		}
	}
	
	/**
	 * Posts the text passed to execute as a reply to this comment; the send button shows "..."
	 * until the task ends.
	 */
	public class ReplyTask extends AsyncTask<String, Integer, String> {
		
		private Button sendButton;

		@Override
		protected void onPreExecute() {
			sendButton = (Button)findViewById(R.id.single_comment_send);
			sendButton.setText("...");
			commentsHelper.OpenDbConnection();
		}

		@Override
		protected String doInBackground(String... reply) {
			
			String result;
			
			// A null comment_cur gives a null result, which is reported as not added.
			if(comment_cur == null) result = null;
			else {
				String blog = comment_cur.getString(comment_cur.getColumnIndexOrThrow("blog_id"));
				String post = comment_cur.getString(comment_cur.getColumnIndexOrThrow("post_id"));
				String blogSlashPost = blog + "/" + post;
				// Reply receives the blog/post path, the comment id, and the postUrl and
				// authorName stored by setData; a null return means failure.
				result = commentsHelper.Reply(reply[0], blogSlashPost, commentId, postUrl, authorName);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String action) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
			
			commentsHelper.CloseDbConnection();
			sendButton.setText(R.string.send);
			if(action == null) makeToast(R.string.commentNotAdded);
			else {
				// The field is cleared only on success, so a failed reply keeps its text.
				replyEdit.setText("");
				makeToast(R.string.commentAdded);
			}
		}
	}
	
	/**
	 * Deletes this comment through CommentsHelper in the background and closes the activity when
	 * done, without checking any result.
	 */
	public class DeleteTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			commentsHelper.OpenDbConnection();
		}

		@Override
		protected String doInBackground(String... intention) {
			commentsHelper.Delete(commentId);
			return commentId;
		}

		@Override
		protected void onPostExecute(String action) {
			commentsHelper.CloseDbConnection();
			finish();
		}
	}
}
