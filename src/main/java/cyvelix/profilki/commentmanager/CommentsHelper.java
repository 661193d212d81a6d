/*
 * Connects the Blogger connector to the local database. It builds query strings from timestamps
 * and the pref_items page size, downloads comments through BloggerConnectHelper, stores them with
 * DbAdapter, and reports the outcome through toasts or return values. OpenDbConnection must run
 * before any method that goes through dbAdapter, and CloseDbConnection ends that use. Deletes and
 * replies go to the remote service first, and local rows are changed afterwards. The shared fields
 * count and canLoadMore link the fetch methods with the paging methods.
 */
package cyvelix.profilki.commentmanager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;

/**
 *	Class - gateway for commenting behaviour between source (Blogger) and UI
 */

public class CommentsHelper
{
	/**
	 * Holds the result of the latest download; Connect and ReturnIfNew overwrite it on every call.
	 */
	private ArrayList<ArrayList<String>> downloadedComments;
	BloggerConnectHelper bloggerConnectHelper;
	private BlogListStorage blogListStorage;
	Context mContext;	
	public DbAdapter dbAdapter;
	/**
	 * Page size taken from the pref_items preference, default 25. It sets max-results and is the
	 * threshold for canLoadMore and for ConnectForOld's status.
	 */
	public int count;
	public String author;
	public boolean canLoadMore=true;
	Activity activ;
	
	public CommentsHelper (Context context)
	{
		mContext=context;
		// The cast fails for a non-Activity context and activ stays null. GoToast needs activ to
		// reach the UI thread.
		try{activ=(Activity)context;}
		catch(Exception e)
		{
		}
	    bloggerConnectHelper =new BloggerConnectHelper(context);
	    dbAdapter=new DbAdapter(context);
	    
	    count=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_items", "25"));
	    blogListStorage=new BlogListStorage (context);
	    author=blogListStorage.getAuthor();
	}

	public void OpenDbConnection()
	{
		dbAdapter.open();
	}

	// Main - connects to Blogger API to retrieve data.
	public Integer Connect(String blog, Integer t1, Integer t2, boolean intent)
	{		
		// build extra URL query parameters
		String addParams="";
		// t1 is the upper publication bound and t2 the lower one. t2+1 skips a comment stamped
		// exactly at t2, so it is not fetched again. max-results is sent only when count differs
		// from the default 25.
		ArrayList <String> params=new ArrayList<String>();
		if (t1!=null) params.add("published-max="+MyDate.timestampToISODate(t1));
		if (t2!=null) params.add("published-min="+MyDate.timestampToISODate(t2+1));
		if (count!=25) params.add("max-results="+count);
		if (params.size()>0)
		{
			// Joins the parameters into one query string. For example, t1 set and count 50 gives
			// ?published-max=...&max-results=50. With no parameters addParams stays empty.
			addParams="?";
			int i=0;
			for (String param:params)
			{
				if (i>0) addParams+="&"+param;
				else addParams+=param;
				i++;
			}
		}
		
		//call connector
		if (blog!=null) downloadedComments=bloggerConnectHelper.allCommentsByBlog(blog, addParams);
		else downloadedComments=bloggerConnectHelper.allComments(addParams);
	        
	    Integer insert;

	    // A null download means the connection failed, so the method returns null. The toast
	    // appears only when intent is true.
	    if (downloadedComments==null)
	    {
	    	if (intent) this.GoToast(mContext.getResources().getString(R.string.noConnectForComments));
	    	insert=null;
	    }
	    else
	    {   
	    	// if it's not a refresh for newer data
	    	if (t2==null)
	    	{
	    		// fewer results than requested means nothing more to load
	    		if(downloadedComments.size()<count)
	    			canLoadMore=false;
	    		else canLoadMore=true;

	    	}
	    	// insert is the count the adapter reports; an empty download skips the database and
	    	// yields 0.
	    	insert=0;
		    if (downloadedComments.size()>0) insert=dbAdapter.insertCommentsAuthorsPosts(downloadedComments);
		    
	        //info about no new comments
	        if (insert==0 && intent && t1==null) this.GoToast(mContext.getResources().getString(R.string.noNewComments));

	    }
	    return insert;	    
	}

	// Wrapper for respond to refresh call
	public Integer ConnectForNew(String blog, boolean intent)
	{
		Integer t1=null;
		// The stored newest timestamp becomes the lower bound, so only comments after it are
		// requested.
		Integer t2=blogListStorage.getNewest(blog);
		Log.i("aaa", t2+"aaa");
		
		return Connect(blog,t1,t2, intent);

	}

	// Get new comments for notifications
	public ArrayList <ArrayList <String>> ReturnIfNew()
	{
		Log.i("aaa", "return if new start");
		// Stays null both on a failed download and when nothing was inserted. Callers get the
		// downloaded list only when at least one row was added.
		ArrayList <ArrayList <String>> names=null;
		Integer t2=blogListStorage.getNewest(null);
		String addParams="";
		// Without a stored newest timestamp the request carries no query parameters.
		if (t2!=null) addParams="?published-min="+MyDate.timestampToISODate(t2+1);

		downloadedComments=bloggerConnectHelper.allComments(addParams);

	    Integer insert;
	    if (downloadedComments==null) Log.i("aaa","downloaded comm null");
	    else
	    {
	    	Log.i("aaa","down comm not null");
	    	// insert
		    insert=0;
		    if (downloadedComments.size()>0)
		    {
		    	insert=dbAdapter.insertCommentsAuthorsPosts(downloadedComments);
		    }

		    if (insert>0) names=downloadedComments;
		}
	    return names;	    
	}

