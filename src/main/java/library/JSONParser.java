package library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.rentera.stm.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the login and the push-token requests. The login reply goes to
 * LoginActivity.WhenLoginInfoReceived; the token replies are ignored.
 */
public class JSONParser {

    private static final String DEBUG_TAG = "JSONParser";
    static JSONObject jObj = null;

    public JSONParser() {

    }

    /**
     * Returns at once while the request runs on an AsyncTask, like
     * JSONParserJobList.getJSONforJobList. A request sent while LoginActivity.sending_from_login
     * is 1 is the login, and only its reply is handed to LoginActivity.
     */
    public JSONObject getJSONFromUrl(String url, List<Pair<String, String>> params) {
        String query = null;
        try {
            query = JSONParserJobList.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new PostTask(LoginActivity.sending_from_login == 1).execute(url, "", query);

        return jObj;
    }

    private static class PostTask extends AsyncTask<String, Void, String> {

        private final boolean login;

        PostTask(boolean login) {
            this.login = login;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (login) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    // A failed request or an unparsable reply arrives as an empty object, so
                    // LoginActivity brings the login button back.
                    json = new JSONObject();
                }
                // WhenLoginInfoReceived works only on LoginActivity's static fields.
                new LoginActivity().WhenLoginInfoReceived(json);
            }
        }
    }

    /**
     * POSTs the form body and returns the reply as text. GetMonthJobCount posts through it too.
     */
    static String downloadUrl(String myurl, String params) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            byte[] postData = params.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }
            conn.connect();

            int response = conn.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);
            is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();

        } finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
