/*
 * Saves an image under a given name as a .gif in a public directory. doInBackground downloads the
 * URL passed as the first execute parameter through Glide, off the main thread. onPostExecute then
 * copies the cached file into the public directory, registers it with the gallery and reports the
 * outcome as a message on the activity.
 */
package com.telrarex.vkapp.task;

import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.telrarex.common.BaseActivity;
import com.telrarex.common.util.FileUtils;
import com.telrarex.vkapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SaveGifTask extends AsyncTask {

    private final BaseActivity activity;
    private final String fileName;
    private final String dirName;

    public SaveGifTask(BaseActivity activity, String fileName, String dirName) {
        this.activity = activity;
        this.fileName = fileName;
        this.dirName = dirName;
    }

    /**
     * Any exception while loading is swallowed and yields null. saveFile then saves nothing and
     * shows the "cannot be loaded" message.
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
     * Runs on the main thread after the download. A file that already exists with the same name is
     * overwritten, because FileOutputStream truncates it.
     */
    protected void saveFile(File imageFile) {
        if (imageFile != null) {
            try {
                int bytesRead;
                // The copy goes in chunks of up to 500 KB, and only the bytes actually read in
                // each pass are written.
                byte[] buffer = new byte[500 * 1024];

                File newFile = new File(FileUtils.getPublicDir(dirName), fileName + ".gif");
                // Both streams are closed on an IOException too.
                try (InputStream in = new FileInputStream(imageFile);
                     FileOutputStream out = new FileOutputStream(newFile)) {
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                }

                // This step and the success message run only if the copy finished without an
                // IOException.
                FileUtils.addToGallery(activity, newFile);
                activity.showMessage(activity.getString(R.string.msg_image_saved));

            } catch (IOException e) {
                activity.showMessage(activity.getString(R.string.msg_image_cannot_be_loaded));
                e.printStackTrace();
            }

        } else {
            activity.showMessage(activity.getString(R.string.msg_image_cannot_be_loaded));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchFile((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        saveFile((File) result);
    }
}
