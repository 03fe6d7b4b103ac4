/*
 * Tests the profile screen. An account is chosen from the device's accounts, and the server stores
 * and returns the profile under that account's address. The accounts permission is granted before
 * each opening. The first test edits the name and gender, saves, and then clears the local copy to
 * show the server returns the saved profile. The second test covers the missing-account toast, the
 * account picker, and a cancelled gender choice while offline.
 */
package com.obletra.life_hackersha;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.vkapp.ProfileActivity;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.ProfileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppRun {


    /**
     * The accounts permission is granted before the screen opens, because account lookup happens
     * during setup.
     */
    private ProfileActivity openProfile() {
        shadowOf(feed.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(feed).clickMenuItem(R.string.menu_item_profile);
        Intent opened = shadowOf(feed).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
    }

    @Test
    public void profileIsLoadedAndSavedOnTheServer() throws Exception {
        // With exactly one account, it is used directly without a picker, and its address fills
        // the email field.
        shadowOf(AccountManager.get(feed)).addAccount(new Account("reader@example.org", "com.google"));
        final ProfileStore store = new ProfileStore(feed);
        ProfileActivity profile = openProfile();
        assertEquals("reader@example.org", ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
        // The server creates the profile. Its username is the part of the address before the at
        // sign.
        waitUntil(() -> store.loadProfile() != null);
        assertEquals("reader", store.loadProfile().getUsername());

        ((EditText) profile.findViewById(R.id.profile_username)).setText("Night Reader");
        profile.findViewById(R.id.ptofile_select_gender_btn).performClick();
        ListView genders = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        // Picking item 2 sets the gender to "Female", and the saved profile stores the value 2.
        genders.performItemClick(null, 2, 2);
        assertEquals("Female", ((TextView) profile.findViewById(R.id.profile_gender)).getText().toString());
        profile.findViewById(R.id.profile_save_btn).performClick();
        // The toast appears at once, but the server save and the stored copy arrive later.
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> "Night Reader".equals(store.loadProfile().getUsername()));
        assertEquals(2, store.loadProfile().getGender());

        // A new device (nothing stored) gets the saved profile back from the server.
        store.saveProfile(new Profile("reader@example.org", ""));
        openProfile();
        waitUntil(() -> "Night Reader".equals(store.loadProfile().getUsername()));
    }

    @Test
    public void accountsAreOfferedOrTheirLackIsTold() {
        openProfile();
        // With no account on the device, a toast explains it and nothing is stored.
        assertEquals("No Google account on this device", ShadowToast.getTextOfLatestToast());
        assertNull(new ProfileStore(feed).loadProfile());

        shadowOf(AccountManager.get(feed)).addAccount(new Account("first@example.org", "com.google"));
        shadowOf(AccountManager.get(feed)).addAccount(new Account("second@example.org", "com.google"));
        ProfileActivity profile = openProfile();
        // Two accounts open a picker dialog that lists both of them.
        ListView accounts = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        assertEquals(2, accounts.getAdapter().getCount());
        // The server is out of reach, so no profile is stored: cancelling the gender choice keeps the screen.
        server.stop();
        accounts.performItemClick(null, 1, 1);
        assertEquals("second@example.org", ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
        profile.findViewById(R.id.ptofile_select_gender_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new ProfileStore(feed).loadProfile());
        // The screen stays open even though no profile could be stored.
        assertFalse(profile.isFinishing());
    }
}