	public Integer ConnectForNew(String blog)
	{
		return ConnectForNew(blog,false);
	}
	
	// Wrapper for respond for get old data call
	public String ConnectForOld(String blog)
	{

		// The oldest valid timestamp is the upper bound, so the request pages backward past stored
		// comments.
		Integer t1=blogListStorage.getOldestValid(blog);
		Integer t2=null;
		Log.i("aaa", t1+"aaa");
		
		Integer result=Connect(blog,t1,t2, true);

		// Maps the inserted count to a status: null gives error, 0 gives nothing, fewer than count
		// gives remaining, otherwise full. For example, with count 25, 10 inserted gives
		// remaining.
		if (result==null) return "error";
		else if (result==0) return "nothing";
		else if (result<count) return "remaining";
		else return "full";


	}

	public int GetLast(String blog)
	{
		return dbAdapter.getForMainList(blog,0);
	}

	public int GetOlder(String blog)
	{
		return dbAdapter.getForMainList(blog,count);
	}


	public void Delete(SparseArray <String> selectedComments)
	{
		if (selectedComments!=null && selectedComments.valueAt(0)!=null)
		{
			int ret=0;
			// One selection is deleted locally by id, and only when an edit link is found. Several
			// selections are removed locally in one statement with a condition like id='a' OR
			// id='b'.
			if (selectedComments.size()==1)
			{
				String tmpURL=dbAdapter.getEditLinkFromId(selectedComments.valueAt(0));

				if (tmpURL!=null)
				{
					ret=bloggerConnectHelper.delete(tmpURL);
					dbAdapter.delete(selectedComments.valueAt(0),null);
				}
			}
			else
			{
				String deleteString="";
				for (int i=0; i<selectedComments.size() ; i++)
				{
					String tmpURL=dbAdapter.getEditLinkFromId(selectedComments.valueAt(i));
					ret+=bloggerConnectHelper.delete(tmpURL);

					if (i!=0) deleteString+=" OR ";
					// sqlEscapeString quotes each id, so every term in the joined condition is a
					// valid SQL string literal.
					deleteString +="id"+"="+DatabaseUtils.sqlEscapeString(selectedComments.valueAt(i));

				}
				dbAdapter.delete(null,deleteString);
			}
		}
        else if (selectedComments==null) Log.i("aaa", "WTF!!");
        else Log.i("aaa","WTF2!!");
	}

	public void Delete(String id)
	{
		String tmpURL=dbAdapter.getEditLinkFromId(id);

		if (tmpURL!=null)
		{
			bloggerConnectHelper.delete(tmpURL);
			dbAdapter.delete(id,null);
		}
	}

	public void ReadAll()
	{
		dbAdapter.read(null, null);
	}

	public void Read(SparseArray <String> selectedComments)
	{
		// Builds the same OR-joined, escaped id condition as Delete and passes it with a null id.
		String readString="";
		for (int i=0; i<selectedComments.size() ; i++)
		{
			if (i!=0) readString+=" OR ";

			readString +="id"+"="+DatabaseUtils.sqlEscapeString(selectedComments.valueAt(i));
		}

		dbAdapter.read(null, readString);
	}


	public String Reply (String comment, String blogSlashPost, String commentId, String postUrl, String name)
	{
		// The comments feed URI is the feeds root plus the blog/post path. A null name becomes the
		// localized anonymous label. The method returns "ok" on success and null otherwise.
		String uri=BloggerConnectHelper.feeds()+blogSlashPost+"/comments/default";
		if (name==null) name=mContext.getString(R.string.anonymous_user);
		boolean reply=bloggerConnectHelper.reply (comment, uri, commentId, postUrl, name);
		if (reply) return "ok";
		else return null;


	}

	// Marks comment as read in local db only
	public void Read(String id)
	{
		dbAdapter.read(id,null);
	}

	public boolean isDbConnection()
	{
		return dbAdapter.isConnection();
	}

	public void CloseDbConnection()
	{
		dbAdapter.close();
	}
	
	public void GoToast(final String tekst)
	{
		// Posting to the UI thread lets callers on background threads show the toast.
		activ.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	Toast toast=Toast.makeText(mContext,tekst, Toast.LENGTH_SHORT);
			   	toast.getView().setBackgroundColor(Color.rgb(131, 191, 168));
			   	toast.show();
		    }
		});
	}





	public Cursor getCommentAndPostFromDb(String currentId)
	{
		return dbAdapter.getCommentAndPost(currentId);
	}

	public Cursor recheckCommentAndPost(String currentId, String blogSlashPost)
	{
		ArrayList <String> oneComment;
		Cursor tmp=null;
		// If singleComment returns null, tmp stays null and the database is untouched. An empty
		// list deletes the local row and returns the cursor for the id "x". Otherwise the row is
		// updated and read again.
		oneComment=bloggerConnectHelper.singleComment(currentId,blogSlashPost);
		if(oneComment!=null)
		{
			if (oneComment.size()==0)
			{
				dbAdapter.delete(currentId, null);
				tmp=dbAdapter.getCommentAndPost("x");
			} else
			{
				dbAdapter.updateSingleComment(oneComment);
				tmp=dbAdapter.getCommentAndPost(currentId);
			}
		}
		return tmp;
	}


}
