/*
 * Queues image requests and serves them with a pool of HttpRequestThread workers. enqueue starts a
 * dispatcher thread on demand and flags older queued requests for the same view. The dispatcher
 * loop hands the newest request to a new worker while the pool is under its cap. onEvent decodes
 * each response, caches the bytes if a name was given, and posts a BitmapSetter to the UI thread.
 * It then reuses the same worker for the next request. The dispatcher exits after about 5 seconds
 * idle, and stop ends the loop and drops both lists.
 */
package com.caltatro.musictube.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.codec.DownloadListener;
import app.codec.FileUtil;
import app.codec.HttpRequestThread;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;

import java.util.Vector;

final public class ImageLoader implements DownloadListener ,Runnable{
    final int idleState = 0;
    final int busyState = 1;

    Vector<ImageLoadRequest> pendingQueue = new Vector<ImageLoadRequest>(30);
    Vector<HttpRequestThread> workers = new Vector<HttpRequestThread>(10);
    /**
     * The constructor raises this cap to 7 concurrent workers.
     */
    int maxWorkers = 1;
    int activeLoads;
    /**
     * Indicates the thread running the queue is started or not.
     */
    boolean threadStarted;
    /**
     * Never reset, so after stop the loop ends and later enqueues do not restart it, since
     * threadStarted also stays set.
     */
    boolean stopRequested = false;
    public ImageLoader() {
        maxWorkers = 7;

    }
    @Override
    public final void run() {
        // Counts consecutive empty 100 ms polls; after 51 of them, about 5 seconds idle, the
        // thread clears threadStarted and exits, so the next enqueue starts a new one.
        int waitCount = 0;
        while (!stopRequested) {
            try {
                if (pendingQueue.size() > 0) {
                    dispatch(null);
                    Thread.sleep(5);
                    waitCount = 0;
                } else {
                    waitCount++;
                    Thread.sleep(100);
                }
                if (waitCount > 50) {
                    this.threadStarted = false;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.e("URLImageLoader", "exit queue thread!");
    }
    public final void enqueue(ImageLoadRequest v) {
        if (!this.threadStarted) {
            threadStarted = true;
            new Thread(this).start();
        }
        synchronized (this.pendingQueue) {
            // Older requests for the same view are only flagged, not removed. They are still
            // fetched, but their BitmapSetter will not touch the view.
            for (int i = 0; i < pendingQueue.size(); i++) {
                ImageLoadRequest item = pendingQueue.elementAt(i);
                if (item.imageView == v.imageView) {
                    item.cancelled = true;
                }
            }
            pendingQueue.add(v);
        }
    }
    /**
     * The queue loop calls this with null: it adds a worker while fewer than maxWorkers exist,
     * otherwise it waits 100 ms and returns. onEvent calls it with a finished worker, which is
     * then reused. The newest request is taken first, and a worker that finds the queue empty is
     * dropped from the pool.
     */
    private void dispatch(HttpRequestThread worker) {
        if (worker == null) {
            if (workers.size() < maxWorkers) {
                synchronized (workers) {
                    worker = new HttpRequestThread(this);
                    workers.add(worker);
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (Throwable e) {
                }
            }
        }
        if (worker != null) {
            synchronized (pendingQueue) {
                if (pendingQueue.size() > 0) {
                    activeLoads = busyState;
                    ImageLoadRequest e = pendingQueue
                            .lastElement();
                    pendingQueue
                            .removeElementAt(pendingQueue.size() - 1);
                    worker.cancel();
                    // The request rides on the worker, so onEvent can get it back with getResult.
                    worker.setResult(e);
                    worker.startRequest(e.url, false);
                } else {
                    HttpRequestThread.warmUp();
                    synchronized (worker) {
                        workers.remove(worker);
                    }
                }
            }
        }
    }
    @Override
    public final void onEvent(Object thread, int event, int code,
                              Object obj) {
        // Event 3 delivers the bytes; event 9 frees the worker the same way without decoding.
        HttpRequestThread thr = (HttpRequestThread) thread;
        ImageLoadRequest req = (ImageLoadRequest) thr.getResult();
        // 3: response bytes received, code is their length
        if (event == 3) {
            thr.setResult(null);
            try {
                byte[] arrBytes = (byte[])obj;
                    // Skips the result when the view has since been given a newer request, whose
                    // constructor re-tagged it.
                    if (req.imageView.getTag() == req) {
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory
                                .decodeByteArray(arrBytes, 0, code, o);
                        if (bitmap != null) {
                            if (req.cacheName != null) {
                                FileUtil.writeFile(arrBytes, code, AppConfig.cacheDir, req.cacheName);
                                AppContext.getInstance().addCachedImage(req.cacheName);
                            }
                            ImageLoadRequest.BitmapSetter bs = req.new BitmapSetter(
                                    req.imageView, bitmap);
                            synchronized (bs) {
                                MainActivity.getInstance().runOnUiThread(bs);
                            }
                        }
                    }

            } catch (Throwable ex) {

            }
            // Decode or UI failures are swallowed above, so the worker is still released here.
            this.activeLoads = idleState;
            thr.cancel();

            // Reusing the worker chains it to the next queued request without waiting for the
            // dispatcher loop.
            dispatch(thr);

        }
        if (event == 9) {
            thr.setResult(null);
            this.activeLoads = idleState;
            thr.cancel();

            dispatch(thr);
        }
    }
    public final void stop() {
        try {
            // Stops the loop, detaches and cancels each worker, then empties both lists.
            stopRequested = true;
            for (int i = 0; i < workers.size(); i++) {
                HttpRequestThread thr = workers.elementAt(i);
                thr.setResult(null);
                thr.cancel();
            }
            workers.removeAllElements();
            synchronized (pendingQueue) {
                pendingQueue.removeAllElements();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }



}
