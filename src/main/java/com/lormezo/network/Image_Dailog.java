/*
 * Lets the user pick the media source: a tap on either button stores 1 or 2 through
 * App.setCheck_from and closes this screen, so the screen underneath reads the choice when it
 * resumes.
 */
package com.lormezo.network;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormezo.network.app.App;
import com.lormezo.network.common.ActivityBase;

/**
 * Asks where the media comes from. AddStoryActivity.onResume acts on the choice: 1 gallery,
 * 2 camera. Leaving by Back chooses nothing.
 */
public class Image_Dailog extends ActivityBase implements View.OnClickListener {

    private TextView btn_gallery, btn_camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_dialog);
        btn_gallery = findViewById(R.id.btn_gallery);
        btn_gallery.setOnClickListener(this);
        btn_camera = findViewById(R.id.btn_camera);
        btn_camera.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // These are two separate checks, not else-if; a click from any other view stores nothing
        // and still closes.
        if (v == btn_gallery) {
            App.setCheck_from(1);
        }
        if (v == btn_camera) {
            App.setCheck_from(2);
        }
        finish();
    }
}
