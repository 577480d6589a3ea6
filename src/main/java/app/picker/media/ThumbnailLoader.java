/*
 * Fetches MediaStore thumbnails on a fixed pool of worker threads and delivers them through a
 * Handler. Callers enqueue ThumbnailTasks into pendingTasks, a SparseArray keyed by task key and
 * guarded by lock, so a new task with the same key replaces a pending one. Each LoaderThread takes
 * the lowest key, marks it as its activeKey while it fetches, and posts a LoadResult to the shared
 * ResultHandler. The handler passes a result to the listener only when no worker is active on that
 * key, so a newer request for the same key wins. stop and cancelAll wake the workers and end their
 * loops.
 */
package app.picker.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import app.media.picker.thumbnails.ThumbnailRequest;

public class ThumbnailLoader {

    /**
     * key identifies the requester; while a task is pending, a later task with the same key
     * replaces it.
     */
    public static class ThumbnailTask {
        public int key;
        public long mediaId;
        public ImageView view;
        /** 0 loads a video thumbnail, any other value an image thumbnail. */
        public int kind;
    }
    public class LoadResult
    {
        public int key;
        public Bitmap bitmap;
        public ImageView view;
    }
    /**
     * The no-argument Handler binds to the looper of the thread that created it, so the listener
     * runs on that thread.
     */
    public class ResultHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            LoadResult result = (LoadResult) msg.obj;

            boolean taskStillRequested = false;

            // The worker scan runs only while running is true.
            if(running) {
                for (int i = 0; i < workers.length; i++) {
                    // E.g. holder 4's first result arrives while a worker is already fetching
                    // holder 4's next task: activeKey matches, this stale bitmap is dropped, and
                    // the newer one is delivered later.
                    if (workers[i].activeKey == result.key) {
                        taskStillRequested = true;
                        break;
                    }
                }
            }

            if(!taskStillRequested) {
                listener.onThumbnailLoaded(result.view, result.bitmap);
            }
        }
    }
    public class LoaderThread implements Runnable
    {
        public int index;
        public ResultHandler handler;
        /**
         * The thread starts here; the outer lock and pendingTasks already exist because field
         * initializers run before the loader's constructor body.
         */
        public LoaderThread(ResultHandler handler, int i)
        {
            this.index = i;
            this.handler = handler;
            Thread thread = new Thread(this, "ImageLoaderThread");
            thread.start();
        }

        /**
         * -1 means idle; volatile because ResultHandler reads it from another thread.
         */
        public volatile int activeKey = -1;
        /**
         * Set by stop from another thread; checked once per loop pass.
         */
        public volatile boolean stopped;

        @Override
        public void run() {

            while(!this.stopped)
            {
                ThumbnailTask task = null;

                // Taking the task, removing it and setting activeKey happen under one lock, so a
                // task is never both pending and active.
                synchronized (lock) {
                    if(pendingTasks.size() > 0) {
                        task = pendingTasks.valueAt(0);
                        pendingTasks.removeAt(0);
                        this.activeKey = task.key;
                    } else {
                        try {
                            // wait releases the lock until enqueue's notify or stop's notifyAll;
                            // the loop then checks stopped and the queue again, which also covers
                            // spurious wakeups.
                            lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is only logged; the loop goes on.
                            e.printStackTrace();
                        }
                    }
                }

                // The fetch runs outside the lock, so the other workers keep taking tasks
                // meanwhile.
                if(task != null) {
                    Bitmap thumBMap;

                    if(task.kind == 0)
                    {
                        thumBMap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                task.mediaId,
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                null);
                    }
                    else
                    {
                        thumBMap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                task.mediaId,
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                null);
                    }



                    // With no bitmap nothing is posted, so the listener is never called for this
                    // task.
                    if(thumBMap != null)
                    {
                        LoadResult result = new LoadResult();
                        result.key = task.key;
                        result.view = task.view;
                        result.bitmap = thumBMap;
                        // sendMessage queues the result to the handler's thread; the worker moves
                        // on without waiting.
                        handler.sendMessage(handler.obtainMessage(0, result));
                    }
                    else
                    {
                        Log.d("ThumbnailLoader", "run: BITMAP IS NULL");
                    }

                    this.activeKey = -1;
                }
            }
            Log.d("ThumbnailLoader", "run: Task has stopped:" + index);
        }
    }

    public ThumbnailListener listener;
    public LoaderThread[] workers;
    public Context context;

    /**
     * Read and changed only inside synchronized blocks on lock.
     */
    public volatile SparseArray<ThumbnailTask> pendingTasks = new SparseArray<>();

    /**
     * threadCount workers are created and started at once; a count of zero leaves tasks queued
     * with no one to take them.
     */
    public ThumbnailLoader(Context context, ThumbnailListener listener, int threadCount)
    {
        this.context = context;
        this.listener = listener;

        // The thread calling this constructor must have a Looper for the handler to be created.
        ResultHandler handler = new ResultHandler();

        workers = new LoaderThread[threadCount];
        for(int i = 0; i < threadCount; i++)
        {
            workers[i] = new LoaderThread(handler, i);
        }
    }

    public final Object lock = new Object();

    /**
     * A worker busy fetching finishes that task, posting its result, before it sees the flag; the
     * threads are not joined.
     */
    public void stop()
    {
        for(int i = 0; i < workers.length; i++)
        {
            workers[i].stopped = true;
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }
    public boolean  running = true;

    /**
     * Add a task to the queue of tasks.
     * */
    public void enqueue(ThumbnailTask task)
    {
        // put replaces any pending task with the same key; notify wakes one waiting worker.
        synchronized (lock) {
            pendingTasks.put(task.key, task);
            lock.notify();
        }
    }

    /**
     * Counts up from 0; each load call takes the next value as its key.
     */
    public int requestCount = 0;

    /**
     * Loads one request under a key of its own, so no request replaces another.
     */
    public void load(ThumbnailRequest request)
    {
        ThumbnailTask task = new ThumbnailTask();
        task.key = requestCount++;
        task.mediaId = request.id;
        task.view = request.imageView;
        task.kind = request.mediaType;
        enqueue(task);
    }

    /**
     * Drops every pending task and stops the workers.
     */
    public void cancelAll()
    {
        // Clearing under the workers' lock means each task was either already taken or is never
        // taken; taken tasks still finish and post results.
        synchronized (lock)
        {
            pendingTasks.clear();
        }
        stop();
    }

    /**
     * Called on the handler's thread with the view from the task and a non-null bitmap.
     */
    public interface ThumbnailListener
    {
        public void onThumbnailLoaded(ImageView imageView, Bitmap thumbnail);
    }
}
