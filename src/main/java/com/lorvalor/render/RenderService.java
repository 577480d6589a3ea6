/*
 * Runs a renderer in a service that is both bound and started, and keeps a foreground progress
 * notification up while it records. A bound client reaches the instance through RenderBinder and
 * sets renderer, activityClass, smallIconRes and contentTitle, which are read when a start intent
 * with state 1 arrives. onStartCommand starts recording and posts the ongoing notification.
 * callback, a RenderBase.RenderListener, updates the progress bar, and on finish, error or destroy
 * it drops foreground state and stops the service. If paused is set at finish, a completion
 * notification hands the output location to activityClass.
 */
package com.lorvalor.render;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.analytics.DebugLog;
import app.muxer.RenderBase;

public class RenderService<T extends RenderBase> extends Service
{
    // Binder given to clients
    public final RenderBinder binder = new RenderBinder();

    /**
     * Returns the service object itself, so this binder serves only clients in the same process.
     */
    public class RenderBinder extends Binder
    {
        public RenderService<T> getService()
        {
            return RenderService.this;
        }
    }
    /**
     * These ids are used both when onCreate creates the channels and by the notification builders.
     * Changing them after onCreate makes the builders name channels that were never created.
     */
    public String progressChannelId = "channel1";
    public String completeChannelId = "channel2";
    public T renderer;
    /**
     * Read only in onFinished: when true, a completion notification is posted.
     */
    public boolean paused = false;
    public void setPaused(boolean paused)
    {
        DebugLog.logTrace("RenderService", "setPaused:"+paused);
        this.paused = paused;
    }
    public Class activityClass;
    public int smallIconRes;
    public String contentTitle;
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        DebugLog.logTrace("RenderService", "OnCreate");

        // Channels exist only from API 26. Low importance keeps progress updates silent, and high
        // importance lets the completion notice alert.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channelProgress = new NotificationChannel(progressChannelId, "Video Progress", NotificationManager.IMPORTANCE_LOW);
            channelProgress.enableVibration(false);
            channelProgress.setDescription("This notification shown when video in progress");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channelProgress);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channelComplete = new NotificationChannel(completeChannelId, "Video Complete", NotificationManager.IMPORTANCE_HIGH);
            channelComplete.enableVibration(true);
            channelComplete.setDescription("This notification shown when video progress is complete.");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channelComplete);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        renderer = null;
        DebugLog.logTrace("RenderService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only state 1 does anything; a missing extra reads as 0, and the call just returns.
        int state = intent.getIntExtra("state", 0);
        Log.d("RenderService", "onStartCommand: " + startId + " flags:" + flags + " state :" + state);

        if (state == 1)
        {
            try
            {
                renderer.startRecording();
            } catch (Exception e)
            {
                e.printStackTrace();
                // Posted like the render's own errors, so onError comes after the notification
                // below is shown and takes it down again.
                if (renderer != null)
                {
                    renderer.stopRecording();
                    renderer.renderHandler.obtainMessage(5, 0, 0, e).sendToTarget();
                } else
                {
                    // renderer is null here, so the failure goes straight to callback on the main
                    // thread.
                    new Handler(getMainLooper()).post(() -> callback.onError(null, 0, e));
                }
            }

            // A non-null progressBuilder means the foreground notification is already up, so a
            // repeated start intent does not post it again.
            if (progressBuilder == null)
            {
                DebugLog.logTrace("RenderService", "showProgressNotf");
                Intent notificationIntent = new Intent(this, activityClass);
                notificationIntent.putExtra("inprogress", true);
                // Request code 10 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras. FLAG_IMMUTABLE is required for PendingIntents from API 31.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, progressChannelId);
                builder.setOngoing(true);
                builder.setSmallIcon(smallIconRes);
                builder.setContentIntent(pendingIntent);
                builder.setContentTitle(contentTitle);
                builder.setProgress(100, 0, false);
                builder.setContentText("Video is in progress...");
                builder.setCategory(Notification.CATEGORY_PROGRESS);
                builder.setPriority(Notification.PRIORITY_LOW);

                progressBuilder = builder;
                // Id 100 is the progress notification: onProgress reposts under it to update the
                // bar, and stopForeground(true) removes it.
                startForeground(100, builder.build());
            }
        }
        return START_NOT_STICKY;
    }


    public NotificationCompat.Builder progressBuilder;
    public int lastProgress;

    public RenderBase.RenderListener callback = new RenderBase.RenderListener()
    {
        @Override
        public void onStart()
        {

        }

        @Override
        public void onProgress(float prog)
        {
            // Truncates prog times 100 to whole percent and reposts only on change. For example,
            // 0.237 and 0.239 both give 23 so the second is skipped, while 0.241 reposts at 24.
            int progress = (int) (prog * 100);
            if (progressBuilder != null && lastProgress != progress)
            {
                lastProgress = progress;
                progressBuilder.setProgress(100, progress, false);
                startForeground(100, progressBuilder.build());
            }
        }

        @Override
        public void onFinished(RenderBase renderer)
        {
            DebugLog.logTrace("RenderService", "renderMan complete");

            // Clears the progress notification before any completion notice is posted under its
            // own id.
            stopForeground(true);
            stopSelf();

            // showCompleteNotif reads the service's renderer field, not this parameter, so that
            // field must still be set here.
            if (paused)
            {
                showCompleteNotif();
            }
        }

        @Override
        public void onError(RenderBase renderer, int errCode, Exception e)
        {
            DebugLog.logTrace("RenderService", "renderMan error");
            RenderService.this.renderer = null;

            stopForeground(true);
            stopSelf();
        }

        @Override
        public void onMessage(int errCode, String e)
        {

        }

        @Override
        public void onStopped()
        {
            DebugLog.logTrace("RenderService", "renderMan release");
            stopForeground(true);
        }

        @Override
        public void onDestroy()
        {
            DebugLog.logTrace("RenderService", "renderMan Destroy");

            renderer = null;

            stopForeground(true);
            stopSelf();
        }
    };

    /**
     * Builds an auto-cancelling notification on the completion channel; tapping it opens
     * activityClass with the complete flag and the output location.
     */
    private void showCompleteNotif()
    {
        Log.d("RenderService", "showCompleteNotif: "+getPackageName());
        Intent notificationIntent = new Intent(this, activityClass);

        String outpath;
        // From API 29 the output is passed as its content URI string, and before that as its file
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            outpath = renderer.outputUri.toString();
        } else
            {
            outpath = renderer.outputFileName;
        }

        DebugLog.logTrace("RenderService", "showCompleteNotif outpath: "+outpath);

        notificationIntent.putExtra("complete", true);
        notificationIntent.putExtra("output", outpath);
        // Request code 20 keeps this PendingIntent apart from the progress one, and
        // FLAG_CANCEL_CURRENT replaces any earlier one so the new output extra is used.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 20, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, completeChannelId);
        builder.setSmallIcon(smallIconRes);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(contentTitle);

        builder.setContentText("Video is Ready!");
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        Notification notification = builder.build();
        // Id 200 differs from the foreground id 100, so this notice remains after the service
        // leaves the foreground.
        compat.notify(200, notification);
    }
}
