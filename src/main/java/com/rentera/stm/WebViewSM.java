/*
 * Hosts a WebView that shows the server's mobile pages, picking the first page from the
 * "from_login_page" intent extra: password recovery, account creation, signature collection for a
 * job, or the default start page posted with the locally stored user ids. Each loader checks
 * connectivity first and, when offline, hides the WebView and shows a tappable reload view
 * instead. The inner client intercepts navigations to hand mail, SMS, invoice and PDF links to
 * other apps or to jump back to login. A PDF link arriving after signature collection updates
 * JobList's static maps and notifies DetailsActivity before this activity finishes.
 */
package com.rentera.stm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import library.DatabaseHandler;

public class WebViewSM extends AppCompatActivity{
	private WebView stmWebView;
	private TextView reload_v;
	public ProgressBar progressBar;
    /**
     * Static, so these user values are shared by every instance of the activity and are
     * overwritten from the local database in each onCreate.
     */
    private static String user_uid;
    private static String sup_id;
    private static String sup_comp_id;
    /**
     * Set only on the "take_cust_sign" path; while it is null, addPDFlocalDB does nothing.
     */
    private String cal_id;
    private String cust_id;
    private static String user_name;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_sm);

        stmWebView = findViewById(R.id.webview);

        WebSettings settings = stmWebView.getSettings();
        // Pages loaded here can run scripts and use DOM storage; without these two settings they
        // run with both turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        reload_v = findViewById(R.id.reload_view);
        progressBar = findViewById(R.id.progressBar);

        // The client must be in place before any load so that every link tapped afterwards goes
        // through SMWebViewClient.
        stmWebView.setWebViewClient(new SMWebViewClient());

        reload_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying always loads the default start page, even if the screen was opened for
                // password recovery or signature collection.
                startWebView();
            }
        });

        TextView back_to_app = findViewById(R.id.back_to_app);
        back_to_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // get user data from local database
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        // Reads keys "uid", "sup_id", "sup_comp_id" and "name"; a missing key yields null, which
        // later becomes the text "null" in the posted form data.
        HashMap<String, String> user = db.getUserDetails();
        user_uid = user.get("uid");
        sup_id = user.get("sup_id");
        sup_comp_id = user.get("sup_comp_id");
        user_name = user.get("name");

        // check which page the login screen asked for
        Intent intent = getIntent();
        if(intent.getStringExtra("from_login_page") != null){
            String from_login_page = intent.getStringExtra("from_login_page");
            // if from "Forgot your password" or "Create new account"
            if(from_login_page.equals("forgot_password")){
                forgot_password();
            }else if(from_login_page.equals("create_new_account")){
                create_new_account();
            }else if(from_login_page.equals("take_cust_sign")){
                cal_id = intent.getStringExtra("cal_id");
                cust_id = intent.getStringExtra("cust_id");
                startPDFcreate(cal_id, cust_id);
                // Removing the extras from the activity's own intent means a later onCreate with
                // this same intent, such as after recreation, takes the default start-page path
                // instead of repeating the signature page.
                intent.removeExtra("cal_id");
                intent.removeExtra("cust_id");
            }else{
                startWebView();
            }
            intent.removeExtra("from_login_page");
        }else{
            startWebView();
        }

    }

    private class SMWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A page asking for login is answered by re-posting the start page with the stored uid
            // and sid rather than following the link.
            if(url.contains("login:need_stm_login")){
                startWebView();
            } else if(url.contains("fpdf/mDownloadPDFInvoice.php")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }else if(url.startsWith("mailto:")){
                MailTo mailTo = MailTo.parse(url);

                Intent i = newEmailIntent(WebViewSM.this, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody());
                startActivity(i);
                // The current page is reloaded after the mail app is launched.
                view.reload();
                return true;
            }else if(url.contains("return_to_login")){
                // Opens the login screen while this activity stays on the back stack; the web
                // navigation itself is cancelled.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // needed to start an activity from the application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }else if(url.contains("callback_mobile_redirect.php")){
                // The redirect target is replaced by a fixed invoice-jobs page.
                view.loadUrl("https://www.service.example/mobile/webView/intuit/mIntuitInvoiceJobs.php");
            }else if(url.contains("sms:")){
                handleSMSLink(url);
                return true;
            }else {
                // A PDF link is first recorded in the shared job data, then opened in an external
                // viewer, and this activity is closed.
                if (url.contains(".pdf")) { // should take care of pdf downloads
                    addPDFlocalDB(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    finish();
                } else {
                    view.loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Requires cal_id to be a numeric string; a non-numeric value makes parseInt throw. The URL
     * must also contain ".example/", or the [1] index below fails. For a URL whose text after
     * ".example/" is "docs/x.pdf?pdf_com=Signed", pdf_comment becomes "Signed" and imgUrl becomes
     * "docs/x.pdf?".
     */
    protected void addPDFlocalDB(String url_received){
        if(cal_id != null && Integer.parseInt(cal_id) > 0){
            String[] split_pdf = url_received.split("pdf_com=", 2);
            String pdf_name = split_pdf[0];
            String pdf_comment = split_pdf.length > 1 ? split_pdf[1] : "";
            String[] split_pdf_name = pdf_name.split(".example/");
            String imgUrl = split_pdf_name[1];
            String img_comment = pdf_comment;
            // need to first check JobList.dates_map and if this cal_id exists, add a new image to the image_list
            // prepare the dates_map to received the new row
            LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_outer_hash_map = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>();

            for(Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> outerEntry: JobList.dates_map.entrySet()) {
                String dateKey = outerEntry.getKey();
                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> dateMap = outerEntry.getValue();

                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_dateMap = new LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>();

                for(Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> innerEntry: dateMap.entrySet()){
                    String nameKey = innerEntry.getKey();
                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> nameMap = innerEntry.getValue();

                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_nameMap = new LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>();

                    for(Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> nameEntry: nameMap.entrySet()){
                        HashMap<Integer, HashMap<String, String>> branch_jobs_map = nameEntry.getValue();
                        HashMap<Integer, HashMap<String, String>> new_job_map = new HashMap<Integer, HashMap<String, String>>();
                        Integer cal_id_key = nameEntry.getKey();
                        String cal_id_string = cal_id_key.toString();
                        // Compares the key's decimal text, so a cal_id of "0042" would not match
                        // key 42.
                        if(cal_id.equals(cal_id_string)){
                            // we found it!
                            // check if there is a key equal to zero
                            for(Map.Entry<Integer, HashMap<String, String>> jobEntry: branch_jobs_map.entrySet()){
                                Integer order_key = jobEntry.getKey();
                                // Only the order-0 row of the matching cal_id is marked with
                                // "image"="Y", and it is marked on a copy, so the original row
                                // object is left unchanged.
                                if(order_key.equals(0)){
                                    // see if we already have this imgUrl.
                                    String img_exists = "N";
                                    // The duplicate check scans every image entry, whatever its
                                    // cal_id, and matches on image_location alone.
                                    for(Map.Entry<Integer, HashMap<String, String>> imgEntry: JobList.images_map.entrySet()){
                                        HashMap<String,String> image_row = imgEntry.getValue();
                                        String image_location = image_row.get("image_location");
                                        if(image_location.equals(imgUrl)){
                                            img_exists = "Y";
                                        }
                                    }
                                    HashMap<String, String> job_row = new HashMap<String, String>();
                                    job_row.putAll(jobEntry.getValue());
                                    job_row.put("image", "Y");
                                    new_job_map.put(order_key, job_row);
                                    if(img_exists.equals("N")){
                                        Map<String,String> image_map = new HashMap<String,String>();
                                        image_map.put("cal_id", cal_id);
                                        image_map.put("image_location", imgUrl);
                                        image_map.put("img_comment", img_comment);
                                        image_map.put("user_name", user_name);
                                        // add the image_map into image_list
                                        Integer image_order = JobList.images_map.size() + 1;
                                        JobList.images_map.put(image_order, (HashMap) image_map);
                                    }
                                }else{
                                    new_job_map.put(order_key, jobEntry.getValue());
                                }
                            }
                            new_nameMap.put(cal_id_key, new_job_map);
                        }else{
                            //just add with no changes
                            new_nameMap.put(cal_id_key, branch_jobs_map);
                        }
                    }
                    new_dateMap.put(nameKey,new_nameMap);
                }
                new_outer_hash_map.put(dateKey, new_dateMap);
            }

            // Clearing and refilling keeps the same map object, so other code holding a reference
            // to dates_map sees the new content.
            JobList.dates_map.clear();
            JobList.dates_map.putAll(new_outer_hash_map);

            // Redraws the job list using the date and name filter that is currently shown.
            JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);
            new_outer_hash_map.clear();

            // DetailsActivity gets the same path and comment that were stored in images_map.
            DetailsActivity.reload_after_image(imgUrl, img_comment);
        }
    }

    /**
     * Builds an ACTION_SEND intent with type "message/rfc822", which leaves the choice of handling
     * app to the system; the recipient is wrapped in a one-element array as EXTRA_EMAIL expects.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back first walks the WebView's own history, and leaves the activity only when there is
        // nothing to go back to.
        if((keyCode == KeyEvent.KEYCODE_BACK) && stmWebView.canGoBack()){
            stmWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_view_sm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the selected item
        int id = item.getItemId();

        switch(id){
            // This menu id is the same one used for the TextView wired to finish in onCreate, so
            // both close the screen.
            case R.id.back_to_app:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void backToApp(){
    }

    private void forgot_password(){
        String url;
        // Takes the same offline/online branch as startWebView, but loads the page with a plain
        // GET and sends no user ids.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        if (connected == null || !connected.isConnected()) {
            //no connection
            stmWebView.setVisibility(View.INVISIBLE);
            reload_v.setVisibility(View.VISIBLE);
        } else {
            //we have connection
            stmWebView.setVisibility(View.VISIBLE);
            reload_v.setVisibility(View.INVISIBLE);
            url = "https://www.service.example/mobile/webView/mForgotPass.php";
            stmWebView.loadUrl(url);
        }
    }

    private void create_new_account(){
        String url;

        // Same connectivity handling as forgot_password; only the page differs.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        if (connected == null || !connected.isConnected()) {
            //no connection
            stmWebView.setVisibility(View.INVISIBLE);
            reload_v.setVisibility(View.VISIBLE);
        } else {
            //we have connection
            stmWebView.setVisibility(View.VISIBLE);
            reload_v.setVisibility(View.INVISIBLE);
            url = "https://www.service.example/mobile/webView/mCreateComp.php";
            stmWebView.loadUrl(url);
        }
    }

    /**
     * Called from onCreate, from the reload view and from the client when the server asks for
     * login.
     */
    public void startWebView(){
        String url;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        if (connected == null || !connected.isConnected()) {
            //no connection
            stmWebView.setVisibility(View.INVISIBLE);
            reload_v.setVisibility(View.VISIBLE);
        } else {
            //we have connection
            stmWebView.setVisibility(View.VISIBLE);
            reload_v.setVisibility(View.INVISIBLE);
            url = "https://www.service.example/mobile/webView/mInitial.php";
            // The values are joined without URL encoding, e.g. uid "7" and sid "3" give
            // "uid=7&sid=3"; getBytes uses the platform default charset.
            String postData = "uid=" + user_uid + "&sid=" + sup_id;
            stmWebView.postUrl(url, postData.getBytes());
        }
    }

    /**
     * The parameters shadow the fields of the same names; the posted form adds cal_id, sup_comp_id
     * and cust_id to the ids sent by startWebView.
     */
    public void startPDFcreate(String cal_id, String cust_id){
        String url;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        if (connected == null || !connected.isConnected()) {
            //no connection
            stmWebView.setVisibility(View.INVISIBLE);
            reload_v.setVisibility(View.VISIBLE);
        } else {
            //we have connection
            stmWebView.setVisibility(View.VISIBLE);
            reload_v.setVisibility(View.INVISIBLE);
            url = "https://www.service.example/mobile/webView/mCollectSignature.php";
            String postData = "uid=" + user_uid + "&sid=" + sup_id + "&cal_id=" + cal_id + "&sup_comp_id=" + sup_comp_id + "&cust_id=" + cust_id;
            stmWebView.postUrl(url, postData.getBytes());
        }
    }
    protected void handleSMSLink(String url){
        // the sms link carries the number after "phone=" and an url-encoded text after "&body="
        Intent intent = new Intent(Intent.ACTION_SENDTO); //makes sure only text-capable apps are launched
        // For "sms:?phone=5551234&body=Hi%20there" the number is "5551234"; if "phone=" is absent
        // the number is empty.
        String[] phone_array = url.split("phone=");
        String phone_string = phone_array.length > 1 ? phone_array[1] : "";
        String[] phone_array2 = phone_string.split("&body=");
        String sms_phone_number = phone_array2[0];
        if(!TextUtils.isEmpty(sms_phone_number)){
            intent.setData(Uri.parse("smsto:" + sms_phone_number));
        }else{
            // With no number, the messaging app opens without a preset recipient.
            intent.setData(Uri.parse("smsto:"));
        }
        if(url.contains("body=")){
            // Takes the text after the first "body=" up to any second "body=", then decodes it;
            // "Hi%20there" becomes "Hi there". A decoding failure keeps the raw text.
            String[] body_array = url.split("body=");
            String sms_body = body_array[1];
            // lets decode the content
            try{
                sms_body = URLDecoder.decode(sms_body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(sms_body)){
                intent.putExtra("sms_body", sms_body);
            }
        }

        // The intent starts only when some app can handle it; otherwise the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }
    }
}
