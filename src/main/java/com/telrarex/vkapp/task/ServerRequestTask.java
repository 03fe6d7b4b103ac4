/*
 * Sends a POST request with URL-encoded parameters on a background thread and routes the decoded
 * reply to whichever of three activities was set. Callers must set the parameters, request type,
 * activities and optional progress dialog before execute, because doInBackground and handleResult
 * read those fields. On the main thread, handleResult dismisses the dialog and checks for the
 * reply marker. It then decodes the body and calls the handler that matches the request type.
 */
package com.telrarex.vkapp.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telrarex.common.util.HttpHelper;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.CommentActivity;
import com.telrarex.vkapp.PostFeedActivity;
import com.telrarex.vkapp.ProfileActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerRequestTask extends AsyncTask {

    /**
     * Starts empty, so a request sent without setParams posts no parameters.
     */
    private List<NameValuePair> params = new ArrayList<>();
    private ProgressDialog progressDialog;
    private PostFeedActivity postFeedActivity;
    private CommentActivity commentActivity;
    private ProfileActivity profileActivity;

    private String requestType;

    protected String request(String... urls) {

        return HttpHelper.post(urls[0], params);
    }

    public void setProgressDialog(ProgressDialog progressDialog) {

        this.progressDialog = progressDialog;
    }

    public void setCommentActivity(CommentActivity commentActivity) {

        this.commentActivity = commentActivity;
    }

    public void setProfileActivity(ProfileActivity profileActivity) {

        this.profileActivity = profileActivity;
    }

    public void setPostFeedActivity(PostFeedActivity postFeedActivity) {

        this.postFeedActivity = postFeedActivity;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * Only the values are encoded, not the names. UTF-8 is always supported, so the catch turns an
     * impossible checked exception into an unchecked one.
     */
    public void setParams(List<NameValuePair> params) {

        List<NameValuePair> encodedParams = new ArrayList<>();
        for (NameValuePair pair : params) {
            try {
                encodedParams.add(new BasicNameValuePair(pair.getName(), URLEncoder.encode(pair.getValue(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        this.params = encodedParams;
    }

    protected void handleResult(String result) {

        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Every type except vk_wall_get must start with the "!@%" marker. String.replace strips
        // every occurrence of the marker, not only the leading one.
        if (!"vk_wall_get".equals(requestType)) {
            if (result.startsWith("!@%")) {
                result = result.replace("!@%", "");
            } else {
                // Without the marker the body becomes empty, and it is still passed on to the
                // handlers below.
                result = "";
                if ("get_comments".equals(requestType) || "add_comment".equals(requestType) || "profile_get".equals(requestType) || "profile_update".equals(requestType)) {
                    // The toast goes to the first activity that is set, checked in the order post
                    // feed, comment, profile.
                    Activity activity;
                    if(postFeedActivity != null) {
                        activity = postFeedActivity;
                    } else if(commentActivity != null) {
                        activity = commentActivity;
                    } else {
                        activity = profileActivity;
                    }
                    Toast.makeText(activity, activity.getString(R.string.msg_server_unavailable), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
        try {
            // Decoding also turns '+' into a space, reversing the URLEncoder step used for
            // outgoing values.
            result = URLDecoder.decode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }

        // Several activities may be set at once, and each one that is set gets the reply for
        // request types it handles.
        if (postFeedActivity != null) {
            if ("get_posts".equals(requestType)) {
                postFeedActivity.handleResponse(result);
            } else if ("vk_wall_get".equals(requestType)) {
                postFeedActivity.handleFeedResponse(result);
            } else if ("add_posts".equals(requestType)) {
                postFeedActivity.markServerSynced(result);
            } else if ("add_likes".equals(requestType)) {
                postFeedActivity.applyLikeFlags(result);
            } else if ("add_dislikes".equals(requestType)) {
                postFeedActivity.applyDislikeFlags(result);
            }
        }
        if (commentActivity != null) {
            if ("get_comments".equals(requestType)) {
                commentActivity.handleComments(result);
            } else if ("add_comment".equals(requestType)) {
                commentActivity.handleCommentAdded(result);
            }
        }
        if (profileActivity != null) {
            if ("profile_get".equals(requestType) || "profile_update".equals(requestType)) {
                profileActivity.importProfile(result);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return request((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }
}
