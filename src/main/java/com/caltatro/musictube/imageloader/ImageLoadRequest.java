/*
 * Pairs an ImageView with the URL to load and an optional cache name. The constructor tags the
 * view with the request, so a loader can later tell whether the view still belongs to it.
 * BitmapSetter is posted to the UI thread to apply the decoded bitmap unless the request was
 * cancelled, then notifies any thread waiting on it.
 */
package com.caltatro.musictube.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageLoadRequest {
    ImageView imageView;
    String url;
    String cacheName;
    /**
     * Set by ImageLoader when a newer request for the same view is queued.
     */
    boolean cancelled = false;
    public ImageLoadRequest(ImageView v, String url) {
        this.imageView = v;
        this.url = url;
        v.setTag(this);
    }
    public final void setCacheName(final String name) {
        cacheName = name;
    }
    final class BitmapSetter implements Runnable {
        ImageView imageView;
        Bitmap bitmap;

        public BitmapSetter(ImageView imv, Bitmap bitmap) {
            imageView = imv;
            this.bitmap = bitmap;
        }

        @Override
        public final void run() {
            synchronized (this) {
                try {
                    if (!cancelled) {
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Throwable e) {
                }
                // Runs even when setting the bitmap fails, so a waiter is always woken.
                this.notify();
            }
        }
    }
}
