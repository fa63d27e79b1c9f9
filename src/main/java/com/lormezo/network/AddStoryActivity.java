/*
 * Lets the user pick or capture one image or video, give it a title and description, and post it
 * as a multipart form upload. onCreate sizes every padding from the screen's pixel dimensions,
 * then wires the choose and upload buttons. A choose click records is_video and, once storage and
 * camera permissions are held, opens Image_Dailog. On return, onResume reads App.getCheck_from()
 * to start a gallery pick or a camera capture, and onActivityResult stores the resulting file in
 * final_path. Upload compresses that file into a temp copy, checks size limits, posts it
 * asynchronously and closes the screen when the JSON reply reports success.
 */
package com.lormezo.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormezo.network.app.App;
import com.lormezo.network.common.ActivityBase;
import com.lormezo.network.preference.AppPrefs;
import com.lormezo.network.util.Utility;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields path, final_path and is_video are shared by clicks, lifecycle callbacks and the
 * upload, so each value carries over from one step to the next.
 */
public class AddStoryActivity extends ActivityBase implements View.OnClickListener {

    /**
     * The order matters. initialize sets context and resources for later use, getScreenDimension
     * must fill width and height before calculatePadding reads them, and setView applies the
     * results. Swapping the last two calls would leave every padding at zero.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_story);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initialize();
        getScreenDimension();
        calculatePadding();
        setView();
    }

    /**
     * context is this activity itself, and later toasts and finish() go through it, including
     * those posted from the network callback.
     */
    private void initialize() {
        context = AddStoryActivity.this;
        resources = context.getResources();
        appPrefs=new AppPrefs(context);
    }

