/*
 * Relays a notification launch to JobList. It reads five extras from its starting intent and
 * copies four of them onto a new JobList intent, with fcm_notification always set to "Y" whatever
 * was received, then starts it.
 */
package com.rentera.stm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
    private static TextView notification_Y_N;
    private static TextView user_id_text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Intent intent = getIntent();

        String notification = intent.getStringExtra("fcm_notification");
        String user_id = intent.getStringExtra("user_id");
        String date = intent.getStringExtra("date");
        String cal_id = intent.getStringExtra("cal_id");
        String M_D_J_view = intent.getStringExtra("M_D_J_view");

        Intent intent_not = new Intent(NotificationActivity.this, JobList.class);
        // These flags clear any task JobList would join before starting it. JobList then begins at
        // the root of that task.
        intent_not.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Log.e("TAG", "this notification here");
        intent_not.putExtra("fcm_notification", "Y");
        intent_not.putExtra("user_id", user_id);
        intent_not.putExtra("date", date);
        intent_not.putExtra("cal_id", cal_id);
        intent_not.putExtra("M_D_J_view", M_D_J_view);
        startActivity(intent_not);
    }
}
