package library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a placeholder in an ImageView, then the image downloaded from a URL. A download that
 * fails or doesn't decode as an image (a PDF) leaves the placeholder.
 */
public class ImageLoader {

    public ImageLoader(Context context) {

    }

    public void DisplayImage(String url, int placeholderResId, ImageView view) {
        view.setImageResource(placeholderResId);
        new LoadImage(view).execute(url);
    }

    private static class LoadImage extends AsyncTask<String, Void, Bitmap> {

        private final ImageView view;

        LoadImage(ImageView view) {
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            InputStream is = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                is = conn.getInputStream();
                // null when the bytes are not an image
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
