/*
 * Stores blog comments, their posts and their authors in a local SQLite database of three tables,
 * and builds the cursor for the main comment list. Incoming rows are positional string lists.
 * insertCommentsAuthorsPosts adds them and leaves existing keys as they are. updateSingleComment
 * replaces them. getForMainList builds a joined, filtered, sorted and limited query and puts the
 * cursor in the static GlownaAktywnosc.cur, along with the newest and oldest creation times. The
 * delete and read methods change rows and then rerun that query with no extra rows. open must run
 * before any query because it is the only place db is assigned, and each open should be paired
 * with close, which counts nested opens.
 */
package cyvelix.profilki.commentmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class DbAdapter {
	/**
	 * Each primary key is declared ON CONFLICT IGNORE, so a plain insert of an id that already
	 * exists leaves the stored row, including its read flag, unchanged instead of failing.
	 */
	static final String DB_CREATE_COMMENTS_TABLE = "CREATE TABLE comm( id TEXT PRIMARY KEY ON CONFLICT IGNORE, post_id TEXT NOT NULL, blog_id TEXT NOT NULL, author_id TEXT DEFAULT '0', content TEXT NOT NULL, created INT NOT NULL, thread_id TEXT DEFAULT '0', read INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0);";
	static final String DB_CREATE_POSTS_TABLE = "CREATE TABLE post( post_id TEXT PRIMARY KEY ON CONFLICT IGNORE, blog_id TEXT NOT NULL, post_name TEXT NOT NULL, post_created INT, count INT, url TEXT NOT NULL);";
	static final String DB_CREATE_AUTHORS_TABLE = "CREATE TABLE auth( author_id TEXT PRIMARY KEY ON CONFLICT IGNORE, author_name TEXT NOT NULL, author_updated INT NOT NULL, avatar TEXT NOT NULL);";
	
	static final String DROP_COMMENTS_TABLE = "DROP TABLE IF EXISTS comm";
	static final String DROP_POSTS_TABLE = "DROP TABLE IF EXISTS post";
	static final String DROP_AUTHORS_TABLE = "DROP TABLE IF EXISTS auth";
	
	private static final String DB_COMMENTS_TABLE = "comm";
	private static final String DB_POSTS_TABLE = "post";
	private static final String DB_AUTHORS_TABLE = "auth";
	
    public static final String COMMENTS_KEY_ID = "id";
    public static final String COMMENTS_KEY_POSTID = "post_id";
    public static final String COMMENTS_KEY_BLOGID = "blog_id";
    public static final String COMMENTS_KEY_AUTHORID = "author_id";
    public static final String COMMENTS_KEY_CONTENT = "content";
    public static final String COMMENTS_KEY_CREATED = "created";
    public static final String COMMENTS_KEY_THREADID = "thread_id";
    public static final String COMMENTS_KEY_READ = "read";
    public static final String COMMENTS_KEY_DELETED = "deleted";
    
    public static final String POSTS_KEY_ID = "post_id";
    public static final String POSTS_KEY_NAME = "post_name";
    public static final String POSTS_KEY_BLOGID = "blog_id";
    public static final String POSTS_KEY_CREATED = "post_created";
    public static final String POSTS_KEY_COUNT = "count";
    public static final String POSTS_KEY_URL = "url";
    
    public static final String AUTHORS_KEY_ID = "author_id";
    public static final String AUTHORS_KEY_NAME = "author_name";
    public static final String AUTHORS_KEY_AVATAR = "avatar";
    public static final String AUTHORS_KEY_UPDATED = "author_updated";

    /**
     * These option strings repeat, column by column, the type and constraint text used in the
     * CREATE statements above.
     */
    public static final String COMMENTS_ID_OPTIONS = "TEXT PRIMARY KEY ON CONFLICT IGNORE";
    public static final String COMMENTS_POSTID_OPTIONS = "TEXT NOT NULL";
    public static final String COMMENTS_BLOGID_OPTIONS = "TEXT NOT NULL";
    public static final String COMMENTS_AUTHORID_OPTIONS = "TEXT DEFAULT '0'";
    public static final String COMMENTS_CONTENT_OPTIONS = "TEXT NOT NULL";
    public static final String COMMENTS_CREATED_OPTIONS = "INT NOT NULL";
    public static final String COMMENTS_THREADID_OPTIONS = "TEXT DEFAULT '0'";
    public static final String COMMENTS_READ_OPTIONS = "INTEGER DEFAULT 0";
    public static final String COMMENTS_DELETED_OPTIONS = "INTEGER DEFAULT 0";
	
	public static final String POSTS_ID_OPTIONS = "TEXT PRIMARY KEY ON CONFLICT IGNORE";
	public static final String POSTS_NAME_OPTIONS = "TEXT NOT NULL";
	public static final String POSTS_BLOGID_OPTIONS = "TEXT NOT NULL";
	public static final String POSTS_CREATED_OPTIONS = "INT";
	public static final String POSTS_COUNT_OPTIONS = "INT";
	public static final String POSTS_URL_OPTIONS = "TEXT NOT NULL";
	
	public static final String AUTHORS_ID_OPTIONS = "TEXT PRIMARY KEY ON CONFLICT IGNORE";
	public static final String AUTHORS_NAME_OPTIONS = "TEXT NOT NULL";
	public static final String AUTHORS_AVATAR_OPTIONS = "TEXT NOT NULL";
	public static final String AUTHORS_UPDATED_OPTIONS = "INT NOT NULL";
	
    /**
     * Indexes follow column order in the CREATE statements, so they match a cursor over a single
     * table selected with *; the joined queries here put _id first.
     */
    public static final int COMMENTS_ID_COLUMN = 0;
    public static final int COMMENTS_POSTID_COLUMN = 1;
    public static final int COMMENTS_BLOGID_COLUMN = 2;
    public static final int COMMENTS_AUTHORID_COLUMN = 3;
    public static final int COMMENTS_CONTENT_COLUMN = 4;
    public static final int COMMENTS_CREATED_COLUMN = 5;
    public static final int COMMENTS_THREADID_COLUMN = 6;
    public static final int COMMENTS_READ_COLUMN = 7;
    public static final int COMMENTS_DELETED_COLUMN = 8;
    
    public static final int POSTS_ID_COLUMN = 0;
    public static final int POSTS_NAME_COLUMN = 1;
    public static final int POSTS_BLOGID_COLUMN = 2;
    public static final int POSTS_CREATED_COLUMN = 3;
    public static final int POSTS_COUNT_COLUMN = 4;
    public static final int POSTS_URL_COLUMN = 5;
    
    public static final int AUTHORS_ID_COLUMN = 0;
    public static final int AUTHORS_NAME_COLUMN = 1;
    public static final int AUTHORS_UPDATED_COLUMN = 2;
    public static final int AUTHORS_AVATAR_COLUMN = 3;
    
    static final String DB_NAME = "database.db";
    static final int DB_VERSION = 5;

    private Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Counts opens not yet matched by close; only the close that finds it at 1 really closes the
     * helper.
     */
    private int opensCount=0;
    BlogListStorage blogListStorage;
    /**
     * Loaded from BlogListStorage in the constructor; comments created at or before this time are
     * stored as already read.
     */
    private static int initDate;
    
    /**
     * Floor for the LIMIT in getForMainList, so the list never asks for fewer rows than this.
     */
    static int minCount;

    public DbAdapter (Context context) {
       this.context = context;	
       blogListStorage = new BlogListStorage(context);
       initDate=blogListStorage.getInitDate();
    }
    
    /**
     * Tries a writable database first and falls back to a readable one if that throws
     * SQLException; the counter goes up in both cases.
     */
    public DbAdapter open(){
		Log.i("aaa","OTWARCIE bazy");
		dbHelper = DatabaseHelper.getInstance(context);
		try {
			db=dbHelper.getWritableDatabase();        	
        } catch (SQLException e) {
        	db=dbHelper.getReadableDatabase();
        }
		opensCount++;
		
		return this;
	}
	
	public boolean isConnection(){
		return db.isOpen();
	}

    /**
     * Example: open, open, close, close takes the counter 1, 2, 1 and then closes at the last
     * call; a close at 0 does nothing.
     */
    public void close() {
    	Log.i("aaa","proba zamkniecia bazy");
    	if(opensCount==1){
    		Log.i("aaa","ZAMKNIECIE bazy");
    		dbHelper.close();
    		opensCount=0;
    	}else{
    		if(opensCount>1) opensCount--;
    	}
    }
    
    /**
     * Wipes all data but keeps the schema; the drops must come first because the CREATE statements
     * have no IF NOT EXISTS and would fail on existing tables.
     */
    public void delete() {
    	db.execSQL(DROP_COMMENTS_TABLE);
    	db.execSQL(DROP_POSTS_TABLE);
    	db.execSQL(DROP_AUTHORS_TABLE);
    	db.execSQL(DB_CREATE_COMMENTS_TABLE);
    	db.execSQL(DB_CREATE_POSTS_TABLE);
    	db.execSQL(DB_CREATE_AUTHORS_TABLE);
    }
    
    
    
    /**
     * Each list is read by position: 0 comment id, 1 post id, 2 blog id, 3 author id, 4 content, 5
     * creation time as a decimal string, 6 thread id, 8 author name, 9 avatar, 10 post name, 11
     * post url. Null lists are skipped. Returns how many comment inserts reported a row id of zero
     * or more; a bad number throws NumberFormatException.
     */
    public int insertCommentsAuthorsPosts(ArrayList<ArrayList<String>> wholeArray){
    	int count=0;
    	for(ArrayList<String> arr: wholeArray){
    	
    		if(arr!=null){
		    	
		    	Log.i("aaa", "wstawiamy do db... "+arr.get(0));
		    	
		    	//dodajemy komentarz
		 
		    	ContentValues newCommentsValues = new ContentValues();
		 
		    	newCommentsValues.put(COMMENTS_KEY_ID, arr.get(0));
		    	newCommentsValues.put(COMMENTS_KEY_POSTID, arr.get(1));
		    	newCommentsValues.put(COMMENTS_KEY_BLOGID, arr.get(2));
		    	newCommentsValues.put(COMMENTS_KEY_AUTHORID, arr.get(3));
		    	newCommentsValues.put(COMMENTS_KEY_CONTENT, arr.get(4));
		    	newCommentsValues.put(COMMENTS_KEY_CREATED, Integer.parseInt(arr.get(5)));
		    	newCommentsValues.put(COMMENTS_KEY_THREADID, arr.get(6));
		    	// Example: with initDate 1000, a comment created at "1500" by author "42" is
		    	// unread when the stored author is "7"; created at "900", or written by the stored
		    	// author, it is marked read.
		    	if(Long.parseLong(arr.get(5))>initDate && !arr.get(3).equals(blogListStorage.getAuthor())){
		    		newCommentsValues.put(COMMENTS_KEY_READ, 0);
		    	}else{
		    		newCommentsValues.put(COMMENTS_KEY_READ, 1);
		    	}
		    	// A null post name marks the comment deleted and skips the post row below.
		    	if(arr.get(10)!=null){
		    		newCommentsValues.put(COMMENTS_KEY_DELETED, 0);
		    	}else{
		    		newCommentsValues.put(COMMENTS_KEY_DELETED,1);
		    	}
		 
		    	if(db.insertOrThrow(DB_COMMENTS_TABLE,null,newCommentsValues)>=0){ count++;  }
		    	
		    	
		    	//dodajemy post (jeśli nazwa posta nie jest null)
		     
		    	if(arr.get(10)!=null){
		    	ContentValues newPostsValues = new ContentValues();
		    	   
		    	newPostsValues.put(POSTS_KEY_ID, arr.get(1));
		    	newPostsValues.put(POSTS_KEY_NAME, arr.get(10));
		    	newPostsValues.put(POSTS_KEY_BLOGID, arr.get(2));
		    	newPostsValues.putNull(POSTS_KEY_CREATED);
		    	newPostsValues.putNull(POSTS_KEY_COUNT);
		    	newPostsValues.put(POSTS_KEY_URL, arr.get(11));
		    	  
		    	db.insertOrThrow(DB_POSTS_TABLE,null,newPostsValues);
		    	}
		    	
		    	
		    	//dodajemy autora jeśli nie jest zerowy
		    	if(!arr.get(3).equals("0")){
			    	ContentValues newAuthorsValues = new ContentValues();
			    	   
			    	newAuthorsValues.put(AUTHORS_KEY_ID, arr.get(3));
			    	newAuthorsValues.put(AUTHORS_KEY_NAME, arr.get(8));
			    	// Stored in seconds, the same unit as the comment creation times.
			    	newAuthorsValues.put(AUTHORS_KEY_UPDATED, System.currentTimeMillis()/1000);
			    	newAuthorsValues.put(AUTHORS_KEY_AVATAR, arr.get(9));
			    	  
			    	db.insertOrThrow(DB_AUTHORS_TABLE,null,newAuthorsValues);
		    	}
			}
    	}
    	
    	Log.i("aaa", "Ilosc wlozonych wynikow: "+count+", initdate: "+initDate);
    	
    	return count;
    }

    /**
     * Takes the same positional layout as insertCommentsAuthorsPosts but overwrites existing rows,
     * and always marks the comment read.
     */
    public void updateSingleComment(ArrayList<String> comment) {
    	//dodajemy komentarz
    	 
    	
    	Log.i("aaa", "wstawiamy COMMENT ZUPDATOWANY do db... ");
    	
    	ContentValues newCommentsValues = new ContentValues();
 
    	newCommentsValues.put(COMMENTS_KEY_ID, comment.get(0));
    	newCommentsValues.put(COMMENTS_KEY_POSTID, comment.get(1));
    	newCommentsValues.put(COMMENTS_KEY_BLOGID, comment.get(2));
    	newCommentsValues.put(COMMENTS_KEY_AUTHORID, comment.get(3));
    	newCommentsValues.put(COMMENTS_KEY_CONTENT, comment.get(4));
    	newCommentsValues.put(COMMENTS_KEY_CREATED, Integer.parseInt(comment.get(5)));
    	newCommentsValues.put(COMMENTS_KEY_THREADID, comment.get(6));
    	newCommentsValues.put(COMMENTS_KEY_READ, 1);
    	if(comment.get(10)!=null){
    		newCommentsValues.put(COMMENTS_KEY_DELETED, 0);
    	}else{
    		newCommentsValues.put(COMMENTS_KEY_DELETED,1);
    	} 
    	
    	
    	// CONFLICT_REPLACE overrides the table's IGNORE rule for this statement, so the old row is
    	// replaced by the new values.
    	db.insertWithOnConflict(DB_COMMENTS_TABLE,null,newCommentsValues,db.CONFLICT_REPLACE);
    	
    	
    	//dodajemy post (jeśli nie jest null)
     	if(comment.get(10)!=null){
     	ContentValues newPostsValues = new ContentValues();
     	    
     	newPostsValues.put(POSTS_KEY_ID, comment.get(1));
     	newPostsValues.put(POSTS_KEY_NAME, comment.get(10));
     	newPostsValues.put(POSTS_KEY_BLOGID, comment.get(2));
     	newPostsValues.putNull(POSTS_KEY_CREATED);
     	newPostsValues.putNull(POSTS_KEY_COUNT);
     	newPostsValues.put(POSTS_KEY_URL, comment.get(11));
     	  
     	db.insertWithOnConflict(DB_POSTS_TABLE,null,newPostsValues,db.CONFLICT_REPLACE);
     	}
     	
     	//dodajemy autora jeśli nie jest zerowy
     	if(!comment.get(3).equals("0")){
	    	ContentValues newAuthorsValues = new ContentValues();
	    	   
	    	newAuthorsValues.put(AUTHORS_KEY_ID, comment.get(3));
	    	newAuthorsValues.put(AUTHORS_KEY_NAME, comment.get(8));
	    	newAuthorsValues.put(AUTHORS_KEY_UPDATED, System.currentTimeMillis()/1000);
	    	newAuthorsValues.put(AUTHORS_KEY_AVATAR, comment.get(9));
	    	  
	    	db.insertWithOnConflict(DB_AUTHORS_TABLE,null,newAuthorsValues,db.CONFLICT_REPLACE);
     	}
    }
    
    
    /*** pobiera z bazy listę komentarzy dla głównej listy */
    
    //addCount - tyle ilość elementów chcemy się rozszerzyć
    public int getForMainList(String blog, int addCount, String sort){
    	// Rows already in the shared cursor; the new limit grows from this count.
    	int oldCurCount=0;
    	if(GlownaAktywnosc.cur!=null) oldCurCount=GlownaAktywnosc.cur.getCount();
    	String s;
    	if(sort==null){
    		s="ORDER BY c.created DESC";
    	}else{
    		// The sort argument goes into the SQL as raw text after ORDER BY.
    		s="ORDER BY "+sort;
    	}
    	
    	// Example: with 20 rows shown and addCount 10, the limit is 30; if minCount is 50, it
    	// rises to 50.
    	int intLimit=addCount+oldCurCount;
    	if(intLimit<minCount) intLimit=minCount;
    	
    	String limit="LIMIT "+intLimit;
    	
    	
    	// The lower time bound comes from BlogListStorage for this blog, or for the whole list
    	// when blog is null.
    	String where=" WHERE c."+COMMENTS_KEY_CREATED+">="+blogListStorage.getOldestValid(blog);
    	
    	// With no blog given, the filter ORs every selected blog id, for example "AND
    	// (c.blog_id='a' OR c.blog_id='b')"; with none selected it becomes "AND (0)", which
    	// matches nothing.
    	if(blog==null){
    		where+=" AND (";
    		int i=0;
    		ArrayList<String> allBlogs = blogListStorage.getSelectedIds();
    		for (String blogLoop: allBlogs) {
    			if(i>0){
    				where+=" OR ";
    			}
    			where+="c."+COMMENTS_KEY_BLOGID+"="+quote(blogLoop);
    			i++;
    		}
    		if(i==0) where+="0"; // bez wybranych blogow: pusta lista
    		where+=")";
    	}
    	else {
    		where+=" AND c."+COMMENTS_KEY_BLOGID+"="+quote(blog);
    	}
    	
    	// The comment id is aliased to _id, the column name Android cursor adapters expect; the
    	// left joins keep comments that have no author or post row.
    	final String MY_QUERY = "SELECT c.id as _id, c.*, a.*, p."+POSTS_KEY_NAME+" FROM "+DB_COMMENTS_TABLE+" c LEFT JOIN "+DB_AUTHORS_TABLE+" a ON c."+COMMENTS_KEY_AUTHORID+"=a."+AUTHORS_KEY_ID+" LEFT JOIN "+DB_POSTS_TABLE+" p ON c."+COMMENTS_KEY_POSTID+"=p."+POSTS_KEY_ID+where+" "+s+" "+limit;
    	// On IllegalStateException the database is reopened and the query retried once; the extra
    	// open is closed again, and a second failure returns 0 without replacing the cursor.
    	try{
    		GlownaAktywnosc.cur= db.rawQuery(MY_QUERY, null);
    		
    		}catch(IllegalStateException iex){
    			 open();
    			 try{
    				 GlownaAktywnosc.cur= db.rawQuery(MY_QUERY, null);
    			 }catch(IllegalStateException iex2){
    				 close();
    				 return 0;
    			 }
    			 close();
    		}
    	
    	
    		    		
    	Log.i("aaa","Ilosc zwroconych wynikow z DB: "+GlownaAktywnosc.cur.getCount()+" (querry: "+MY_QUERY+")");
    	
    	
    	// Running the same query as a subquery makes the newest and oldest times cover only the
    	// limited rows now shown; the long result is cast to int.
    	if(GlownaAktywnosc.cur.getCount()>0){	    	
	    	SQLiteStatement sqlmax = db.compileStatement("SELECT MAX("+COMMENTS_KEY_CREATED+") FROM ("+MY_QUERY+")");
	    	GlownaAktywnosc.setNewest((int)(sqlmax.simpleQueryForLong()));
	    	
	    	SQLiteStatement sqlmin = db.compileStatement("SELECT MIN("+COMMENTS_KEY_CREATED+") FROM ("+MY_QUERY+")");
	    	GlownaAktywnosc.setOldest((int)(sqlmin.simpleQueryForLong()));
	    	sqlmax.close();
	    	sqlmin.close();
    	}
    	
    	// Returns the change in row count, which can be negative: 30 rows before and 28 now gives
    	// -2.
    	return GlownaAktywnosc.cur.getCount()-oldCurCount; 
    }
    /**
     * Without a sort argument, the list is sorted newest first by creation time.
     */
    public int getForMainList(String blog, int addCount){
    	return getForMainList(blog,addCount,null);
    }
   
    
    /**
     * Builds the edit address from BloggerConnectHelper.feeds() plus blog id, post id and comment
     * id; returns null when the comment is not stored.
     */
    public String getEditLinkFromId(String id){
    	String edit=null;
    	
    	final String MY_QUERY = "SELECT id as _id, "+COMMENTS_KEY_POSTID+", "+COMMENTS_KEY_BLOGID+" FROM "+DB_COMMENTS_TABLE+" WHERE "+COMMENTS_KEY_ID+"="+quote(id);
    	Cursor tmpCur= db.rawQuery(MY_QUERY, null);
    	
    	if(tmpCur.getCount()!=0){
    	
	    	tmpCur.moveToFirst();
	    	String blogid = tmpCur.getString(tmpCur.getColumnIndex(COMMENTS_KEY_BLOGID));
	    	String postid = tmpCur.getString(tmpCur.getColumnIndex(COMMENTS_KEY_POSTID));
	    	
	    	edit=BloggerConnectHelper.feeds()+blogid+"/"+postid+"/comments/default/"+id;
    	}
    	tmpCur.close();
		return edit;
    }
    
    /**
     * A single id takes priority; otherwise ids is used as a ready-made WHERE clause. When both
     * are null nothing happens, and after a delete the list is requeried with no extra rows.
     */
    public void delete(String id, String ids){
    	if(id!=null || ids!=null){
        	String deleteString = null;
    		if(id!=null){
    			deleteString=COMMENTS_KEY_ID+"="+quote(id); 
    		}else{
    			deleteString=ids;
    		}
    		   db.delete(DB_COMMENTS_TABLE, deleteString, null);
    		   getForMainList(GlownaAktywnosc.choosenBlog,0);
    	}
    }
    
    
    /**
     * Like delete, id takes priority over the raw clause in ids; if both are null the where clause
     * is null and every comment row is marked read.
     */
    public void read(String id, String ids) {
    	ContentValues args = new ContentValues();
        args.put(COMMENTS_KEY_READ, 1);
    
        String readString = null;
		if(id!=null){
			readString=COMMENTS_KEY_ID+"="+quote(id); 
		}else{
			readString=ids;
		}

        db.update(DB_COMMENTS_TABLE, args, readString, null);
        getForMainList(GlownaAktywnosc.choosenBlog,0);
    }
    
    
    /**
     * The cursor comes back moved to its first row, or empty if no comment matches, and the caller
     * has to close it.
     */
    public Cursor getCommentAndPost(String commentId){
    	final String MY_QUERY = "SELECT c."+COMMENTS_KEY_ID+" as _id, c.*, a.*, p."+POSTS_KEY_NAME+", p."+POSTS_KEY_URL+" FROM "+DB_COMMENTS_TABLE+" c LEFT JOIN "+DB_AUTHORS_TABLE+" a ON c."+COMMENTS_KEY_AUTHORID+"=a."+AUTHORS_KEY_ID+" LEFT JOIN "+DB_POSTS_TABLE+" p ON c."+COMMENTS_KEY_POSTID+"=p."+POSTS_KEY_ID+" WHERE c."+COMMENTS_KEY_ID+"="+quote(commentId);
    	Cursor tmpCur= db.rawQuery(MY_QUERY, null);
    	
    	tmpCur.moveToFirst();
		return tmpCur;
    	
    }
    
    // zwraca wartość jako bezpieczny literał SQL (null jak dotąd porównywany z tekstem 'null')
    private static String quote(String value){
    	return value==null ? "'null'" : DatabaseUtils.sqlEscapeString(value);
    }
    
}
