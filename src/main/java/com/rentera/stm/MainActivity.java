/*
 * Routes launch to JobList when UserFunctions reports a logged-in user and to LoginActivity
 * otherwise, finishing itself in both cases so back navigation does not return here.
 */
package com.rentera.stm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import library.UserFunctions;

public class MainActivity extends Activity {

    UserFunctions userFunctions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        userFunctions = new UserFunctions();
        if(userFunctions.isUserLoggedIn(getApplicationContext())){
            startActivity(new Intent(this, JobList.class));
            finish();
        }else{
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

    }
}
