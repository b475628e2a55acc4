/*
 * Fetches pictures from the network or from a content Uri and shows them in an ImageView. The
 * public load methods build a Callable that produces a Bitmap and hand it to load, which runs it
 * through BackgroundTaskUtil so the fetch happens on a pool thread and the ImageView is set on the
 * main thread. getPathFromUri and resolveUri turn a Uri picked by the user into a file path, or
 * into the Uri of a copy in the cache directory. needsOrientationFix reads the EXIF rotation
 * through BitmapFileUtil.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.melvovio.app.utils.image.BitmapFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Loads pictures from URLs and Uris into ImageViews off the main thread, and maps picked Uris to
 * files.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * The picture at url, or null when it can't be fetched or decoded.
     */
    public static Bitmap downloadBitmap(Context context, String url) {
        try {
            // Does network I/O on the calling thread, which Android forbids on the main thread;
            // load calls it on a pool thread.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed first by the try-with-resources, then the connection in
                // finally, whether or not decoding worked.
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLog.Dev.error("ImageUtil", "Error while downloading " + url + " : " + e.getMessage());
            return null;
        }
    }

    public static void loadUrl(Context context, ImageView view, String url) {
        // Zero height, width and placeholder mean no scaling, and the view's current image stays
        // until the picture arrives.
        loadUrlScaledWithPlaceholder(context, view, url, 0, 0, 0);
    }

    public static void loadUrlWithPlaceholder(Context context, ImageView view, String url, int placeholderRes) {
        loadUrlScaledWithPlaceholder(context, view, url, 0, 0, placeholderRes);
    }

    /**
     * Shows the placeholder until the picture is loaded; a height and width above 0 scale it.
     */
    public static void loadUrlScaledWithPlaceholder(final Context context, ImageView view, final String url,
                                                    int height, int width, int placeholderRes) {
        // The placeholder is set at once on the calling thread; if loading fails it stays, since
        // onPostExecute ignores a null result.
        if (0 != placeholderRes) view.setImageResource(placeholderRes);
        load(view, () -> downloadBitmap(context, url), height, width);
    }

    public static void loadUri(Context context, ImageView view, Uri uri) {
        loadUriScaled(context, view, uri, 0, 0);
    }

    public static void loadUriScaled(final Context context, ImageView view, final Uri uri, int height, int width) {
        load(view, () -> {
            // The stream comes from the ContentResolver, so content and file Uris both work; it is
            // closed after decoding, and an exception here is caught in load.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }, height, width);
    }

    private static void load(final ImageView view, final Callable<Bitmap> source, final int height, final int width) {
        BackgroundTaskUtil.execute(new BackgroundTaskUtil.IBackgroundTask() {
            @Override
            public Context getContext() {
                return view.getContext();
            }

            @Override
            public void onPreExecute(String taskId) {
            }

            @Override
            public Object doInBackground(String taskId, Object param) {
                try {
                    // Runs on a pool thread; any exception from the source, such as an unreadable
                    // Uri, is logged and becomes null.
                    return source.call();
                } catch (Exception e) {
                    AppLog.Dev.error("ImageUtil", "Error while loading a picture : " + e.getMessage());
                    return null;
                }
            }

            @Override
            public void onProgressUpdate(String taskId, Object param) {
            }

            @Override
            public void onPostExecute(String taskId, Object result) {
                // A null result, from a failed fetch or from data that isn't an image, leaves the
                // view as it is.
                if (!(result instanceof Bitmap)) return;
                final Bitmap bitmap = (Bitmap) result;
                // Scaling needs both sizes above 0, e.g. height 100 with width 0 keeps the
                // original; createScaledBitmap takes width before height, the reverse of this
                // method's parameters.
                view.setImageBitmap(0 < height && 0 < width ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
            }
        }, "LoadImageTask", null);
    }

    public static boolean needsOrientationFix(String path) {
        // True for EXIF rotations of 90, 180 or 270 degrees; a file without EXIF, or one that
        // can't be read, gives 0 and so false.
        return 0 != BitmapFileUtil.rotationOf(path);
    }

    /**
     * The file path of a file Uri, or of a content Uri whose provider gives its DATA column; else
     * null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (null == uri) return null;
        // A file Uri already holds its path, so no provider is asked.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The cursor is null when the provider can't answer; only the first row's DATA value
            // is used.
            if (null != cursor && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            AppLog.Dev.error("ImageUtil", "No path for " + uri + " : " + e.getMessage());
        }
        return null;
    }

    /**
     * Copies the content of uri into a file of the app's cache and returns that file's Uri, or null
     * when the content can't be read.
     */
    public static Uri resolveUri(Context context, Uri uri) {
        // The current time in the name gives each call a new file in the cache directory.
        final File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            final byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
            // the bytes actually read each time.
            for (int read; -1 != (read = in.read(buffer)); ) {
                out.write(buffer, 0, read);
            }
            return Uri.fromFile(copy);
        } catch (Exception e) {
            AppLog.Dev.error("ImageUtil", "Error while copying " + uri + " : " + e.getMessage());
            return null;
        }
    }
}
