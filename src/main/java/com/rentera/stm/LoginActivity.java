/*
 * Runs the sign-in screen: it checks network access, sends the entered email and password through
 * UserFunctions, and handles the JSON reply in WhenLoginInfoReceived. Views and the activity
 * context sit in static fields so the static check_conn and the reply handler can reach them,
 * which means onCreate must run before either is used. A successful reply stores the user in the
 * local database, sends the stored messaging token when one exists, marks the user logged in
 * through Waiter and moves to JobList; a failed reply shows an error and restores the login
 * button. Two text links open WebViewSM for password recovery or account creation.
 */
package com.rentera.stm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import library.DatabaseHandler;
import library.JSONParser;
import library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private static String KEY_UID = "uid";
    private static String KEY_NAME = "name";
    private static String KEY_EMAIL = "email";
    private static String KEY_CREATED_AT = "created_at";
    private static String KEY_SUCCESS = "success";
    private static String ERROR_MSG = "error_msg";
    private static String SUP_COMP_ID = "sup_comp_id";
    private static String SUP_ID = "sup_id";
    private static String MANAGER = "manager";
    /**
     * Set in onCreate; used as the Context for system services and the database and, cast to
     * Activity, to finish the screen after login, so all statics here belong to the latest created
     * instance.
     */
    private static Context context_view;
    private static ProgressBar progress;
    private static TextView loginErrorMsg;
    private static TextView conErrorMsg;
    private static Button btnLogin;
    EditText inputEmail;
    EditText inputPassword;
    String errorText = "";
    /**
     * Set to 1 while a login request is pending and back to 0 when a reply is handled; public so
     * other classes can read it.
     */
    public static Integer sending_from_login = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context_view = this;
        setContentView(R.layout.login);

        inputEmail = findViewById(R.id.loginEmail); // Email field
        inputPassword = findViewById(R.id.loginPassword); // Password field
        btnLogin = findViewById(R.id.btnLogin);
        loginErrorMsg = findViewById(R.id.login_error);
        conErrorMsg = findViewById(R.id.con_error);
        progress = findViewById(R.id.login_progress_bar);
        // The progress bar stays hidden until a login is sent; it and the login button swap
        // visibility during a request.
        progress.setVisibility(View.INVISIBLE);

        TextView forgot_password = findViewById(R.id.forgot_password);
        forgot_password.setClickable(true);
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TAG", "afer click");
                if (check_conn() == 1) {
                    Log.e("TAG", "afer click222" );

                    Intent intent = new Intent(getApplicationContext(), WebViewSM.class);
                    // The intent is started from the application context rather than the activity,
                    // which requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra tells WebViewSM which page was requested; the signup link below
                    // passes create_new_account instead.
                    intent.putExtra("from_login_page", "forgot_password");
                    getApplicationContext().startActivity(intent);
                } else {
                    conErrorMsg.setText("Your device doesn't have network connection!");
                    Toast.makeText(LoginActivity.this, "Your device doesn't have network connection", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        TextView signup_new_account = findViewById(R.id.signup_new_acc);
        signup_new_account.setClickable(true);
        signup_new_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_conn() == 1) {

                    Intent intent = new Intent(getApplicationContext(), WebViewSM.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("from_login_page", "create_new_account");
                    getApplicationContext().startActivity(intent);
                } else {
                    conErrorMsg.setText("Your device doesn't have network connection!");
                    Toast.makeText(LoginActivity.this, "Your device doesn't have network connection",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (check_conn() == 1) {
                    String email = inputEmail.getText().toString();
                    String password = inputPassword.getText().toString();
                    // Both fields must be non-empty; otherwise only a toast appears and no request
                    // is sent.
                    if (!email.isEmpty() && !password.isEmpty()) {
                        // Flag, spinner and hidden button are set before the request, so the
                        // button cannot be tapped again while this login is pending.
                        sending_from_login = 1;
                        progress.setVisibility(View.VISIBLE);
                        btnLogin.setVisibility(View.INVISIBLE);
                        UserFunctions userFunction = new UserFunctions();
                        userFunction.loginUser(email, password);

                    } else {
                        Toast.makeText(LoginActivity.this, "Email or password fields are empty!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    conErrorMsg.setText("Your device doesn't have network connection!");
                    Toast.makeText(LoginActivity.this, "Your device doesn't have network connection",
                            Toast.LENGTH_LONG).show();
                }
            }

        });
        Toolbar toolbar_main_self = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar_main_self);
        // The icon is set only when setSupportActionBar produced an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_launcher);
        }
    }

    /**
     * Returns 1 when an active network exists and reports connected, 0 when there is none or it is
     * not connected; it reads context_view, so it only works after onCreate.
     */
    private static int check_conn() {
        // gets the current network connection
        boolean isconnected;

        ConnectivityManager cmgr =
                (ConnectivityManager) context_view.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ntwinfo = cmgr.getActiveNetworkInfo();
        if (ntwinfo != null && ntwinfo.isConnected()) {
            isconnected = true;
        } else {
            isconnected = false;
        }
        return isconnected ? 1 : 0;
    }

    /**
     * The success field is read as a string and parsed as an integer; only the value 1 takes the
     * success path.
     */
    public void WhenLoginInfoReceived(JSONObject json_login) {
        sending_from_login = 0;
        try {
            String res = json_login.getString(KEY_SUCCESS);

            if(res != null){
                    if(Integer.parseInt(res) == 1){
                        loginErrorMsg.setText("");
                        DatabaseHandler db = new DatabaseHandler(context_view);
                        JSONObject json_user = json_login.getJSONObject("user");

                        String token = MyFirebaseMessagingService.getStoredToken(context_view);

                        List<Pair<String, String>> params = new ArrayList<>();

                        json_login.getString(KEY_UID);
                        String email = json_user.getString(KEY_EMAIL);

                        // The token update is sent only when a token is stored; without one the
                        // login still continues.
                        if (token != null) {
                            params.add(new Pair<>("email", email));
                            params.add(new Pair<>("token", token));
                            params.add(new Pair<>("mobile_device", "G"));

                            new JSONParser().getJSONFromUrl("https://www.app-backend.example/fcm/update_registration_token.php", params);
                        }

                        // Name, email and creation time come from the nested user object, while
                        // uid, sup_comp_id, sup_id and manager come from the top-level reply.
                        db.addUser(json_user.getString(KEY_NAME), json_user.getString(KEY_EMAIL)
                                , json_login.getString(KEY_UID), json_login.getString(SUP_COMP_ID), json_login.getString(SUP_ID),
                                json_login.getString(MANAGER),
                                json_user.getString(KEY_CREATED_AT));
                        // Launch Dashboard Screen
                        Waiter.setLoggedIn(true);
                        // The dashboard starts before this screen finishes, so back navigation
                        // from JobList does not return to login.
                        Intent dashboard = new Intent(context_view, JobList.class);
                        context_view.startActivity(dashboard);
                        // Close Login Screen
                        ((Activity)context_view).finish();
                    } else{
                        // Error in login
                        loginErrorMsg.setText("Problem with logging in");
                        String error_msg = json_login.getString(ERROR_MSG);
                        // The server message replaces the generic text only when longer than four
                        // characters: "Bad" keeps the generic message, "Wrong password" is shown.
                        if (error_msg.length() > 4){
                            loginErrorMsg.setText(error_msg);
                        }

                        progress.setVisibility(View.INVISIBLE);
                        btnLogin.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
            // A missing field restores the button and hides the progress bar but leaves the error
            // text unchanged.
            progress.setVisibility(View.INVISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }



}
