/*
 * Displays and edits a user profile made up of an e-mail, a username and a gender code, keeping a
 * local copy in ProfileStore and syncing it with a server. On creation, loadProfile shows the
 * stored profile, or builds one from the single device account, or asks the user to choose an
 * account. A fetch request is then sent, signed with a key hashed from the e-mail. Saving posts
 * the edited values with the same kind of key, and importProfile stores and shows a profile parsed
 * from a server response. All server calls go through sendRequest, which starts a
 * ServerRequestTask holding a reference to this activity.
 */
package com.telrarex.vkapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.common.api.ApiUrls;
import com.telrarex.common.BaseActivity;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.task.ServerRequestTask;
import com.telrarex.vkapp.util.InputFilters;
import com.telrarex.vkapp.util.PostParser;
import com.telrarex.vkapp.util.ProfileStore;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfileActivity extends BaseActivity {

    private Button selectAccountButton;
    private TextView emailView;
    private EditText usernameField;
    private Button selectGenderButton;
    private TextView genderView;
    private Button saveButton;

    private ProfileStore profileStore;

    /**
     * A stored profile is shown at once and then refreshed from the server. Without one, no device
     * account only shows a toast, one account is used directly, and two or more open the account
     * chooser.
     */
    private void loadProfile() {
        Profile profile = profileStore.loadProfile();
        if (null == profile) {
            List<String> accountNames = profileStore.getDeviceAccounts();
            if (accountNames.isEmpty()) {
                showToast(getString(R.string.profile_account_error));
            } else if (1 == accountNames.size()) {
                profile = profileStore.parseProfile(accountNames.get(0));
                showProfile(profile);
                fetchProfile(profile.getEmail());
            } else {
                chooseAccount(accountNames);
            }
        } else {
            showProfile(profile);
            fetchProfile(profile.getEmail());
        }
    }

    /**
     * Gender codes are 0 for not selected, 1 for male and 2 for female; any other value is shown
     * as not selected.
     */
    private void showGender(int gender) {
        if (1 == gender) {
            genderView.setText(getString(R.string.profile_gender_male_label));
            genderView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gender_male_color, null));
        } else if (2 == gender) {
            genderView.setText(getString(R.string.profile_gender_female_label));
            genderView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gender_female_color, null));
        } else {
            genderView.setText(getString(R.string.profile_gender_not_selected_label));
            genderView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gender_default_color, null));
        }
    }

    private void showProfile(Profile profile) {
        emailView.setText(profile.getEmail());
        usernameField.setText(profile.getUsername());
        showGender(profile.getGender());
    }

    /**
     * A null progressMessage runs the request without a dialog; otherwise an indeterminate dialog
     * is handed to the task. The action string sets the task's request type.
     */
    private void sendRequest(String url, String action, List<NameValuePair> params, String progressMessage) {
        ServerRequestTask serverRequestTask = new ServerRequestTask();
        serverRequestTask.setProfileActivity(this);
        if (null != progressMessage) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(progressMessage);
            dialog.show();
            serverRequestTask.setProgressDialog(dialog);
        }
        serverRequestTask.setParams(params);
        serverRequestTask.setRequestType(action);
        serverRequestTask.execute(url);
    }

    // Request key sent to the server: SHA-256 hex of the salted e-mail.
    private String computeKey(String email) {
        String key;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Both salt strings are joined around the e-mail and the result is encoded as UTF-8
            // before hashing.
            byte[] hash = digest.digest(("PLACEHOLDER_SALT_PREFIX" + email + "PLACEHOLDER_SALT_SUFFIX").getBytes("UTF-8"));
            // BigInteger(1, hash) reads the digest as positive, and %064x pads the hex to 64
            // digits so leading zero bytes are kept.
            key = String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both checked exceptions are only logged, and the request still goes out with an
            // empty key.
            e.printStackTrace();
            key = "";
        }

        return key;
    }

    private void fetchProfile(String email) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("key", computeKey(email)));
        sendRequest(ApiUrls.getProfileUrl(), "profile_get", params, getString(R.string.profile_loading_label));
    }

    /**
     * Leaving the account chooser without picking an account closes the screen only when no
     * profile is stored yet.
     */
    private void finishIfNoProfile() {
        if (null == profileStore.loadProfile()) {
            finish();
        }
    }

    private void chooseAccount(final List<String> accountNames) {
        // Skipped while the activity is finishing, so no dialog is attached to a closing window.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.profile_select_account_title));
            ListView listView = new ListView(this);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, accountNames));
            builder.setView(listView);

            // The positive button is labelled as cancel and acts exactly like a back-press cancel.
            builder.setPositiveButton(R.string.profile_select_account_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishIfNoProfile();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishIfNoProfile();
                }
            });
            final AlertDialog dialog = builder.create();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position indexes the same accountNames list that backs the
                    // adapter.
                    Profile profile = profileStore.parseProfile(accountNames.get(position));
                    showProfile(profile);
                    fetchProfile(profile.getEmail());
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void chooseGender() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.profile_select_gender_title));
            ListView listView = new ListView(this);
            // List positions match the gender codes, so onItemClick passes the position straight
            // to showGender; for example, position 2 shows female.
            List<String> genders = new ArrayList<>();
            genders.add(0, getString(R.string.profile_gender_not_selected_label));
            genders.add(1, getString(R.string.profile_gender_male_label));
            genders.add(2, getString(R.string.profile_gender_female_label));
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, genders));
            builder.setView(listView);

            // Cancelling closes only this choice and keeps the gender shown.
            builder.setPositiveButton(R.string.profile_select_gender_cancel, null);
            final AlertDialog dialog = builder.create();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the display changes; the gender is sent to the server when save is
                    // pressed.
                    showGender(position);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void saveProfile(Profile profile) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", profile.getEmail()));
        params.add(new BasicNameValuePair("username", profile.getUsername()));
        params.add(new BasicNameValuePair("gender", String.valueOf(profile.getGender())));
        params.add(new BasicNameValuePair("key", computeKey(profile.getEmail())));
        sendRequest(ApiUrls.getProfileUpdateUrl(), "profile_update", params, getString(R.string.profile_updating_label));
    }

    private void setupListeners() {
        selectAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless there are at least two device accounts, the same condition
                // onCreate uses to show this button.
                List<String> accountNames = profileStore.getDeviceAccounts();
                if (accountNames.size() > 1) {
                    chooseAccount(accountNames);
                }
            }
        });

        selectGenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseGender();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gender code is recovered by comparing the shown label with the string
                // resources; any other text saves as 0.
                int gender = 0;
                String genderName = genderView.getText().toString();
                if (genderName.equals(getString(R.string.profile_gender_male_label))) {
                    gender = 1;
                } else if (genderName.equals(getString(R.string.profile_gender_female_label))) {
                    gender = 2;
                }
                saveProfile(new Profile(emailView.getText().toString(), usernameField.getText().toString(), gender));
                // The toast appears as soon as the request is sent, before any server reply.
                showToast(getString(R.string.profile_saved));
            }
        });
    }

    /**
     * Limits usernames to 30 characters and also applies the two InputFilters filters.
     */
    private static InputFilter[] buildUsernameFilters() {
        return new InputFilter[] {
                new InputFilter.LengthFilter(30),
                InputFilters.quotesFilter(),
                InputFilters.surrogateFilter()
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // The store is created before loadProfile, which reads from it and from the device
        // accounts.
        profileStore = new ProfileStore(getApplicationContext());
        emailView = findViewById(R.id.profile_email);
        usernameField = findViewById(R.id.profile_username);
        usernameField.setFilters(buildUsernameFilters());
        selectAccountButton = findViewById(R.id.ptofile_select_account_btn);
        selectGenderButton = findViewById(R.id.ptofile_select_gender_btn);
        genderView = findViewById(R.id.profile_gender);
        if (profileStore.getDeviceAccounts().size() > 1) {
            selectAccountButton.setVisibility(View.VISIBLE);
        }
        saveButton = findViewById(R.id.profile_save_btn);
        // All views are looked up first, because loadProfile may write to them right away.
        loadProfile();
        setupListeners();
    }

    /**
     * Saves and shows the parsed profile only when it has a non-empty e-mail; any other response
     * leaves the stored profile and the screen unchanged.
     */
    public void importProfile(String responseData) {
        Profile newProfile = PostParser.parseProfile(responseData);
        if (null != newProfile && null != newProfile.getEmail() && !newProfile.getEmail().isEmpty()) {
            profileStore.saveProfile(newProfile);
            showProfile(newProfile);
        }
    }
}
