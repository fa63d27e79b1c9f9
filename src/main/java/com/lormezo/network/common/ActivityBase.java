package com.lormezo.network.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lormezo.network.R;

/**
 * The base of the app's screens, with a progress dialog for work in progress.
 */
public class ActivityBase extends AppCompatActivity {

    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.msg_loading));
        pDialog.setCancelable(false);
    }

    protected void showpDialog() {
        if (!pDialog.isShowing()) pDialog.show();
    }

    // Also called from OkHttp's thread: dismiss() hands itself to the dialog's own thread.
    protected void hidepDialog() {
        if (pDialog.isShowing()) pDialog.dismiss();
    }
}
