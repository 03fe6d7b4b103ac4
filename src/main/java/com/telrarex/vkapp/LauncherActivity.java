/*
 * Forwards straight to one chosen activity and removes itself from the back stack.
 */
package com.telrarex.vkapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the app's main screen and finishes.
 */
public class LauncherActivity extends Activity {

    private final Class<? extends Activity> mainActivity;

    public LauncherActivity(Class<? extends Activity> mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainActivity));
        // Finishing right after starting means Back from the main screen does not return here.
        finish();
    }
}
