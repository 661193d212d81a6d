/*
 * Owns the SQLite schema for comments, authors and posts, and hands out one shared helper through
 * getInstance. onCreate builds all three tables together. Any version change drops and recreates
 * them, so stored rows are lost on upgrade. Building the helper also sets DbAdapter.minCount from
 * the pref_items preference.
 */
package cyvelix.profilki.commentmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DatabaseHelper extends SQLiteOpenHelper
{

    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "database.db";

    /**
     * Created on the first getInstance call from the application context, so the helper holds no
     * Activity.
     */
    private static DatabaseHelper sInstance =null;



    /**
     * ON CONFLICT IGNORE on each primary key silently skips inserting an id that already exists.
     * Downloading the same comments, authors or posts again leaves the stored rows unchanged.
     */
    private static final String TABLE_CREATE =
                "CREATE TABLE comm( " +
                        "id" +" TEXT PRIMARY KEY ON CONFLICT IGNORE, "
                        + "post_id" + " TEXT NOT NULL, "
                        + "blog_id" + " TEXT NOT NULL, "
                        + "author_id" + " TEXT DEFAULT '0', "
                        + "content" + " TEXT NOT NULL, "
                        + "created" + " INT NOT NULL, "
                        + "thread_id"+ " TEXT DEFAULT '0', "
                        + "read"+ " INTEGER DEFAULT 0, "
                        + "deleted"+ " INTEGER DEFAULT 0" + ");";

    private static final String TABLE_CREATE2 =
            "CREATE TABLE "+ "auth"+"( " +
                    "author_id" +" TEXT PRIMARY KEY ON CONFLICT IGNORE, "
                    + "author_name" + " TEXT NOT NULL, "
                    + "author_updated" + " INT NOT NULL, "
                    + "avatar" + " TEXT NOT NULL" + ");";

    private static final String TABLE_CREATE3 =
                "CREATE TABLE "+ "post"+"( " +
                        "post_id" +" TEXT PRIMARY KEY ON CONFLICT IGNORE, "
                        + "blog_id" + " TEXT NOT NULL, "
                        + "post_name" + " TEXT NOT NULL, "
                        + "post_created" + " INT, "
                        + "count" + " INT, "
                        + "url" + " TEXT NOT NULL" + ");";

    public static DatabaseHelper getInstance(Context ctx)
    {
        if (sInstance==null)
        {
            sInstance=new DatabaseHelper(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Read once, when the singleton is built; a later change to pref_items does not update
        // minCount here. A non-numeric value makes parseInt throw.
        DbAdapter.minCount=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_items", "25"));

    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLE_CREATE);
        db.execSQL(TABLE_CREATE2);
        db.execSQL(TABLE_CREATE3);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every upgrade drops all three tables without migrating, whatever oldVersion is, and then
        // onCreate rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS comm");
        db.execSQL("DROP TABLE IF EXISTS auth");
        db.execSQL("DROP TABLE IF EXISTS "+ "post");
        onCreate(db);
    }
}
