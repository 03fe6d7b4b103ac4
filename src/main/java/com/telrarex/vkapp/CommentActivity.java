/*
 * Shows one post's comment thread and lets the user add to it. Opening the screen fetches the
 * thread with get_comments, and sending posts add_comment with the stored profile's name and
 * gender. Both requests go through ServerRequestTask, and their string replies reach
 * handleComments or handleCommentAdded, which replace the list and rebuild the adapter. Every
 * rebuild also sets the activity result, so the caller learns the latest count.
 */
package com.telrarex.vkapp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.common.BaseActivity;
import com.telrarex.common.api.ApiUrls;
import com.telrarex.common.util.DateFormatter;
import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.task.ServerRequestTask;
import com.telrarex.vkapp.util.InputFilters;
import com.telrarex.vkapp.util.PostParser;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.wall.PostFilterSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A post's comments: its image and brief, the comments the server holds, and a field to add one.
 * Back returns the post's id and comment count.
 */
public class CommentActivity extends BaseActivity {

    /**
     * Read from the intent; 0 when the extra is missing.
     */
    private long postId;
    private String appId;
    private EditText commentField;
    private Button sendButton;
    private ListView commentList;
    /**
     * Replaced on each reply, not appended to.
     */
    private List<Comment> comments = new ArrayList<>();

    private void sendRequest(String url, String action, List<NameValuePair> params) {
        ServerRequestTask serverRequestTask = new ServerRequestTask();
        serverRequestTask.setCommentActivity(this);
        serverRequestTask.setParams(params);
        serverRequestTask.setRequestType(action);
        serverRequestTask.execute(url);
    }

    private void fetchComments() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("app_id", appId));
        params.add(new BasicNameValuePair("post_id", String.valueOf(postId)));
        sendRequest(ApiUrls.getCommentsUrl(), "get_comments", params);
    }

    private void sendComment() {
        // Trimmed first, so a comment of only spaces is never sent.
        String text = commentField.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // A missing profile stops the send, since the server is given the author's name and
        // gender.
        Profile profile = new ProfileStore(getApplicationContext()).loadProfile();
        if (null == profile) {
            showToast(getString(R.string.comment_profile_needed));
            return;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("app_id", appId));
        params.add(new BasicNameValuePair("post_id", String.valueOf(postId)));
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("user_name", profile.getUsername()));
        params.add(new BasicNameValuePair("gender", String.valueOf(profile.getGender())));
        // Stays disabled until handleCommentAdded runs, so a second tap cannot send the same text
        // twice.
        sendButton.setEnabled(false);
        sendRequest(ApiUrls.getAddCommentUrl(), "add_comment", params);
    }

    private int genderColor(int gender) {
        // Genders 1 and 2 get their own colors; anything else, such as 0 for not selected, gets
        // the default.
        int color = 1 == gender ? R.color.gender_male_color
                : 2 == gender ? R.color.gender_female_color : R.color.gender_default_color;
        return ResourcesCompat.getColor(getResources(), color, null);
    }

    private void showComments() {
        commentList.setAdapter(new ArrayAdapter<Comment>(this, R.layout.comment_row, comments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one, and binds all three fields each
                // time so no old text stays.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.comment_row, parent, false);
                Comment comment = getItem(position);
                TextView author = row.findViewById(R.id.comment_row_author);
                author.setText(comment.getUserName());
                author.setTextColor(genderColor(comment.getGender()));
                ((TextView) row.findViewById(R.id.comment_row_date)).setText(DateFormatter.format(comment.getDate()));
                ((TextView) row.findViewById(R.id.comment_row_text)).setText(comment.getText());
                return row;
            }
        });
        // The feed reads the count back whenever the screen closes.
        Intent result = new Intent();
        // A result is set only after a reply has been shown, so closing the screen before any
        // reply returns RESULT_CANCELED with no data.
        result.putExtra("post_id", postId);
        result.putExtra("comment", comments.size());
        setResult(RESULT_OK, result);
    }

    public void handleComments(String result) {
        // An empty reply, which is what HttpHelper.post gives on failure, leaves the list and the
        // result as they are.
        if (!result.isEmpty()) {
            comments = PostParser.parseCommentList(result);
            showComments();
        }
    }

    public void handleCommentAdded(String result) {
        // Re-enabled first, so a failed send can be retried.
        sendButton.setEnabled(true);
        if (!result.isEmpty()) {
            commentField.setText("");
            // The add_comment reply must itself be a comment list; it replaces the shown list.
            handleComments(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);

        Intent intent = getIntent();
        postId = intent.getLongExtra("post_id", 0);
        appId = intent.getStringExtra("app_id");
        ImageView imageView = findViewById(R.id.comment_image);
        byte[] image = intent.getByteArrayExtra("image");
        // Without image bytes, the view is hidden rather than left blank.
        if (image != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        } else {
            imageView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.comment_brief)).setText(intent.getStringExtra("brief"));

        commentList = findViewById(R.id.comment_list);
        commentField = findViewById(R.id.comment_field);
        commentField.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(new PostFilterSettings().getMaxCommentLength()),
                InputFilters.surrogateFilter()
        });
        sendButton = findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        // Called last, because the reply handlers use commentList and sendButton, which are bound
        // above.
        fetchComments();
    }
}
