/*
 * Wraps one shared GData GoogleService client for the Blogger feed server to list the user's
 * blogs, download comment feeds for one blog or for every selected blog, fetch a single comment,
 * delete comments by URL and post replies. The read methods and delete first check the active
 * network through ConnectivityManager and give up with null or 0 when it is offline. Feed reads
 * try up to three times. A ServiceException refreshes the token through Auth and AuthPreferences,
 * then allows one more round of up to three tries. Comments become 12-column string lists in one
 * column order shared by allCommentsByBlog and singleComment, and blog metadata is written into
 * BlogListStorage along the way.
 */
package cyvelix.profilki.commentmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.HtmlTextConstruct;
import com.google.gdata.data.Person;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BloggerConnectHelper  {

    /**
     * Static, so every helper instance uses this one client, and each constructor call overwrites
     * its user token and timeout for all of them.
     */
    static GoogleService myService = new GoogleService("blogger", "cyvelix-commenmanager-1");
    private String token;
    private AuthPreferences authPreferences;
    private Auth auth;
    public BlogListStorage blogListStorage;
    private ConnectivityManager cm;
    public static Map<String,Integer> aMap = new HashMap<String, Integer>();
    Context mContext;

    // adres serwera kanalow (Blogger), do zmiany ustawieniem "blogger.feeds"
    static String feeds() {
        // Callers append paths such as "default/blogs" directly, so an override of this property
        // must end with "/".
        return System.getProperty("blogger.feeds", "https://www.blogger.com/feeds/");
    }

    /**
     * Order matters: the saved token is read and pushed to the shared client before any request
     * method can run.
     */
    public BloggerConnectHelper(Context context) {

        mContext = context;

        authPreferences = new AuthPreferences(context);
        token = authPreferences.getToken();

        myService.setUserToken(token);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        myService.setConnectTimeout(3000);

        blogListStorage = new BlogListStorage(context);
        auth = new Auth(context);



    }

    /**
     * Returns one row per blog as [blog id, title, "0"], or null when offline or when no fetch
     * succeeds. As a side effect it stores the profile id of the feed's first author in
     * BlogListStorage.
     */
    public ArrayList<ArrayList<String>> blogsArray() {

        URL feedUrl = null;
        try {
            feedUrl = new URL(feeds() + "default/blogs");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }



        BaseFeed<Feed, Entry> resultFeed = null;

        Log.i("aaa", "getting blogs...");


        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if(isConnected) {

            // The loop ends as soon as resultFeed is non-null, so an IOException just leads to
            // another attempt, at most three in all.
            for(int c=1; c<= 3  && resultFeed == null; c++) {

                try {
                    resultFeed = myService.getFeed(feedUrl, Feed.class);
                    if(c>1) SystemClock.sleep(500);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                catch (ServiceException e1) {
                    e1.printStackTrace();

                    // the token may have expired: refresh it and retry
                    auth.invToken();

                    token = authPreferences.getToken();
                    myService.setUserToken(token);

                    // Second round, with the refreshed token: any failure here ends the whole call
                    // with null.
                    for(int cc=1; cc<= 3  && resultFeed == null; cc++) {

                        try {
                            resultFeed = myService.getFeed(feedUrl, Feed.class);
                            if(cc>1) SystemClock.sleep(500);
                        } catch (IOException | ServiceException e) {
                            e1.printStackTrace();
                            return null;
                        }

                    }

                    // Leaves the outer loop so the outer tries are not repeated after a token
                    // refresh.
                    break;
                }

            }

            if (resultFeed == null) return null;

            ArrayList<ArrayList<String>> blogArray = new ArrayList<ArrayList<String>>();

            // Only reached with a non-null feed when a fetch succeeded; three IOExceptions return
            // null before this, and so does a failed retry after a ServiceException. The author
            // URI is cut after "profile/" (8 characters) to keep only the profile id.
            String author_tmp = resultFeed.getAuthors().get(0).getUri();

            blogListStorage.setAuthor(author_tmp.substring(author_tmp.indexOf("profile/")+8));

            for(int i=0; i<resultFeed.getEntries().size(); i++) {

                Entry entry = resultFeed.getEntries().get(i);

                Log.i("aaa", "blob: " + entry.getXmlBlob().getBlob().split(">")[0]);
                // A blog is kept only when the blob text before its first '>' contains "true" at
                // an index above 0.
                if(entry.getXmlBlob().getBlob().split(">")[0].indexOf("true") > 0) {

                    String tytul = entry.getTitle().getPlainText();
                    String id = entry.getId();

                    // Keeps what follows "blog-": an id ending in "blog-42" gives "42".
                    id =  id.substring(id.indexOf("blog-")+5);

                    ArrayList<String> temp = new ArrayList<String>();

                    temp.add(id);
                    temp.add(tytul);
                    temp.add("0");
                    blogArray.add(temp);

                }

            }

            return blogArray;

        } else {

            return  null;

        }




    }

    /**
     * Downloads one blog's comment feed. params is appended to the URL unchanged, so it must bring
     * its own "?" and query syntax. Returns null when offline or when every fetch fails. Otherwise
     * there is one entry per feed entry, in feed order, and callers must skip null entries.
     */
    public ArrayList<ArrayList<String>> allCommentsByBlog(String blog, String params) {

        Log.i("aaa", "One connection = " + feeds() + blog + "/comments/default" + params);

        URL feedUrl = null;
        try {
            feedUrl = new URL(feeds() + blog + "/comments/default" + params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        BaseFeed<Feed, Entry> resultFeed = null;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if(isConnected) {

            // Same retry scheme as blogsArray, but here a NullPointerException only breaks the
            // loop. The null check after the loop then turns that into a null result.
            for (int c = 1; c <= 3 && resultFeed == null; c++) {

                try {
                    resultFeed = myService.getFeed(feedUrl, Feed.class);
                    if (c > 1) SystemClock.sleep(200);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ServiceException e1) {
                    e1.printStackTrace();

                    // the token may have expired: refresh it and retry
                    auth.invToken();

                    token = authPreferences.getToken();
                    myService.setUserToken(token);

                    for(int cc=1; cc<= 3  && resultFeed == null; cc++) {

                        try {
                            resultFeed = myService.getFeed(feedUrl, Feed.class);
                            if(cc>1) SystemClock.sleep(200);
                        } catch (IOException | ServiceException e) {
                            e1.printStackTrace();
                            return null;
                        }

                    }

                    break;
                }
            }

            if (resultFeed == null) return null;



            // Seeds for the min/max scan. If entry 0 is a null page row, the i==0 branch never
            // runs, but a seed of 0 for newest and the current time for oldest still yields the
            // right max and min for past timestamps.
            Integer i_newest = 0;
            Integer i_oldest = MyDate.currentTimestamp();

            ArrayList<ArrayList<String>> blogArray = new ArrayList<ArrayList<String>>();

            for (int i = 0; i < resultFeed.getEntries().size(); i++) {

                ArrayList<String> temp = new ArrayList<String>();

                Entry entry = resultFeed.getEntries().get(i);

                // Entries whose alternate link contains "/p/" are added as null rows, not dropped,
                // and the rest of the loop body is skipped for them.
                if (entry.getLink("alternate", null) != null && entry.getLink("alternate", null).getHref().indexOf("/p/") != -1) {
                    blogArray.add(null);
                    continue;
                }

                String id = entry.getId();
                String author = entry.getAuthors().get(0).getUri();
                String avatar = entry.getAuthors().get(0).getXmlBlob().getBlob();
                // Milliseconds to seconds. The same unit is used for the stored newest/oldest
                // bounds.
                Long datePub = entry.getPublished().getValue() / 1000;

                Log.i("aaa", "datepub:" + datePub);


                // Columns 0 to 2: for an id ending "blog-42.post-99" these are comment id "99",
                // then the post id and blog id "42". The post id is path segment 5 of the self
                // link, the segment after the blog id in ".../feeds/<blog>/<post>/...".
                temp.add(id.substring(id.indexOf("post-") + 5));
                temp.add(entry.getSelfLink().getHref().split("/")[5]);
                temp.add(id.substring(id.indexOf("blog-") + 5, id.indexOf(".post")));

                // A missing author URI puts "0" in column 3 and null in the name and avatar
                // columns below.
                if (author == null) temp.add("0");
                else temp.add(author.substring(author.indexOf("profile/") + 8));

                HtmlTextConstruct content_tmp = (HtmlTextConstruct) entry.getTextContent().getContent();
                String content = content_tmp.getHtml();
                temp.add(content_tmp.getPlainText());

                temp.add(String.valueOf(datePub));

                if (entry.getLink("related", null) != null) {
                    String related = entry.getLink("related", null).getHref();

                    temp.add(related.substring(related.indexOf("ault/") + 5));
                } else if (content.indexOf("\">@") > 0) {
                    if (content.indexOf("#c") > 0) {
                        temp.add(content.substring(content.indexOf("#c") + 2).split("\"")[0]);
                    } else temp.add("0");
                } else temp.add("0");

                temp.add("0");
                if (author == null) {
                    temp.add(null);
                    temp.add(null);
                } else {
                    temp.add((entry.getAuthors().get(0).getName()));
                    // The avatar URL is the text between "src='" and "' height" in the author's
                    // XML blob.
                    temp.add(avatar.substring(avatar.indexOf("src='") + 5, avatar.indexOf("' height")));
                }


                if (entry.getLink("alternate", null) == null) {
                    temp.add(null);
                    temp.add(null);
                } else {
                    String[] alt_helper = entry.getLink("alternate", null).getHref().split("/");
                    // Column 10 is a title made from the last URL segment before ".html", with
                    // dashes turned into spaces: "my-first-post.html" becomes "my first post".
                    // Column 11 is the URL without its query string.
                    temp.add(alt_helper[alt_helper.length - 1].split(".html")[0].replace("-", " "));
                    temp.add(entry.getLink("alternate", null).getHref().split("\\?")[0]);
                }

                blogArray.add(temp);

                // Tracks the smallest and largest publish time seen. Feed order is not assumed.
                if(i==0) {

                    i_oldest = datePub.intValue();
                    i_newest = datePub.intValue();

                } else {

                    if(i_oldest>datePub) i_oldest = datePub.intValue();
                    if(i_newest<datePub) i_newest = datePub.intValue();

                }



            }

            // Bounds are stored only when the feed had comments on posts; null page rows leave
            // i_newest at its seed 0.
            if(i_newest>0) {

                blogListStorage.setNewest(blog, i_newest);
                blogListStorage.setOldest(blog, i_oldest);

                Log.i("aaa", "bylo:" + blogListStorage.getOldest(blog) + ", wstawiam:" + i_oldest);
            }
            return blogArray;
        } else {

            return null;

        }

    }

    /**
     * Fetches one comment from the URL blogSlashPost + "/comments/default/" + commentId and builds
     * the same 12-column row as allCommentsByBlog. Returns null when offline, on IOException or on
     * another ServiceException. Returns an empty list when the comment is not found.
     */
    public ArrayList<String> singleComment(String commentId, String blogSlashPost) {

        URL feedUrl = null;
        try {
            feedUrl = new URL(feeds() + blogSlashPost + "/comments/default/" + commentId);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Log.i("aaa", "pobieramy w singlecomment: " + feeds() + blogSlashPost + "/comments/default/" + commentId);

        BaseEntry<?> entry = null;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        ArrayList<String> comment = null;
        if(isConnected) {

            try {
                entry = myService.getEntry(feedUrl, Entry.class);
            } catch (IOException e2) {
                e2.printStackTrace();
                return null;
            } catch (ResourceNotFoundException e) {

                e.printStackTrace();


                return new ArrayList<String>();


            } catch (ServiceException e1) {
                e1.printStackTrace();
                return null;

            }

            // From here the result is non-null. It stays empty if getEntry returned no entry.
            comment = new  ArrayList<String>();

            if( entry != null ) {

                String id = entry.getId();
                String author = entry.getAuthors().get(0).getUri();
                String avatar = entry.getAuthors().get(0).getXmlBlob().getBlob();
                Long datePub = entry.getPublished().getValue() / 1000;

                Log.i("aaa", "datepub:" + datePub);


                comment.add(id.substring(id.indexOf("post-") + 5));
                comment.add(entry.getSelfLink().getHref().split("/")[5]);
                comment.add(id.substring(id.indexOf("blog-") + 5, id.indexOf(".post")));

                if (author == null) comment.add("0");
                else comment.add(author.substring(author.indexOf("profile/") + 8));

                HtmlTextConstruct content_tmp = (HtmlTextConstruct) entry.getTextContent().getContent();
                String content = content_tmp.getHtml();
                comment.add(content_tmp.getPlainText());

                comment.add(String.valueOf(datePub));

                if (entry.getLink("related", null) != null) {
                    String related = entry.getLink("related", null).getHref();

                    comment.add(related.substring(related.indexOf("ault/") + 5));
                } else if (content.indexOf(">@") > 0) {
                    if (content.indexOf("#c") > 0) {
                        comment.add(content.substring(content.indexOf("#c") + 2).split("\"")[0]);
                    } else comment.add("0");
                } else comment.add("0");

                comment.add("0");
                if (author == null) {
                    comment.add(null);
                    comment.add(null);
                } else {
                    comment.add((entry.getAuthors().get(0).getName()));
                    comment.add(avatar.substring(avatar.indexOf("src='") + 5, avatar.indexOf("' height")));
                }


                if (entry.getLink("alternate", null) == null) {
                    comment.add(null);
                    comment.add(null);
                } else {
                    String[] alt_helper = entry.getLink("alternate", null).getHref().split("/");
                    comment.add(alt_helper[alt_helper.length - 1].split(".html")[0].replace("-", " "));
                    comment.add(entry.getLink("alternate", null).getHref().split("\\?")[0]);
                }

                Log.i("aaa", "pobrano single comment (" + comment.size() + ")");


            }


        }

         return comment;


    }

    public ArrayList<ArrayList<String>> allCommentsByBlog(String blog) {

        return allCommentsByBlog(blog, "");

    }

    /**
     * Joins the allCommentsByBlog rows of every selected blog. A single failed blog returns null
     * and discards rows already gathered. Returns null when nothing is selected, or when the
     * selected-id list is empty even though the count is not.
     */
    public ArrayList<ArrayList<String>> allComments(String params) {

        if(blogListStorage.getNumberSelected() != 0) {

            ArrayList<ArrayList<String>> blogArray = new ArrayList<ArrayList<String>>();

            int valid = 0;

            for(String blog : blogListStorage.getSelectedIds()) {

                ArrayList<ArrayList<String>> tmp = allCommentsByBlog(blog, params);
                if(tmp == null) return null;
                else blogArray.addAll(tmp);

                valid++;

            }

           Log.i("aaa", "Jedziemy po wszystkich...");

            if(valid <= 0) blogArray = null;

            return blogArray;

        }
       else return null;

    }

    /**
     * Sends an HTTP delete for the given URL through the shared client. Returns 1 on success, and
     * 0 when the URL is malformed, the device is offline or the service throws.
     */
    public int delete(String comment) {

        int i = 0;

        URL deleteUrl;
        try {
            deleteUrl = new URL(comment);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return i;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {

            try {

                myService.delete(deleteUrl);
                i = 1;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }

        return i;

    }

    /**
     * Counts only successful deletes: three URLs with one failure return 2.
     */
    public int delete(ArrayList<String> comments) {

        int del = 0;

        for(String comment : comments) {
            if(delete(comment) > 0) del++;
        }

        return del;



    }

    public boolean reply(String reply, String feedUrlString, String threadId, String postUrl, String authorName) {

        boolean success = false;

        URL feedUrl = null;
        try {
            feedUrl = new URL(feedUrlString);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        Entry myEntry = new Entry();

        String content = "<a href=\"" + postUrl + "#c" + threadId + "\">@" + authorName + "</a>: " + reply;

        myEntry.setContent(new HtmlTextConstruct(content));
        try {

            myService.insert(feedUrl, myEntry);

            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch(NullPointerException e) {

            e.printStackTrace();


        }

        return success;

    }


}
