package com.rentera.stm;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * The application class. It starts the idle-refresh thread Waiter and creates the notification
 * channel MyFirebaseMessagingService posts to.
 */
public class ControlApplication extends Application {

    private static final String TAG = ControlApplication.class.getName();

    /**
     * Idle time before Waiter refreshes the job list: 30 minutes (1,800,000 milliseconds), the
     * same as Waiter's check interval.
     */
    private static final long IDLE_PERIOD = 1800000;

    Waiter waiter;

    @Override
    public void onCreate() {
        super.onCreate();
        waiter = new Waiter(IDLE_PERIOD);
        waiter.start();

        // Android 8 and later show a notification only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.rentera.stm.CH1", "STM Notification", NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public void touch() {
        waiter.touch();
    }

}
