/*
 * Each displayImage call first records the URL wanted for the view, then either sets a bitmap from
 * memory at once or queues a load on a pool of three threads. The worker tries the file cache,
 * then downloads into it and decodes a thumbnail. It then posts the result to the main thread. The
 * imageViews map is checked once before loading and again before setting the bitmap. memoryCache
 * and imageViews are shared between the main thread and the workers through synchronized wrappers.
 */
package valneria.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the thumbnails of a list off the UI thread: from a memory cache, else from a file cache
 * in the app's cache folder, else from the URL (stored in the file cache). A row that was reused
 * for another URL meanwhile does not get the old picture.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final int MEMORY_ENTRIES = 40;
    private static final int THUMB_SIZE = 120;

    /**
     * The third constructor argument (true) orders entries by access, so each get moves an entry
     * to the end; removeEldestEntry then drops the least recently used bitmap once a put makes the
     * size 41, keeping at most 40.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > MEMORY_ENTRIES;
                }
            });
    /**
     * Weak keys let a view that nothing else holds drop out of the map; each value is the last URL
     * requested for that view.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three loads run at a time; further requests wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper because setImageBitmap must run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public void displayImage(final String url, final ImageView imageView) {
        // Recorded before anything else, so a pending load for this view's earlier URL sees the
        // new value and does not set its picture.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Blanks the picture a recycled row still shows while the new one loads.
        imageView.setImageDrawable(null);
        executor.submit(new Runnable() {
            public void run() {
                if (!url.equals(imageViews.get(imageView))) {
                    return;
                }
                final Bitmap loaded = load(url);
                if (loaded == null) {
                    return;
                }
                // Cached even when the view has since moved on, so a later request for this URL is
                // served from memory.
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    public void run() {
                        // Checked again on the main thread, since the view may have been rebound
                        // while the download ran.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private Bitmap load(String url) {
        // The cache file is named after the URL's hashCode, so the same URL always maps to the
        // same file.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        Bitmap bitmap = decode(file);
        if (bitmap != null) {
            return bitmap;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            } finally {
                // Both streams close in this finally even when a read or write throws; the
                // exception then reaches the catch below.
                os.close();
                is.close();
            }
            return decode(file);
        } catch (Exception e) {
            Log.w(TAG, "cannot load " + url + ": " + e);
            // Removes a partly written file, so the next request downloads again instead of
            // decoding it.
            file.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The file's picture, scaled down by powers of two to about THUMB_SIZE; null if none. */
    private static Bitmap decode(File file) {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int scale = 1;
        // Doubles the sample size while both sides would still be at least 120 after halving; e.g.
        // 1000x600 goes to 2 (500x300 halves to 250x150), then 4, then stops because 1000/4/2 =
        // 125 but 600/4/2 = 75 is below 120, decoding about 250x150.
        while (bounds.outWidth / scale / 2 >= THUMB_SIZE && bounds.outHeight / scale / 2 >= THUMB_SIZE) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
