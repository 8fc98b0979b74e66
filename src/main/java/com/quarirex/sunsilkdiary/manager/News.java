/*
 * Loads every diary entry for a user into one shared list held by an eagerly created single
 * instance. The clearing overload empties the list and then hands off to the appending overload,
 * which posts the uid to the all-entries endpoint asynchronously, so the list only grows once the
 * JSON reply arrives. Any reply whose status reads as 0 opens the shared error dialog with the
 * server message and leaves both the list and the callback untouched. Other replies are parsed and
 * appended, and then the callback fires.
 */
package com.quarirex.sunsilkdiary.manager;

import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quarirex.sunsilkdiary.model.TimelineItem;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import java.util.ArrayList;

import org.json.JSONObject;

public class News {

    private static News ourInstance = new News();
    /**
     * Typed as Object so it can hold the parsed TimelineItem entries; it is filled inside the
     * response handler, after loadAllDiary has already returned.
     */
    public ArrayList<Object> timelineItems = new ArrayList<Object>();

    public static News getInstance()
    {
        return ourInstance;
    }

    private News() {}

    public void loadAllDiary(boolean clear, String uid, final SSK.Callback cb)
    {
        timelineItems.clear();
        loadAllDiary(uid, cb);
    }


    public void loadAllDiary(String uid, final SSK.Callback cb)
    {
        RequestParams rp = new RequestParams();
        rp.put("uid", uid);
        HttpClient.getInstance().post("timeline/all", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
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
                    ArrayList<TimelineItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<TimelineItem>>(){}.getType());
                    timelineItems.addAll(data);
                    if(cb != null)
                        cb.doCallback(response);

                }
            }
        });
    }



}
