package library;

import android.os.AsyncTask;
import android.util.Pair;

import com.rentera.stm.LoginActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the login and the push-token requests. The login reply goes to
 * LoginActivity.WhenLoginInfoReceived; the token replies are ignored.
 */
public class JSONParser {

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
                return new AddToServer().downloadUrl(urls[0], urls[2]);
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
}
