/*
 * A process-wide singleton holds the signed-in user's profile, a second profile being viewed,
 * social login tokens and the follow lists, and wraps the server calls that fill them. loadUser
 * and saveUser move the profile and both token objects to and from the "user" preferences store as
 * JSON. Each network method builds RequestParams, posts to a path through the HttpClient
 * singleton, and reads "status" in onSuccess. A status of 0 is a refusal, shown as a toast or
 * alert dialog; otherwise fields are updated before the SSK.Callback runs, so callbacks can read
 * them. init is the only method here that overrides onFailure.
 */
package com.quarirex.sunsilkdiary.manager;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quarirex.sunsilkdiary.model.FacebookAuth;
import com.quarirex.sunsilkdiary.model.FollowerItem;
import com.quarirex.sunsilkdiary.model.FollowingItem;
import com.quarirex.sunsilkdiary.model.TwitterAuth;
import com.quarirex.sunsilkdiary.model.UpdateProfile;
import com.quarirex.sunsilkdiary.model.UserProfile;
import com.quarirex.sunsilkdiary.util.HttpClient;
import com.quarirex.sunsilkdiary.util.SSK;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class User {

    /**
     * Created eagerly when the class loads, and the private constructor below prevents any other
     * instance, so every caller shares these fields.
     */
    private static User ourInstance = new User();

    public static User getInstance() {
        return ourInstance;
    }

    private User() {

    }

    /**
     * load(uid, callback) replaces userProfile, while load(uid, vid, callback) replaces
     * viewUserProfile, so viewing another profile leaves the signed-in one intact.
     */
    public UserProfile userProfile = new UserProfile();
    public UserProfile viewUserProfile = new UserProfile();
    public String fbid = "";
    public boolean isRegister = false;
    public FacebookAuth facebookAuth = new FacebookAuth();
    public TwitterAuth twitterAuth = new TwitterAuth();
    public boolean isAllowApplication = false;
    public boolean isReadPermission = false;
    public boolean isPublishPermission = false;

    /**
     * These lists are never reassigned, only cleared and refilled by getFollowing and getFollower,
     * so a reference taken to them keeps seeing fresh contents.
     */
    public List<FollowingItem> followingList = new ArrayList<FollowingItem>();
    public List<FollowerItem> followerList = new ArrayList<FollowerItem>();

    /**
     * The "{}" defaults make a missing entry yield an object with default field values instead of
     * null. Each call replaces the objects, so references taken before it still point at the old
     * ones.
     */
    public void loadUser() {
        SharedPreferences preferences = SSK.getInstance().getPreferences(SSK.getInstance().getCurrentActivity(), "user");
        userProfile = new Gson().fromJson(preferences.getString("user", "{}"), UserProfile.class);

        twitterAuth = new Gson().fromJson(preferences.getString("twitter_accessToken", "{}"), TwitterAuth.class);
        facebookAuth = new Gson().fromJson(preferences.getString("facebook_accessToken", "{}"), FacebookAuth.class);
    }

    /**
     * All three entries go through one editor, and commit writes them synchronously before
     * returning.
     */
    public void saveUser() {
        SharedPreferences.Editor editor = SSK.getInstance().getPreferences(SSK.getInstance().getCurrentActivity(), "user").edit();
        editor.putString("user", new Gson().toJson(userProfile));
        editor.putString("twitter_accessToken", new Gson().toJson(twitterAuth));
        editor.putString("facebook_accessToken", new Gson().toJson(facebookAuth));
        editor.commit();
    }

    /**
     * Only the "user" entry is blanked: both token entries stay stored, and the in-memory fields
     * keep their values until loadUser runs again.
     */
    public void logout() {
        SharedPreferences.Editor editor = SSK.getInstance().getPreferences(SSK.getInstance().getCurrentActivity(), "user").edit();
        editor.putString("user", "{}");
        editor.commit();

    }

    /**
     * The parameters are final because the anonymous handlers capture them, and the retry button
     * reissues the call with these same values. Null optional values are left out of the request,
     * and tidtwsc is sent only together with tidtw.
     */
    public void init(final String uid, final String dvtype, final String dvversion, final String dvtoken, final String tidtw, final String tidtwsc, final String tidfb, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        if (dvtype != null)
            params.put("dvtype", dvtype);
        if (dvversion != null)
            params.put("dvversion", dvversion);
        if (dvtoken != null)
            params.put("dvtoken", dvtoken);

        if (tidtw != null) {
            params.put("tidtw", tidtw);
            params.put("tidtwsc", tidtwsc);
        }
        if (tidfb != null)
            params.put("tidfb", tidfb);

        HttpClient.getInstance().post("init", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null)
                    callback.doCallback(response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A transport failure closes the progress dialog first, so the alert is not hidden
                // behind it. RETRY then calls init again with the captured arguments, which lets
                // the user retry repeatedly.
                SSK.getInstance().progressDialog.dismiss();
                SSK.getInstance().alertDialog.setTitle("Error")
                        .setMessage("Can't connect to server please try again later")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton("RETRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        init(uid, dvtype, dvversion, dvtoken, tidtw, tidtwsc, tidfb, callback);
                    }
                }).show();
            }
        });
    }


    public void load(String uid, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);

        HttpClient.getInstance().post("user/load", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A refusal carries no profile: its message shows, the chain ends and the profile
                // stays as it is.
                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                    HttpClient.getInstance().isChainLoading = false;
                    SSK.getInstance().progressDialog.dismiss();
                    return;
                }
                // "data" is turned back into JSON text so Gson can map it. The whole profile is
                // replaced, so any field the server leaves out falls back to its default.
                userProfile = new Gson().fromJson(response.opt("data").toString(), UserProfile.class);
                if (callback != null)
                    callback.doCallback(response);
            }
        });
    }

    /**
     * Same request as the one-argument load plus "vid" for the profile to show. Only
     * viewUserProfile changes, and a refusal ends the chain the same way.
     */
    public void load(String uid, String vid, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("vid", vid);

        HttpClient.getInstance().post("user/load", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                    HttpClient.getInstance().isChainLoading = false;
                    SSK.getInstance().progressDialog.dismiss();
                    return;
                }
                viewUserProfile = new Gson().fromJson(response.opt("data").toString(), UserProfile.class);
                if (callback != null)
                    callback.doCallback(response);
            }
        });
    }


    /**
     * task must not be null, because it is compared with equals. With task "email" the value in
     * pass is sent as "password"; any other task sends it as "fbid". For example, pass "abc"
     * becomes password=abc for "email", and fbid=abc otherwise.
     */
    public void login(final String task, String user, String pass, final String tidtw, final String tidtwsc, final String tidfb, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("task", task);
        params.put("email", user);

        if (task.equals("email"))
            params.put("password", pass);
        else
            params.put("fbid", pass);

        if (tidtw != null) {
            params.put("tidtw", tidtw);
            params.put("tidtwsc", tidtwsc);
        }
        if (tidfb != null) {
            params.put("tidfb", tidfb);
        }

        HttpClient.getInstance().post("user/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    // The progress dialog is dismissed only if it is showing. The callback does
                    // not run on a refusal, so the caller's next step is skipped.
                    if (SSK.getInstance().progressDialog.isShowing())
                        SSK.getInstance().progressDialog.dismiss();
                    SSK.getInstance().alertDialog.setTitle("Error")
                            .setMessage(response.optString("msg"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // Only uid and name are updated on the existing profile object, and they are
                    // persisted at once so that loadUser finds the login after a restart.
                    User.getInstance().userProfile.uid = response.optString("uid");
                    User.getInstance().userProfile.name = response.optString("name");
                    User.getInstance().saveUser();

                    if (callback != null)
                        callback.doCallback(response);
                }
            }
        });
    }

    /**
     * name is final so the handler can store the name the caller sent, because the response's own
     * name is never read. fbid is sent only when it is not null, and tidtwsc goes only with tidtw.
     */
    public void register(final String task, final String email, String pass, final String name, String fbid, String dvtype, String dvtoken, String dvversion, String tidtw, String tidtwsc, String tidfb, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.add("task", task);
        params.add("email", email);
        params.add("password", pass);
        params.add("name", name);
        params.add("dvtype", dvtype);
        params.add("dvtoken", dvtoken);
        params.add("dvversion", dvversion);

        if (tidtw != null) {
            params.put("tidtw", tidtw);
            params.put("tidtwsc", tidtwsc);
        }
        if (tidfb != null) {
            params.put("tidfb", tidfb);
        }
        if (fbid != null)
            params.add("fbid", fbid);

        HttpClient.getInstance().post("user/register", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    // As in login, a refusal shows the server's message and does not run the
                    // callback.
                    SSK.getInstance().alertDialog.setTitle("Error")
                            .setMessage(response.optString("msg"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    User.getInstance().userProfile.uid = response.optString("uid");
                    // The name comes from the request argument, while uid comes from the response.
                    // Both are then saved together with the tokens.
                    User.getInstance().userProfile.name = name;
                    User.getInstance().saveUser();

                    if (callback != null)
                        callback.doCallback(response);
                }
            }
        });
    }

    /**
     * Every field except uid is optional and is left out when null. The image is uploaded as a
     * multipart file named profile.jpg with a JPEG content type.
     */
    public void edit(String uid, final String name, final String email, String newpass, ByteArrayInputStream image, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        if (name != null)
            params.put("name", name);
        if (email != null)
            params.put("email", email);
        if (newpass != null)
            params.put("newpass", newpass);
        if (image != null)
            params.put("imgprofile", image, "profile.jpg", "image/jpeg");

        HttpClient.getInstance().post("user/edit", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    SSK.getInstance().alertDialog.setTitle("Error")
                            .setMessage(response.optString("msg"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // The returned UpdateProfile only signals which fields changed. For email and
                    // name, the values the caller sent are copied, not the server's; for example,
                    // name "Ann" becomes userProfile.name once data carries any non-null name. The
                    // image is the one field taken from the server's value. Nothing is saved to
                    // preferences here.
                    if (response.opt("data") != null) {
                        UpdateProfile updateProfile = new Gson().fromJson(response.opt("data").toString(), UpdateProfile.class);
                        if (updateProfile.email != null)
                            User.getInstance().userProfile.email = email;
                        if (updateProfile.name != null)
                            User.getInstance().userProfile.name = name;
                        if (updateProfile.image != null)
                            User.getInstance().userProfile.profile = updateProfile.image;

                    }
                    if (callback != null)
                        callback.doCallback(response);
                }
            }
        });
    }

    /**
     * Uses the same optional-parameter rules as init. A refusal shows a toast, yet the callback
     * still runs, so callbacks must check status.
     */
    public void update(String uid, String dvtype, String dvversion, String dvtoken, String tidtw, String tidtwsc, String tidfb, final SSK.Callback callback) {

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        if (dvtype != null)
            params.put("dvtype", dvtype);
        if (dvversion != null)
            params.put("dvversion", dvversion);
        if (dvtoken != null)
            params.put("dvtoken", dvtoken);

        if (tidtw != null) {
            params.put("tidtw", tidtw);
            params.put("tidtwsc", tidtwsc);
        }
        if (tidfb != null)
            params.put("tidfb", tidfb);

        HttpClient.getInstance().post("user/update", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }
                if (callback != null)
                    callback.doCallback(response);
            }
        });
    }

    /**
     * Sends the uid together with the fbid to user/upgrade. As in update, a refusal gives a toast
     * and still reaches the callback.
     */
    public void upgrade(String uid, String fbid, final SSK.Callback callback) {

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("fbid", fbid);

        HttpClient.getInstance().post("user/upgrade", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }
                if (callback != null)
                    callback.doCallback(response);
            }
        });
    }

    /**
     * fid identifies the user being followed. followingList is not changed here, so it shows the
     * new state only after getFollowing runs again.
     */
    public void follow(String uid, String fid, final SSK.Callback callback) {

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("fid", fid);

        HttpClient.getInstance().post("user/follow", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }
                if (callback != null)
                    callback.doCallback(response);
            }
        });
    }

    /**
     * Mirrors follow against user/unfollow, with the same toast on refusal and the callback always
     * run.
     */
    public void unfollow(String uid, String fid, final SSK.Callback callback) {

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("fid", fid);

        HttpClient.getInstance().post("user/unfollow", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                }
                if (callback != null)
                    callback.doCallback(response);
            }
        });
    }

    /**
     * The TypeToken subclass keeps the element type that erasure would drop, so Gson builds
     * FollowingItem objects. The list is refilled in place only on success; a refusal keeps the
     * old entries, and the callback runs either way.
     */
    public void getFollowing(String uid, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);

        HttpClient.getInstance().post("user/followinglist", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                } else {
                    List<FollowingItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<FollowingItem>>() {
                    }.getType());
                    // Clearing before addAll replaces the list rather than appending, so calling
                    // this twice does not duplicate entries.
                    followingList.clear();
                    followingList.addAll(data);

                }
                if (callback != null) {
                    callback.doCallback(response);
                }
            }
        });
    }

    /**
     * Works the same way as getFollowing, against user/followerlist, and fills followerList.
     */
    public void getFollower(String uid, final SSK.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);

        HttpClient.getInstance().post("user/followerlist", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                if (response.optInt("status") == 0) {
                    SSK.getInstance().makeToast(SSK.getInstance().getCurrentActivity(), response.optString("msg"));
                } else {
                    List<FollowerItem> data = new Gson().fromJson(response.opt("data").toString(), new TypeToken<ArrayList<FollowerItem>>() {
                    }.getType());
                    // As with the following list, clearing first keeps repeated loads from
                    // stacking duplicates.
                    followerList.clear();
                    followerList.addAll(data);

                }
                if (callback != null) {
                    callback.doCallback(response);
                }
            }
        });
    }

}
