/*
 * Sends GET and POST requests through one shared AsyncHttpClient, putting baseUrl in front of each
 * relative url. Each call wraps the caller's handler in its own handler. That handler shows SSK's
 * shared progress dialog on start, dismisses it on success and then forwards the JSON reply. On
 * failure it dismisses the dialog and shows an error alert. isRequireLoading and isChainLoading
 * live on the single instance and govern the dialog for every later request until changed. Before
 * sending, a missing user uid is loaded through User and added to the parameters.
 */
package com.quarirex.sunsilkdiary.util;

import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quarirex.sunsilkdiary.manager.User;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class HttpClient {

    /**
     * Taken from the backend.url system property when set. Urls given to get and post are appended
     * as they are, with no separator added.
     */
    private String baseUrl = System.getProperty("backend.url", "https://www.app-backend.example/andromeda/api/");
    /**
     * Created when the class loads. Every getInstance call returns this same object, so flag
     * changes are seen by all callers.
     */
    private static HttpClient ourInstance = new HttpClient();
    private AsyncHttpClient client;
    /**
     * AsyncHttpClient holds each response handler only weakly, so a request's handler is kept here
     * until its reply has been handled; otherwise a garbage collection loses the reply.
     */
    private final Set<JsonHttpResponseHandler> pending = new HashSet<JsonHttpResponseHandler>();
    /**
     * When false, onStart does not show the dialog and onSuccess does not dismiss it. Failure
     * handlers still dismiss it.
     */
    public boolean isRequireLoading = true;
    /**
     * When true, a request that finds the dialog showing neither shows nor dismisses it. A chained
     * request that shows the dialog also finds it showing at success, so the dialog stays up until
     * a failure, a non-chained success or hideProgressDialog closes it.
     */
    public boolean isChainLoading = false;

    public static HttpClient getInstance() {
        return ourInstance;
    }

    /**
     * The flag persists on the shared instance, so later getInstance() calls still see it until
     * another getInstance(boolean) changes it.
     */
    public static HttpClient getInstance(boolean isChainRequest) {
        ourInstance.isChainLoading = isChainRequest;
        return ourInstance;
    }

    private HttpClient() {
        client = new AsyncHttpClient();
    }

    public void showProgressDialog() {
        SSK.getInstance().progressDialog.setMessage("Please wait ...");
        SSK.getInstance().progressDialog.setCancelable(false);
        SSK.getInstance().progressDialog.show();
    }

    public void hideProgressDialog() {
        SSK.getInstance().progressDialog.dismiss();
    }

    public void get(final String url,
                    final RequestParams params,
                    final JsonHttpResponseHandler responseHandler) {

        // Checking "" first is null-safe, so an empty and a null uid both cause the user to be
        // loaded and uid to be added. params must then be non-null. When uid is already set,
        // params is sent as the caller built it.
        if("".equals(User.getInstance().userProfile.uid) || User.getInstance().userProfile.uid == null){
            User.getInstance().loadUser();
            params.put("uid", User.getInstance().userProfile.uid);
        }

        JsonHttpResponseHandler asyncHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Skipped when loading is off, or when a chained request finds the dialog already
                // showing.
                if((!isChainLoading || !SSK.getInstance().progressDialog.isShowing()) && isRequireLoading){
                    SSK.getInstance().progressDialog.setMessage("Please wait ...");
                    SSK.getInstance().progressDialog.setCancelable(false);
                    SSK.getInstance().progressDialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The same test as onStart, so a chained request leaves a showing dialog open. The
                // caller's handler runs after any dismiss.
                if((!isChainLoading || !SSK.getInstance().progressDialog.isShowing()) && isRequireLoading){
                    SSK.getInstance().progressDialog.dismiss();
                }
                responseHandler.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // Neither GET failure handler forwards to the caller's handler, so a GET caller
                // hears only of successes. The dialog is dismissed whatever the two flags hold.
                SSK.getInstance().progressDialog.dismiss();
                SSK.getInstance().alertDialog.setTitle("Error")
                        .setMessage("Can't connect to server please try again later")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SSK.getInstance().progressDialog.dismiss();
                SSK.getInstance().alertDialog.setTitle("Error")
                        .setMessage("Can't connect to server please try again later")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        };
        // 15000 ms, that is 15 seconds, set on the shared client, so it stays in force for every
        // later request.
        client.setTimeout(15000);
        client.get(baseUrl + url, params, asyncHttpResponseHandler);
    }

    public void post(final String url,
                     final RequestParams params,
                     final JsonHttpResponseHandler responseHandler) {

        // Same uid check as in get.
        if("".equals(User.getInstance().userProfile.uid) || User.getInstance().userProfile.uid == null){
            User.getInstance().loadUser();
            params.put("uid", User.getInstance().userProfile.uid);
        }

        JsonHttpResponseHandler asyncHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if((!isChainLoading || !SSK.getInstance().progressDialog.isShowing()) && isRequireLoading){
                    SSK.getInstance().progressDialog.setMessage("Please wait ...");
                    SSK.getInstance().progressDialog.setCancelable(false);
                    SSK.getInstance().progressDialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if((!isChainLoading || !SSK.getInstance().progressDialog.isShowing()) && isRequireLoading){
                    SSK.getInstance().progressDialog.dismiss();
                }
                responseHandler.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // A failure always dismisses the dialog and shows the alert, then is handed on to
                // the caller's handler.
                SSK.getInstance().progressDialog.dismiss();
                SSK.getInstance().alertDialog.setTitle("Error")
                        .setMessage("Can't connect to server please try again later")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                // A JSON error body is passed on in string form, or as null when absent, so the
                // caller handles both failure kinds through the String overload.
                responseHandler.onFailure(e, errorResponse == null ? null : errorResponse.toString());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SSK.getInstance().progressDialog.dismiss();
                SSK.getInstance().alertDialog.setTitle("Error")
                        .setMessage("Can't connect to server please try again later")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                responseHandler.onFailure(error, content);
            }

            @Override
            public void onFinish() {
                // Runs after success or failure alike, releasing the strong reference so pending
                // does not grow with each POST.
                pending.remove(this);
            }
        };
        client.setTimeout(15000);
        // Added before sending, so the handler is already held when its callbacks start.
        pending.add(asyncHttpResponseHandler);
        client.post(baseUrl + url, params, asyncHttpResponseHandler);
    }
}
