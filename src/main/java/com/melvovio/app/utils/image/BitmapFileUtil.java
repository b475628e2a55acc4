/*
 * Reads, rotates and writes bitmap files: rotationOf turns a photo's EXIF orientation tag into
 * degrees, fixOrientation applies them to an already decoded bitmap, and saveToFile writes the
 * result back as PNG.
 */
package com.melvovio.app.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.melvovio.app.utils.AppLog;

import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapFileUtil {

    private BitmapFileUtil() {
    }

    public static Bitmap decodeFile(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The degrees a photo must be turned by, from its EXIF orientation; 0 for none or no EXIF.
     */
    public static int rotationOf(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL; mirrored orientations fall to the default
            // and give 0, so only plain rotations are undone.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that can't be opened counts as upright.
            return 0;
        }
    }

    public static Bitmap fixOrientation(Bitmap bitmap, String path) {
        final Matrix matrix = new Matrix();
        // For 90 or 270 degrees the rotated copy swaps width and height, e.g. 400 by 300 becomes
        // 300 by 400; filtering smooths the result.
        matrix.postRotate(rotationOf(path));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveToFile(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; an error opening or closing
            // the file is logged, not thrown.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLog.Dev.error("BitmapFileUtil", "Error while saving " + path + " : " + e.getMessage());
        }
    }
}
