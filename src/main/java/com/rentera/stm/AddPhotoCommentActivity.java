/*
 * Sends one photo, named by a path in the launching intent, to the server with an optional
 * comment. Either button turns on this screen's progress bar and the static one on
 * DetailsActivity, then calls uploadImage with an empty or typed comment. uploadImage decodes the
 * file downsampled, scales it so its longer side is 1200 px and turns it upright from its EXIF
 * orientation. It then encodes it as JPEG and Base64 and posts it through AddToServer with the
 * intent's ids and a timestamp. Without a network it hides both progress bars, shows a dialog and
 * keeps the screen open.
 */
package com.rentera.stm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import library.AddToServer;

public class AddPhotoCommentActivity extends AppCompatActivity {
    /**
     * These are static, so every instance shares them; each onCreate overwrites them from the
     * intent, and uploadImage reads them.
     */
    private static String cal_id;
    private static String cust_id;
    private static String user_uid;
    private static String photoPath;
    private ConnectivityManager connMgr;
    private TextView uph_skip_view;
    private TextView uph_add_view;
    private ProgressBar progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo_comment);

        Intent calender_activity_info = getIntent();
        cal_id = calender_activity_info.getStringExtra("cal_id");
        cust_id = calender_activity_info.getStringExtra("cust_id");
        user_uid = calender_activity_info.getStringExtra("user_uid");
        photoPath = calender_activity_info.getStringExtra("photoPath");
        progress = findViewById(R.id.apc_progress);
        progress.setVisibility(View.INVISIBLE);
        connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        uph_skip_view = findViewById(R.id.uph_skip);
        uph_add_view = findViewById(R.id.uph_add);

        uph_skip_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                Toast.makeText(AddPhotoCommentActivity.this, "send photo", Toast.LENGTH_SHORT).show();
                // DetailsActivity.progress is a static view, so it must already be set when this
                // screen is used; the offline branch of uploadImage hides it again.
                DetailsActivity.progress.setVisibility(View.VISIBLE);
                // The skip button uploads with an empty comment.
                uploadImage("");
            }
        });
        uph_add_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                Toast.makeText(AddPhotoCommentActivity.this, "send photo with comment", Toast.LENGTH_SHORT).show();
                EditText ph_comment = findViewById(R.id.uph_comment_text);
                String uc_text = ph_comment.getText().toString();
                DetailsActivity.progress.setVisibility(View.VISIBLE);
                uploadImage(uc_text);
            }
        });

        Toolbar mainToolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(mainToolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_photo_comment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void uploadImage(final String comment) {
        // The photo is decoded at the largest power-of-two reduction that keeps its longer side at
        // 1200 px or more, so a camera photo is never held at full resolution.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bounds);
        // Integer division: a 4000x3000 photo gives 4000/1200 = 3, which the decoder lowers to 2,
        // producing 2000x1500. Any photo whose longer side is under 2400 px gives 1 and is decoded
        // at full size.
        bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1200);
        bounds.inJustDecodeBounds = false;
        // photoPath must name a decodable image, because the result is used below without a check.
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bounds);

        // original measurements
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        final int maxSide = 1200;

        float aspect_ratio = (float)origWidth / (float)origHeight;

        int destWidth;
        int destHeight;
        // The longer side is pinned at 1200. Landscape 2000x1500 has ratio 1.333, so height is
        // 1200/1.333 = 900 and width is 1200. Portrait 1500x2000 has ratio 0.75, so height would
        // be 1600; that exceeds 1200, so width becomes 900 and height 1200. Smaller images are
        // scaled up to the same size, e.g. 600x400 becomes 1200x800.
        if(aspect_ratio > 0){
            destHeight = (int)(maxSide / aspect_ratio);
            //check if the new height exceeds the limit
            if(destHeight > maxSide){
                destWidth = (int)(maxSide * aspect_ratio);
                destHeight = maxSide;
            }else{
                destWidth = maxSide;
            }
        }else{
            int scaledWidth = (int)(maxSide * aspect_ratio);
            if(scaledWidth > maxSide){
                destWidth = maxSide;
                destHeight = (int)(maxSide / aspect_ratio);
            }else{
                destWidth = scaledWidth;
                destHeight = maxSide;
            }
        }

        BitmapFactory.Options options = new  BitmapFactory.Options();
        options.inPurgeable = true;

        // createBitmap() has the ability to keep the image
        // correctly oriented. createScaledBitmap() doesn't have this
        // feature.
        Bitmap destBitmap = Bitmap.createScaledBitmap(bitmap,
                destWidth, destHeight, true);

        // Rotation happens after scaling. For 90 or 270 degrees the uploaded width and height are
        // swapped relative to destWidth and destHeight.
        int exif_angle = getExifAngle(photoPath);
        Bitmap rotatedBitmap = rotateImage(destBitmap, exif_angle);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Quality 100 is the highest JPEG setting, and both the bytes and their Base64 string are
        // held in memory.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        byte[] image = stream.toByteArray();

        // Base64.DEFAULT inserts line breaks into the encoded string.
        String img_str  = Base64.encodeToString(image, Base64.DEFAULT);
        Calendar c_add = Calendar.getInstance();
        // Local device time, year first with a 24-hour clock, sent as the "time" field.
        SimpleDateFormat df_select = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate_reminder_add = df_select.format(c_add.getTime());

        // Field names and order of the upload body; the comment may be an empty string.
        List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("cal_id", cal_id));
        postData.add(new Pair<String, String>("uid", user_uid));
        postData.add(new Pair<String, String>("cust_id", cust_id));
        postData.add(new Pair<String, String>("comment", comment));
        postData.add(new Pair<String, String>("time", formattedDate_reminder_add));
        postData.add(new Pair<String, String>("image", img_str));

        //Upload image to server
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The upload starts only when a network is connected, and the screen then finishes without
        // waiting on any result in this method.
        if (networkInfo != null && networkInfo.isConnected()) {
            AddToServer asyncTask = new AddToServer();
            asyncTask.addImage(postData);
            finish();
        } else {
            // Nothing is sent, so neither screen keeps showing progress.
            progress.setVisibility(View.INVISIBLE);
            DetailsActivity.progress.setVisibility(View.INVISIBLE);
            // The dialog cannot be cancelled with back or an outside touch, so only OK closes it,
            // and the activity stays open so the user can try again.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddPhotoCommentActivity.this);
            alertDialogBuilder
                    .setMessage("You device doesn't have connection to network. " +
                            "Upload photo from picture library when your mobile device has network connection!")
                    .setCancelable(false)

                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    //Method rotate to original position
    private static Bitmap rotateImage(Bitmap img, int degree) {
        // Builds the rotated bitmap from img with filtering, then recycles img, so callers must
        // not touch img afterwards; uploadImage passes the scaled copy, which it no longer needs.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Maps the EXIF orientation tag to the clockwise degrees that turn the image upright: 90, 180
     * or 270. A missing tag, flipped orientations and the normal one all give 0.
     */
    private int getExifAngle(String path) {
        try {

            ExifInterface exif=new ExifInterface(path);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            return rotationAngle;


        } catch (Exception e) {
            // Any failure reading the file's metadata yields 0, so the photo is uploaded unrotated
            // instead of aborting.
            e.printStackTrace();
        }
        return 0;
    }
}
