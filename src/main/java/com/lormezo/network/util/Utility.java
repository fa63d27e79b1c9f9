package com.lormezo.network.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;

public class Utility {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Re-encodes the image at from as a JPEG at to. Returns false when from is no image (a video)
     * or on an I/O error.
     */
    public static boolean saveCompress(String from, String to) {
        Bitmap bitmap = BitmapFactory.decodeFile(from);
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(to)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
