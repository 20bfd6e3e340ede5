package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the chosen picture. Gquick.loadScaledBitmap copies it with copyUriToFile and
 * reads its angle with readRotation; loadCroppedBitmap later decodes that same private file.
 */
public class Bquick {
    
    /**
     * Copies the content behind uri into the app's private file of that name, replacing any
     * earlier copy, and returns the file's absolute path.
     */
    public static String copyUriToFile(Context context,Uri uri,String name) throws IOException {
        
        InputStream in_ = context.getContentResolver().openInputStream(uri);
        if(in_ == null) throw new IOException("no stream for " + uri);
        try {
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                byte[] buf = new byte[8192];
                int n;
                while((n = in_.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in_.close();
        }
        return context.getFileStreamPath(name).getAbsolutePath();
    }
    
    /**
     * Returns the EXIF orientation of the JPEG at path as 0, 90, 180 or 270 degrees. No tag, any
     * other value or an unreadable file gives 0.
     */
    public static int readRotation(String path) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
        } catch(IOException e) {
            return 0;
        }
        switch(orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
            return 0;
        }
    }
    
    /**
     * The URI string of the private copy that copyUriToFile writes for Gquick, the file
     * "selected.image".
     */
    public static String getImageUriString(Context context) {
        return Uri.fromFile(context.getFileStreamPath("selected.image")).toString();
    }
}
