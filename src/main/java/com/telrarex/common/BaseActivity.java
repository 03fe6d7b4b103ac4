/*
 * Gives every screen the same three ways to tell the user something; they differ only in how long
 * the text stays and whether it needs a tap.
 */
package com.telrarex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/**
 * The reader's screens: short notices as toasts, and a message that waits for the user as an alert.
 */
public class BaseActivity extends Activity {

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showAlertMessage(String message) {
        // A dialog shown on a finishing activity may outlive its window, so the alert is dropped
        // then.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
