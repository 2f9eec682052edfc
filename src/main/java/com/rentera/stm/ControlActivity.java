package com.rentera.stm;

import androidx.appcompat.app.AppCompatActivity;

public class ControlActivity extends AppCompatActivity {
    private static final String TAG = ControlActivity.class.getName();

    /**
     * Get my application class
     */
    public ControlApplication getApp() {
        return (ControlApplication)this.getApplication();
    }

    /**
     * Record any user interaction with the application
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs for every key, touch or trackball event in this activity, so touch() is called very
        // often.
        this.getApp().touch();
    }

}
