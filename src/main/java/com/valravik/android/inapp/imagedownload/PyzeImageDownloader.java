/*
 * Downloads a picture on a new thread for each call and buffers the whole body in memory. It
 * decodes the bytes with BitmapFactory and posts each outcome through one Handler bound to the
 * main looper, so listener methods run on the UI thread. A download ends in onComplete or onError.
 * Progress callbacks may come before that, but only when the caller asks for them and the server
 * sends a length.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and decodes a picture off the main thread, and reports progress, the bitmap or the error
 * on the main thread.
 */
public class PyzeImageDownloader {

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap bitmap, int id);
    }

    public static class ImageError extends Exception {
        public ImageError(String message) {
            super(message);
        }
    }

    private final OnImageLoaderListener listener;
    /**
     * Bound to the main looper, so every post runs its runnable on the UI thread, whichever thread
     * calls post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PyzeImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * @param displayProgress whether onProgressChange is called while the picture arrives
     * @param id handed back with the bitmap
     */
    public void download(final String imageUrl, final boolean displayProgress, final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
                    // getContentLength returns -1 when the server sends no length; the check below
                    // then skips progress, because the division needs a positive length.
                    int length = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                        if (displayProgress && length > 0) {
                            // The long multiply keeps bytes*100 from overflowing int on bodies
                            // above about 21 MB. For example, 4096 of 16384 bytes gives 409600 /
                            // 16384 = 25 percent.
                            final int percent = (int) (bytes.size() * 100L / length);
                            // One runnable is queued for each chunk read, so a large body can
                            // queue many progress callbacks, each carrying its own final copy of
                            // percent.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressChange(percent);
                                }
                            });
                        }
                    }
                    in.close();
                    conn.disconnect();
                    // decodeByteArray returns null for bytes that are not a decodable image; the
                    // posted runnable turns that into an ImageError instead of calling onComplete.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap == null) {
                                listener.onError(new ImageError("Not a picture: " + imageUrl));
                            } else {
                                listener.onComplete(bitmap, id);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ImageError(e.toString()));
                        }
                    });
                }
            }
        }, "PyzeImageDownloader").start();
    }
}
