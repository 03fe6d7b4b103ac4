/*
 * Shares an image downloaded from a URL. doInBackground fetches it through Glide into a cached
 * file. onPostExecute copies that file into an "images" folder under the app cache, wraps it in a
 * FileProvider content URI and hands it to ShareHelper along with the share text.
 */
package com.telrarex.vkapp.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.telrarex.common.BaseActivity;
import com.telrarex.common.util.ShareHelper;
import com.telrarex.vkapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ShareImageTask extends AsyncTask {

    private final BaseActivity activity;
    private String shareText;
    private String authority;

    public ShareImageTask(BaseActivity activity, String shareText, String authority) {
        this.activity = activity;
        this.shareText = shareText;
        this.authority = authority;
    }

    /**
     * On any loading exception this returns null, and shareFile then shares nothing and shows the
     * "unavailable" message.
     */
    protected File fetchFile(String... urls) {

        String path = urls[0];
        File res = null;
        try {
            res = Glide.with(activity).load(path)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
            //do nothing
        }
        return res;
    }

    /**
     * Runs on the main thread. Any IOException from the copy or from building the URI ends in the
     * same "unavailable" message.
     */
    protected void shareFile(File imageFile) {
        if (imageFile != null) {
            try {
                File imagePath = new File(activity.getCacheDir(), "images");
                // mkdirs returns false when the folder already exists, and that result is not
                // checked, so an existing folder is simply reused.
                imagePath.mkdirs();
                // nextInt(20) gives names img_0.gif to img_19.gif, so a later share can overwrite
                // an earlier copy that has the same number.
                String fileName = "img_" + (new Random()).nextInt(20) + ".gif";
                File sharedFile = new File(imagePath, fileName);

                // Both streams are closed on an IOException too.
                try (InputStream in = new FileInputStream(imageFile);
                     FileOutputStream out = new FileOutputStream(sharedFile)) {
                    int bytesRead;
                    byte[] buffer = new byte[500 * 1024];
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                }

                // The authority passed in is given the ".fileprovider" suffix, and the result must
                // match a provider that covers this cache folder, or getUriForFile throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(activity, authority + ".fileprovider", sharedFile);
                ShareHelper.shareImage(activity, contentUri, shareText);

            } catch (IOException e) {
                activity.showMessage(activity.getString(R.string.msg_image_unavailable));
                e.printStackTrace();
            }
        } else {
            activity.showMessage(activity.getString(R.string.msg_image_unavailable));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchFile((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        shareFile((File) result);
    }
}
