/*
 * Reads text from streams and raw resources, and writes bitmaps into a per-album folder of the
 * shared pictures directory. It then has the media scanner index each written file so that
 * galleries list it.
 */
package com.telrarex.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static String readRawResource(Context context, int id) {
        try {
            return readText(context.getResources().openRawResource(id));
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read yields "", the same result as an empty resource.
            return "";
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8 KB chunks until read reports the end of the stream with -1.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        // Decoding happens only after every byte is in, so a multi-byte character split across two
        // chunks still decodes whole.
        return out.toString("UTF-8");
    }

    /**
     * The album's folder under the public pictures folder, made when missing.
     */
    public static File getPublicDir(String albumName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs does nothing when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    public static void addToGallery(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }

    /**
     * Saves the bitmap as name.jpg in the album and adds it to the gallery; false when it can't be
     * written.
     */
    public static boolean saveImage(Context context, Bitmap bitmap, String name, String albumName) {
        File file = new File(getPublicDir(albumName), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Closed before the scan so that the scanner sees the complete file.
            out.close();
            // A failed compress skips the scan and returns false, as an IOException does.
            if (written) {
                addToGallery(context, file);
            }
            return written;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
