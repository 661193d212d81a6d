/*
 * Runs as a started service that either checks for new comments or handles the "read" action from
 * its own notification, chosen by the "type" extra of each start intent. A "check" start runs
 * CheckingTask, which opens the CommentsHelper database connection, calls ReturnIfNew in the
 * background, closes the connection and hands non-empty results to showNotification.
 * showNotification drops comments whose author id equals CommentsHelper.author and adds the rest
 * to a running "number" count in the "notif" preferences. It then posts either a summary
 * notification or a single-comment one with read, reply and delete actions. Both kinds use one
 * notification id, so each replaces the previous one.
 */
package cyvelix.profilki.commentmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.ArrayList;

public class CommentCheckingService extends Service {

    public class LocalBinder extends Binder {
        CommentCheckingService getService() {
            return CommentCheckingService.this;
        }
    }

    /**
     * Returns no binder, so the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    CommentsHelper commentsHelper;

    public static NotificationManager mNotificationManager;
    /**
     * Every notification posted here and the cancel in the "read" path share this id.
     */
    public static int SINGLE_NOTIFICATION = 12345;
    private CheckingTask check;
    private SharedPreferences preferences;


    @Override
    public void onCreate() {

        commentsHelper = new CommentsHelper(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The "notif" preferences hold "number", the count of notified comments since the last
        // "read" action.
        preferences = getSharedPreferences("notif", MODE_PRIVATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        if(intent != null) {

            // Each non-null start intent must carry a "type" extra. Values other than "check" and
            // "read" do nothing.
            String type = (String)intent.getExtras().get("type");
            Log.i("aaa", "Type dla service: " + type);

            if(type.equals("check")) {

                // A new task each time, because an AsyncTask instance can only be executed once.
                check = new CheckingTask();
                check.execute();

            } else if(type.equals("read")) {

                // The "read" action from the notification marks the comment read and resets the
                // stored "number" counter.
                mNotificationManager.cancel(SINGLE_NOTIFICATION);
                commentsHelper.OpenDbConnection();
                commentsHelper.Read((String)intent.getExtras().get("id"));
                commentsHelper.CloseDbConnection();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("number", 0);
                editor.commit();

            }

        }

        // The system restarts the service after it is killed, with a null intent.
        return START_STICKY;

    }
    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * The database connection is opened in onPreExecute and closed in onPostExecute, both on the
     * main thread, around ReturnIfNew in doInBackground.
     */
    public class CheckingTask extends AsyncTask<String, Integer, ArrayList<ArrayList<String>>> {

        @Override
        protected void onPreExecute() {

            commentsHelper.OpenDbConnection();

        }

        @Override
        protected ArrayList<ArrayList<String>> doInBackground (String... intention) {

            ArrayList<ArrayList<String>> commentsDownloaded;

            // Null and empty results both become null, so onPostExecute sees either null or a
            // non-empty list.
            if((commentsDownloaded = commentsHelper.ReturnIfNew())  == null) return null;
            else if(commentsDownloaded.size() == 0 ) return null;
            else if(commentsDownloaded.size() > 0) return commentsDownloaded;

            return null;
        }

        // onPostExecute dostaje w argumencie doInBackground

        @Override
        protected void onPostExecute(ArrayList<ArrayList<String>> ret) {
            commentsHelper.CloseDbConnection();


            Log.i("aaa","ret0: " + ret);

            if(ret == null) return;
            else {
                if(ret.size() > 0) {

                    Log.i("aaa","ret0: " + ret.get(0).get(0));
                    showNotification(ret);


                }
            }

        }

    }

    /**
     * Rows use the column order built by BloggerConnectHelper: 0 comment id, 3 author profile id,
     * 4 plain text, 8 author name.
     */
    private void showNotification(ArrayList<ArrayList<String>> commentsDownloaded) {

        Log.i("LocalService", "Starting notifications. pending: " + commentsDownloaded.size());

        ArrayList<ArrayList<String>> comments = deleteMyOwn(commentsDownloaded);

        Log.i("LocalService", "Starting notifications. pending: " + comments.size());

        // Example: 2 downloaded, 1 of them the user's own, stored count 0 gives number 1 and a
        // single-comment notification. A stored 1 plus 1 new gives 2 and a summary. If all are
        // filtered out and stored is 1, number is 1 but comments is empty, so nothing is posted.
        int number = comments.size() + preferences.getInt("number", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("number", number);
        editor.commit();

        // The summary opens the main activity and shows the running total, not just this batch.
        if(number>1) {

            Intent resultIntent = new Intent(this, GlownaAktywnosc.class);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 987654321, resultIntent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo_white)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(Color.parseColor("#BA1FB5"), 500, 500)
                            .setContentTitle(getString(R.string.ThereAreXLeft1) + " " + number + " " + getString(R.string.ThereAreXLeft2))
                            .setContentText(getString(R.string.ThereAreXLeftDesc));

            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(SINGLE_NOTIFICATION, mBuilder.build());


        } else if(number == 1 && comments.size() > 0) {

            Intent resultIntent = new Intent(this, SingleCommentActivity.class);
            resultIntent.putExtra("EXTRA_SESSION_ID", comments.get(0).get(0));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            stackBuilder.addParentStack(SingleCommentActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            String author;
            // Column 8 is null for comments that had no author URI.
            if(comments.get(0).get(8) == null) author = getString(R.string.anonymous_user);
            else author = comments.get(0).get(8);



            // The "read" action comes back to this service as a "read" start, which cancels the
            // notification and resets the count.
            Intent read = new Intent(getApplicationContext(), CommentCheckingService.class);
            read.putExtra("type", "read");
            read.putExtra("id", comments.get(0).get(0));

            // The delete and reply intents differ only in extras, which PendingIntent matching
            // ignores. Their distinct request codes 2 and 3 keep FLAG_UPDATE_CURRENT from merging
            // them into one.
            PendingIntent pendingReadIntent = PendingIntent.getService(this, 987654322 , read, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent singleIntent = new Intent(getApplicationContext(), SingleCommentActivity.class);
            singleIntent.putExtra("action", "delete");
            singleIntent.putExtra("EXTRA_SESSION_ID", comments.get(0).get(0));

            TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(this);

            stackBuilder2.addParentStack(SingleCommentActivity.class);
            stackBuilder2.addNextIntent(singleIntent);

            PendingIntent pendingDeleteIntent =
                    stackBuilder2.getPendingIntent(
                            2,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            Intent singleIntentReply = new Intent(getApplicationContext(), SingleCommentActivity.class);
            singleIntentReply.putExtra("action", "reply");
            singleIntentReply.putExtra("EXTRA_SESSION_ID", comments.get(0).get(0));

            TaskStackBuilder stackBuilder3 = TaskStackBuilder.create(this);

            stackBuilder3.addParentStack(SingleCommentActivity.class);
            stackBuilder3.addNextIntent(singleIntentReply);

            PendingIntent pendingReplyIntent =
                    stackBuilder3.getPendingIntent(
                            3,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo_white)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(Color.parseColor("#BA1FB5"), 500, 500)
                            .addAction(R.drawable.ic_action_read, getString(R.string.read), pendingReadIntent)
                            .addAction(R.drawable.ic_action_reply, getString(R.string.reply), pendingReplyIntent)
                            .addAction(R.drawable.ic_action_discard, getString(R.string.delete), pendingDeleteIntent)
                            .setContentTitle(author + " " + getString(R.string.wrote))
                            .setContentText(comments.get(0).get(4));

            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(SINGLE_NOTIFICATION, mBuilder.build());

        }


    }

    /**
     * Builds a new list and leaves the input untouched. Column 3 is never null, because comments
     * without an author carry "0".
     */
    private ArrayList<ArrayList<String>> deleteMyOwn(ArrayList<ArrayList<String>> comments) {

        ArrayList<ArrayList<String>> comments_clone = new ArrayList<ArrayList<String>>();

        for(ArrayList<String> comment : comments) {

            if(!comment.get(3).equals(commentsHelper.author)) {

                comments_clone.add(comment);

            }

        }

        return comments_clone;


    }

}
