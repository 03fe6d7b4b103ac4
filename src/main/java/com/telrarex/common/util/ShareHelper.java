/*
 * Hands text or an image to another app through the system share chooser.
 */
package com.telrarex.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser has no title and always asks the user, even when one app is the default.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareImage(Activity activity, Uri uri, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the chosen app read the content Uri without holding a permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