    public static final int BACK_FROM_SELF = 0;
    Toolbar mToolbar;
    private int width, height;
    /**
     * Pixel paddings, filled by calculatePadding. Each is a fixed fraction of screen height or
     * width in raw pixels, not a density-independent value.
     */
    int h5, h10, h20, h8, h25, h30, h265, h40;
    int w5, w10, w15, w20, w250, w25, w40, w290, w2;
    private EditText edt_title,edt_desc;
    private LinearLayout layout_title,layout_desc,layout_button_upload,layout_choose;
    private TextView btn_upload,btn_choose_video,btn_choose_image,txt_file_name,txt_or;
    private Activity context;
    private Resources resources;
    private AppPrefs appPrefs;
    public void calculatePadding() {

        // Each value is a percentage of height truncated toward zero. On a 1920-pixel-tall screen,
        // h5 = (int)(1.042*1920/100) = (int)20.0064 = 20, and h10 = (int)39.9936 = 39.
        h5 = (int) ((1.042 * height) / 100);
        h8 = (int) ((1.667 * height) / 100);
        h10 = (int) ((2.083 * height) / 100);
        h20 = (int) ((4.166 * height) / 100);
        h25 = (int) ((5.208 * height) / 100);
        h30 = (int) ((6.25 * height) / 100);
        h40 = (int) ((8.333 * height) / 100);
        h265 = (int) ((55.208 * height) / 100);

        // The same scheme applies to width. On a 1080-pixel-wide screen, w2 = (int)6.75 = 6, w5 =
        // (int)16.8804 = 16 and w15 = (int)50.6304 = 50, so the two text fields get 22 pixels of
        // side padding.
        w2 = (int) ((0.625*width) / 100);
        w5 = (int) ((1.563*width) / 100);
        w10 = (int) ((3.125*width) / 100);
        w15 = (int) ((4.688*width) / 100);
        w20 = (int) ((6.25*width) / 100);
        w25 = (int) ((7.813*width) / 100);
        w40 = (int) ((12.5*width) / 100);
        w250 = (int) ((78.125*width) / 100);
        w290 = (int) ((90.625*width) / 100);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void getScreenDimension() {
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
    }

    /**
     * Looks up each view and applies the computed paddings. Only the three buttons get this
     * activity as their click listener, and onClick tells them apart by reference.
     */
    private void setView(){
        layout_title=findViewById(R.id.layout_title);
        layout_title.setPadding(w15,h10,w15,h5);

        edt_title=findViewById(R.id.edt_title);
        edt_title.setPadding(w5+w2,h8,w5+w2,h8);

        layout_desc=findViewById(R.id.layout_desc);
        layout_desc.setPadding(w15,h5,w15,h10);

        edt_desc=findViewById(R.id.edt_desc);
        edt_desc.setPadding(w5+w2,h10,w5+w2,h10);

        layout_button_upload=findViewById(R.id.layout_button_upload);
        layout_button_upload.setPadding(w20,h20,w20,0);

        layout_choose=findViewById(R.id.layout_choose);
        layout_choose.setPadding(0,h5,0,h5);

        btn_choose_image=findViewById(R.id.btn_choose_image);
        btn_choose_image.setPadding(w10,h5,w10,h5);
        btn_choose_image.setOnClickListener(this);

        txt_or=findViewById(R.id.txt_or);
        txt_or.setPadding(w15,h5,w15,h5);

        btn_choose_video=findViewById(R.id.btn_choose_video);
        btn_choose_video.setPadding(w10,h5,w10,h5);
        btn_choose_video.setOnClickListener(this);

        txt_file_name=findViewById(R.id.txt_file_name);
        txt_file_name.setPadding(w20,h5,w20,h5);

        btn_upload=findViewById(R.id.btn_upload);
        btn_upload.setPadding(w10,h10,w10,h10);
        btn_upload.setOnClickListener(this);
    }


    /**
     * Returns true without inflating anything, so the toolbar shows no items of its own beyond the
     * home arrow enabled in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow just finishes this activity, dropping any chosen file and typed text.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // is_video is set before the permission check so it is already correct when the chooser
        // opens, whether from this click or later from onRequestPermissionsResult, and when
        // onResume and onActivityResult run afterwards.
        if(v==btn_choose_image){
            is_video=false;
            if ( checkAndRequestPermissions()) {
                openSourceChooser();
            }
        }
        if(v==btn_choose_video){
            is_video=true;
            if ( checkAndRequestPermissions()) {
                openSourceChooser();
            }
        }
        if(v==btn_upload){
            // final_path stays empty until a pick or capture succeeds, so upload is refused before
            // the network check runs.
            if(final_path.equals("")){
                Toast.makeText(context, resources.getString(R.string.alert_choose_media), Toast.LENGTH_LONG).show();
            }else if (!Utility.isNetworkAvailable(context)) {
                Toast.makeText(context, resources.getString(R.string.msg_network_error), Toast.LENGTH_LONG).show();
            } else {
                uploadFile("https://social.example/api/v2/method/story.post");
            }
        }
    }
    boolean is_video=false;
    /**
     * Returns true once the request is queued, not when the server accepts it. False means a size
     * check failed or the request could not be built. The loading dialog is shown first and hidden
     * on every exit, including both network callbacks.
     */
    public Boolean uploadFile(String url) {
        showpDialog();
        OkHttpClient client = new OkHttpClient();
        try {
            // A compressed copy is written to a new temp file, and final_path switches to it only
            // when saveCompress reports success. Any exception here is swallowed and the original
            // file is used, including a null file when the Stories folder can't be created. This
            // call also overwrites the path field.
            String tmp_path=getTempOutputMediaFile().getAbsolutePath();
            if(Utility.saveCompress(final_path,tmp_path)){
                final_path=tmp_path;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            File file = new File(final_path);
            // Sizes are compared in whole mebibytes after integer division and after compression.
            // An image of 10.9 MiB gives 10 and passes, so images are rejected only from 11 MiB
            // up. Videos likewise pass below 51 MiB.
            if(!is_video && file.length()/(1024*1024)>10){
                Toast.makeText(context, resources.getString(R.string.alert_image_size_exceed), Toast.LENGTH_LONG).show();
                hidepDialog();
                return false;
            }
            if(is_video && file.length()/(1024*1024)>50){
                Toast.makeText(context, resources.getString(R.string.alert_video_size_exceed), Toast.LENGTH_LONG).show();
                hidepDialog();
                return false;
            }
            // The form carries the file under story_file, the account id and access token from
            // App, and the trimmed title and description. Empty text fields are sent as empty
            // strings.
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("story_file", file.getName(),
                            RequestBody.create(MediaType.parse("text/csv"), file))
                    .addFormDataPart("accountId", Long.toString(App.getInstance().getId()))
                    .addFormDataPart("accessToken", App.getInstance().getAccessToken())
                    .addFormDataPart("story_title",edt_title.getText().toString().trim())
                    .addFormDataPart("story_description",edt_desc.getText().toString().trim())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json;")
                    .post(requestBody)
                    .build();

            // enqueue returns at once and OkHttp invokes the callback on a worker thread, so
            // onResponse hands its toast and finish to runOnUiThread. On failure the dialog is
            // hidden and the request logged, with no message to the user.
            client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    hidepDialog();
                    Log.e("failure", request.toString());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    hidepDialog();
                    // body().string() reads the whole reply. An IOException here propagates out of
                    // onResponse before any toast is shown.
                    String jsonData = response.body().string();
                    Log.e("response",jsonData);
                    String msg="";
                    boolean is_uploaded=false;
                    try {
                        try {
                            JSONObject Jobject = new JSONObject(jsonData);
                            // Success requires error to be false and story_update to equal
                            // success. A missing error key makes getBoolean throw, and so does a
                            // reply that is not JSON; the catch below turns both into the
                            // not-uploaded message. Only on success is the current time stored
                            // through setLast_story_update.
                            if (!Jobject.getBoolean("error") && Jobject.has("story_update") && Jobject.getString("story_update").equals("success")) {
                                msg=resources.getString(R.string.msg_story_uploaded);
                                is_uploaded=true;
                                appPrefs.setLast_story_update(System.currentTimeMillis());
                            }else{
                                msg=resources.getString(R.string.msg_story_not_uploaded);
                            }
                            Log.d("My App", response.toString());
                        } catch (Throwable t) {
                            t.printStackTrace();
                            msg=resources.getString(R.string.msg_story_not_uploaded);
                        }
                    } finally {
                        Log.e("response",jsonData);
                    }
                    // The results are copied into finals so the Runnable can read them. The screen
                    // finishes only after a successful upload, so on refusal the user keeps the
                    // file and text to retry.
                    final String finalMsg = msg;
                    final boolean finalIs_uploaded=is_uploaded;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, finalMsg, Toast.LENGTH_LONG).show();
                            if(finalIs_uploaded) {
                                context.finish();
                            }
                        }
                    });
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when building or queuing the request throws. The user sees the same
            // not-uploaded message as for a server refusal.
            Toast.makeText(context, resources.getString(R.string.msg_story_not_uploaded), Toast.LENGTH_LONG).show();
            hidepDialog();
        }

        return false;
    }
    /**
     * Only shows Image_Dailog. The gallery or camera is started later from onResume, according to
     * App.getCheck_from().
     */
    private  void openSourceChooser(){
        startActivity(new Intent(context, Image_Dailog.class));
    }
    /**
     * Request code matched in onRequestPermissionsResult to recognise this screen's own permission
     * request.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 21;

    /**
     * Returns true only when storage read, storage write and camera are all granted.
     */
    public boolean checkAndRequestPermissions() {
        int p1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int p2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int p3 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (p1 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (p2 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (p3 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }


        // Only the missing permissions are requested. Returning false means openSourceChooser runs
        // later from onRequestPermissionsResult, not from the click.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }


        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Every permission starts as granted and is then overwritten by the results
                // received. Permissions left out of the request because they were already granted
                // therefore count as granted. An empty grantResults leaves the chooser closed and
                // shows nothing.
                Map<String, Integer> perms = new HashMap<>();

                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            ) {
                        // process the normal flow
                        try {
                            // Opening here completes the click that checkAndRequestPermissions
                            // deferred. is_video still holds the value set by that click.
                            openSourceChooser();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                ) {
                            // Both branches show the same text, so the user is pointed to settings
                            // whether or not the system would ask again.
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // App.getCheck_from() selects what to launch: 1 starts a gallery pick, 2 a camera capture
        // and anything else nothing. It is reset to 0 afterwards, so the picker or camera is not
        // relaunched when this activity resumes again, such as on return from the picker itself.
        switch(App.getCheck_from()){
            case 1:
                Intent choose_intent = new Intent(Intent.ACTION_PICK);
                choose_intent.setType(is_video?"video/*":"image/*");
                startActivityForResult(choose_intent,RESULT_CHOOSE);
                break;
            case 2:
                Intent take_intent = new Intent(is_video?MediaStore.ACTION_VIDEO_CAPTURE:MediaStore.ACTION_IMAGE_CAPTURE);
                // getOutputMediaFile also stores the same path in the path field. onActivityResult
                // copies that field into final_path once the capture succeeds, because the capture
                // result is not read for a path.
                take_intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(getOutputMediaFile()));
                startActivityForResult(take_intent,RESULT_TAKE);
                break;
            default:

                break;
        }
        App.setCheck_from(0);
    }

    /**
     * Request codes for startActivityForResult, compared in onActivityResult to tell a capture
     * from a gallery pick.
     */
    private static int RESULT_TAKE=100;
    private static int RESULT_CHOOSE=101;
    String path="";
    String final_path="";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result leaves final_path and the file label unchanged, so an earlier choice
        // survives.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_TAKE) {
                // path was set when the capture intent was built, and the camera was told to write
                // to that file.
                final_path=path;
                txt_file_name.setText((new File(final_path)).getName());
            } else if (requestCode == RESULT_CHOOSE) {
                // For the gallery, the file path is read from the DATA column of the returned
                // content URI. Only the first row is used; a row with no path leaves nothing chosen.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                final_path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
                if (final_path == null) final_path = "";
                txt_file_name.setText((new File(final_path)).getName());
            }
        }
    }


    /**
     * Builds Stories/IMG_<timestamp>.jpg or Stories/VID_<timestamp>.mp4 under external storage and
     * records the same path in the path field. The timestamp has one-second resolution, so two
     * captures of the same kind in the same second get the same name. Returns null if the folder
     * can't be created.
     */
    private  File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Stories");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + (is_video?"VID_":"IMG_") + timeStamp + (is_video?".mp4":".jpg"));
        path = mediaStorageDir.getPath() + File.separator +(is_video?"VID_":"IMG_")+ timeStamp + (is_video?".mp4":".jpg");

        return mediaFile;
    }
    /**
     * Works like getOutputMediaFile but adds a TMP_ infix, so the compressed copy's name differs
     * from any capture file. It too overwrites the path field and returns null if the folder can't
     * be created.
     */
    private  File getTempOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Stories");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + (is_video?"VID_TMP_":"IMG_TMP_") + timeStamp + (is_video?".mp4":".jpg"));
        path = mediaStorageDir.getPath() + File.separator +(is_video?"VID_TMP_":"IMG_TMP_")+ timeStamp + (is_video?".mp4":".jpg");

        return mediaFile;
    }
}
