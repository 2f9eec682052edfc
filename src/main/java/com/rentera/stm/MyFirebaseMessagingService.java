package com.rentera.stm;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

/**
 * Receives FCM messages and stores refreshed tokens. On each message it refreshes the job list and
 * posts a notification that opens JobList.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static Context context_view;

    /**
     * The prefs file "_" and key "fb" must match what onNewToken writes.
     */
    public static String getStoredToken(Context context) {
        //return "empty" if no token has been generated yet
        SharedPreferences prefs = context.getSharedPreferences("_", MODE_PRIVATE);
        return prefs.getString("fb", "empty");
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("newToken", "token refreshed");
        // apply() saves in the background, but getStoredToken sees the new value at once through
        // the same prefs object.
        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", token).apply();
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "onMessageReceived");
        String messageTitle = "STM Notification";
        String messageBody = "Schedule Change";
        // These defaults hold only when the data payload is empty. When a payload exists, any
        // missing key becomes null.
        String user_id = "0";
        String date = "0";
        String cal_id  = "0";
        String M_D_J_view  = "0";



        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            user_id = remoteMessage.getData().get("user_id");
            date = remoteMessage.getData().get("date");
            cal_id = remoteMessage.getData().get("cal_id");
            M_D_J_view = remoteMessage.getData().get("M_D_J_view");
            messageBody = remoteMessage.getData().get("body");
            messageTitle = remoteMessage.getData().get("title");

        }

        // The job data is refreshed on the main thread, as refreshData changes the list's views.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(JobList::refreshData);

        sendNotification(messageBody, messageTitle, user_id, date, cal_id, M_D_J_view, "com.rentera.stm_TARGET_NOTIFICATION");

    }


/**
 * Builds a JobList intent carrying the message fields, with its declared parent stack, and posts
 * it as an auto-cancelling notification.
 */
private void sendNotification(String messageBody, String messageTitle, String user_id, String date, String cal_id, String M_D_J_view, String click_action) {
    Log.e(TAG, "messageBody::::" + messageBody);
    Intent intent_not = new Intent(MyFirebaseMessagingService.this, JobList.class);
    intent_not.putExtra("fcm_notification", "Y");
    intent_not.putExtra("user_id", user_id);
    intent_not.putExtra("date", date);
    intent_not.putExtra("cal_id", cal_id);
    intent_not.putExtra("M_D_J_view", M_D_J_view);


    TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyFirebaseMessagingService.this);
    stackBuilder.addNextIntentWithParentStack(intent_not);
    // The request code follows the calendar id, as the notification id below does, so each shown
    // notification keeps its own PendingIntent. A newer message for the same id updates its extras.
    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Objects.hashCode(cal_id),PendingIntent.FLAG_UPDATE_CURRENT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


    // On Android 8 and later, the notification appears only if a channel with this id has been
    // created.
    String channel_name = "com.rentera.stm.CH1";


    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_name);
            notificationBuilder.setContentIntent(resultPendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri);


    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

    // notification id follows the calendar id, falling back to 5
    int notifiId = 5;
    try{
        // The same cal_id reuses the same id, so a newer message replaces the shown one. Every
        // non-numeric or missing cal_id shares id 5.
        notifiId = Integer.parseInt(cal_id);
    }catch(NumberFormatException e){
        notifiId = 5;
    }

    notificationManager.notify (notifiId , notificationBuilder.build());

}



}
