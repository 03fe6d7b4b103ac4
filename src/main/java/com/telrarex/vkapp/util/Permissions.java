/*
 * Each method checks one runtime permission; when it is missing, the method starts the system
 * request and shows the activity an explanatory message. Below API 23 permissions come with
 * installation, so both methods return true without checking. A false result only means a request
 * was started, because the user's answer arrives later in the activity's permission-result
 * callback. Both methods use request code 1, so that code does not tell the two requests apart.
 */
package com.telrarex.vkapp.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.telrarex.common.BaseActivity;
import com.telrarex.vkapp.R;

public class Permissions {

    public static boolean requestStoragePermission(BaseActivity activity) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                activity.showMessage(
                        activity.getString(R.string.msg_image_permission)
                );
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    public static boolean requestAccountsPermission(BaseActivity activity) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        1);
                activity.showMessage(
                        activity.getString(R.string.msg_account_permission)
                );
                hasPermission = false;
            }
        }
        return hasPermission;
    }


}
