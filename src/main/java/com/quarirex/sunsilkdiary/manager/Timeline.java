/*
 * Holds timeline state that every screen shares on one eagerly created instance: the feed, user,
 * tag and activity lists, the next-page tokens and the last fetched item. Each loader posts the
 * uid, and where paged a page token, to its endpoint; when the JSON reply arrives it parses the
 * data array with Gson, appends it to its list and then calls back. The boolean overloads empty
 * their list first and request page "0", and later calls pass back the stored next token. A status
 * of 0 marks an error shown to the user, and the action methods call back only on success.
 */
package com.quarirex.sunsilkdiary.manager;

import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quarirex.sunsilkdiary.model.ActivityItem;
import com.quarirex.sunsilkdiary.model.TagItem;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class Timeline {
    /**
     * Created at class load, so every caller reads and mutates the same lists.
     */
    private static Timeline ourInstance = new Timeline();

    public static Timeline getInstance() {
        return ourInstance;
    }

    public String currentViewId = "";
    public String currentViewName = "";
    /**
     * Lists of Object so that the feed and user lists can hold TimelineItem, the activity list
     * ActivityItem and the tag list TagItem; all four change inside response handlers, after the
     * load call has returned.
     */
    public ArrayList<Object> timelineFeed = new ArrayList<Object>();
    public ArrayList<Object> activityUser = new ArrayList<Object>();
    public ArrayList<Object> timelineUser = new ArrayList<Object>();
    public ArrayList<Object> timelineTag = new ArrayList<Object>();
    /**
     * Set only by getGallery on success; it stays null until the first successful fetch and keeps
     * the previous item when a later fetch fails.
     */
    public TimelineItem currentTimelineItem = null;
    /**
     * Each next token starts at "0" and is replaced by the reply's "next" string after a
     * successful page; optString gives an empty string when the key is missing, and the paged
     * loaders skip an empty page, which ends paging. For example, a reply with next "2" lets the
     * caller request page "2".
     */
    public String timelineFeedNext = "0";
    public String timelineUserNext = "0";

    private Timeline() {
    }

    /**
     * The list is emptied at once, before the reply for page "0" arrives; timelineFeedNext keeps
     * its old value until that reply overwrites it.
     */
    public void loadFeedTimeline(boolean clear, String uid, final SSK.Callback cb)
    {
        timelineFeed.clear();
        loadFeedTimeline(uid, "0", cb);
    }

    public void loadFeedTimeline(String uid, String page, final SSK.Callback cb)
    {
        // An empty page token means no further pages, so no request is sent and cb is never
        // called.
        if(!page.isEmpty())
        {
            RequestParams rp = new RequestParams();
            rp.put("uid", uid);
            rp.put("p", page);
            HttpClient.getInstance().post("timeline/feed", rp, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(JSONObject response) {
                    // optInt returns 0 for a missing or non-numeric status, so such a reply is
                    // also treated as an error; the feed list keeps what it had.
                    if(response.optInt("status") == 0)
                    {
                        SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                    }else{
                        // The TypeToken keeps the element type that erasure would lose, so Gson
                        // builds TimelineItem objects rather than maps; appending makes successive
                        // pages accumulate.
                        ArrayList<TimelineItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<TimelineItem>>(){}.getType());
                        timelineFeed.addAll(data);
                        timelineFeedNext = response.optString("next");

                    }

                    // The callback runs for errors and successes alike and receives the raw reply,
                    // so callers must check status themselves.
                    if(cb != null)
                        cb.doCallback(response);
                }
            });
        }

    }

    /**
     * Same reset-then-load-page-"0" pattern as the feed loader, applied to the user's own entries.
     */
    public void loadUserTimeline(boolean clear,String uid, final SSK.Callback cb)
    {
        timelineUser.clear();
        loadUserTimeline(uid, "0", cb);
    }

    public void loadUserTimeline(String uid, String page, final SSK.Callback cb)
    {
        if(!page.isEmpty())
        {
            RequestParams rp = new RequestParams();
            rp.put("uid", uid);
            rp.put("p", page);
            HttpClient.getInstance().post("timeline/user", rp, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(JSONObject response) {
                    if(response.optInt("status") == 0)
                    {
                        // Unlike the feed, an error here throws away every page already loaded for
                        // this user.
                        timelineUser.clear();
                        SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                    }else{
                        ArrayList<TimelineItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<TimelineItem>>(){}.getType());
                        timelineUser.addAll(data);
                        timelineUserNext = response.optString("next");
                    }

                    if(cb != null)
                        cb.doCallback(response);
                }
            });
        }

    }

    public void loadUserTag(boolean clear,String uid, final SSK.Callback cb)
    {
        timelineTag.clear();
        loadUserTag(uid, "0", cb);
    }

    public void loadUserTag(String uid, String page, final SSK.Callback cb)
    {
        if(!page.isEmpty())
        {
            RequestParams rp = new RequestParams();
            rp.put("uid", uid);
            rp.put("p", page);
            // No next token is read from this reply, so the caller has to choose which page to ask
            // for after "0".
            HttpClient.getInstance().post("timeline/tag", rp, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(JSONObject response) {
                    if(response.optInt("status") == 0)
                    {
                        timelineTag.clear();
                        SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                    }else{
                        ArrayList<TagItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<TagItem>>(){}.getType());
                        timelineTag.addAll(data);

                    }

                    if(cb != null)
                        cb.doCallback(response);
                }
            });
        }


    }

    public void loadActivity(boolean clear,String uid, final SSK.Callback cb)
    {
        activityUser.clear();
        loadActivity(uid, cb);
    }

    /**
     * Not paged: each call sends only the uid, and each success appends the whole reply to
     * activityUser, so repeated calls without clearing repeat entries.
     */
    public void loadActivity(String uid, final SSK.Callback cb)
    {
        RequestParams rp = new RequestParams();
        rp.put("uid", uid);
        HttpClient.getInstance().post("timeline/activity", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                if(response.optInt("status") == 0)
                {
                    activityUser.clear();
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }else{
                    ArrayList<ActivityItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<ActivityItem>>(){}.getType());
                    activityUser.addAll(data);

                }

                if(cb != null)
                    cb.doCallback(response);
            }
        });
    }

    /**
     * The three flags are sent as given under the keys pfb, ptw and public, and the image stream
     * becomes a file part named post.png with type image/png, which makes the request multipart.
     */
    public void post(String uid, String caption, ByteArrayInputStream bitmap, String isPostFacebook, String isPostTwitter, String isPublic , final SSK.Callback cb)
    {


        RequestParams rp = new RequestParams();
        rp.put("uid", uid);
        rp.put("caption", caption);
        rp.put("public", isPublic);
        rp.put("ptw", isPostTwitter);
        rp.put("pfb", isPostFacebook);
        rp.put("img", bitmap, "post.png", "image/png");

        HttpClient.getInstance().post("timeline/post", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                // Errors here use the shared modal dialog rather than a toast, and the callback is
                // skipped, so the caller hears only of a successful post.
                if(response.optInt("status") == 0)
                {
                    SSK.getInstance().alertDialog
                            .setTitle("Error")
                            .setMessage(response.optString("msg"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();

                                }
                            })
                            .show();

                }else{

                    if(cb != null)
                        cb.doCallback(response);

                }
            }
        });
    }

    /**
     * Sends the uid and the gid of the target entry; on error it only toasts and the callback is
     * skipped, so callers never hear of a failed like, and no local list changes.
     */
    public void like(String uid, String gid, final SSK.Callback cb)
    {
        RequestParams rp = new RequestParams();
        rp.put("uid", uid);
        rp.put("gid", gid);
        HttpClient.getInstance().post("timeline/like", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                if(response.optInt("status") == 0)
                {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }else{

                    if(cb != null)
                        cb.doCallback(response);

                }
            }
        });
    }

    /**
     * Same flow as like, with the message text added to the request.
     */
    public void comment(String uid, String gid, String message, final SSK.Callback cb)
    {
        RequestParams rp = new RequestParams();
        rp.put("uid", uid);
        rp.put("gid", gid);
        rp.put("message", message);
        HttpClient.getInstance().post("timeline/comment", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                if(response.optInt("status") == 0)
                {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }else{

                    if(cb != null)
                        cb.doCallback(response);

                }
            }
        });
    }




    /**
     * Fetches one entry by gid; the reply's data is a single object, so Gson gets the class
     * directly, and the result is stored before the callback so the callback can read
     * currentTimelineItem at once.
     */
    public void getGallery(String gid, final SSK.Callback cb)
    {

        RequestParams rp = new RequestParams();
        rp.put("gid", gid);
        HttpClient.getInstance().post("timeline/item", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                if(response.optInt("status") == 0)
                {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }else{
                    currentTimelineItem = new Gson().fromJson(response.opt("data").toString(), TimelineItem.class);
                    if(cb != null)
                        cb.doCallback(response);

                }
            }
        });
    }

    /**
     * Deleting only tells the server; none of the local lists drop the entry, so callers must
     * reload or edit them to stay in step.
     */
    public void delete(String uid, String gid, final SSK.Callback cb)
    {

        RequestParams rp = new RequestParams();
        rp.put("uid", uid);
        rp.put("gid", gid);
        HttpClient.getInstance().post("timeline/delete", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                if(response.optInt("status") == 0)
                {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }else{

                    if(cb != null)
                        cb.doCallback(response);

                }
            }
        });
    }


}
