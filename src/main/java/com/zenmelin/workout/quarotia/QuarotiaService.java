package com.zenmelin.workout.quarotia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import app.ui2.ErrorLogger;
import app.screens2.IosTimerScreen;

/**
 * <p>
 *     Foreground service that runs as long as a workout is running.
 * </p>
 * <p>
 *     While the workout runs, it posts a tick to the UI {@link Handler} once per second.
 * </p>
 *
 * @see WorkoutTimer
 */
public class QuarotiaService
      extends Service {

    /**
     * Shared by all instances; resetRunning clears it so the tick loops end at their next 50 ms
     * check.
     */
    private static boolean running;
    private static Service instance;
    private final String channelId = "com.zenmelin.workout.quarotia";
    //..............................................................................................
    // Service Setup
    //..............................................................................................

    // Handler that receives messages from the thread
    private final class ServiceHandler
            extends Handler {

        private final Handler viewHandler;

        ServiceHandler(Looper looper) {
            super(looper);
            this.viewHandler = BaseScreen.handler;
        }

        @Override
        public void handleMessage(Message msg) {

            try {
                // This loop blocks the handler thread for the whole workout, so later start
                // messages wait until it ends.
                running = true;
                // Time of the last posted tick
                long previous = 0L;
                if (QuarotiaDatabase.newUi) {
                    IosTimerScreen is = IosTimerScreen.findInstance();
                    if (is != null) {
                        // Polling every 50 ms keeps the tick within about 50 ms of each second
                        // while ending quickly once either flag clears.
                        while (is.running && running) {
                            long time = System.currentTimeMillis();
                            if ((time - previous) >= 1000L) {
                                viewHandler.post(is);
                                previous = time;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) { }
                        }
                    }
                } else {
                    // This service will stop showing the clock
                    WorkoutTimer.TickTask ticker = WorkoutTimer.instance.ticker;
                    // The clock is hidden while this service ticks and shown again in onDestroy.
                    WorkoutTimer.showClock = false;
                    while (WorkoutTimer.running && running) {
                        long time = System.currentTimeMillis();
                        if ((time - previous) >= 1000L) {
                            // previous is updated only when a tick is posted, so ticks resume
                            // right away once enabled.
                            if (WorkoutTimer.tickEnabled && running) {
                                viewHandler.post(ticker);
                                previous = time;
                            }
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) { }
                    }
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // stopSelf with this start id stops only when it is the latest request.
            stopSelf(msg.arg1);
            stopForeground(true);
            // instance is cleared when the loop finishes, not in onDestroy.
            instance = null;
        }
    }

    /** Reset running flag */
    public static void resetRunning() {
        running = false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showForegroundNotification() {

        // The channel id is fixed, so recreating it each start reuses the same channel.
        NotificationChannel chan = new NotificationChannel(channelId, "My Background Service",
                NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, channelId);

        Intent notifyIntent = new Intent(this, QuarotiaActivity.class);
        notifyIntent.putExtra("yourpackage.notifyId", channelId);
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent with request
        // code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = notifyBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.workout)
                .setContentTitle("App is running in background")
                .setPriority(4)
                .setCategory("service")
                .addAction(R.drawable.workout, "Open App", pendingIntent)
                .build();

        // Issue notification to notification window for this very service
        startForeground(2, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        instance = this;
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments",
                        Process.THREAD_PRIORITY_DISPLAY);
        thread.start();

        // The looper must exist before onStartCommand sends to the handler.
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        running = false;
        looper.quit();
        WorkoutTimer.showClock = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // 26 is Android O, where a notification channel is required.
        if (sdkVersion >= 26) {
            showForegroundNotification();
        } else {
            // Notification Android SDK versions
            Intent notificationIntent = new Intent(this, QuarotiaActivity.class);
            notificationIntent.putExtra("yourpackage.notifyId", channelId);
            boolean lessThanMarsh = sdkVersion < Build.VERSION_CODES.M;
            // FLAG_IMMUTABLE is only added from Marshmallow on
            int flags2 = lessThanMarsh
                    ? PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 matches the O path, so both share one pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags2);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.workout)
                    .setContentTitle("App is running in background")
                    .setPriority(1)
                    .addAction(R.drawable.workout, "Open App", pendingIntent)
                    .build();

            // Show this notification to the notification window and run this service in foreground
            startForeground(1, notification);
        }

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

        // If we get killed, after returning from here, do NOT restart service
        return START_NOT_STICKY;
    }

    //----------------------------------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------------------------------

    /** Looper */
    private Looper looper;

    /** Handler */
    private ServiceHandler handler;
}
