/*
 * Robolectric tests of how AddStoryActivity gets its media: the permission gate before the
 * chooser, the Image_Dailog round trip through App's static check_from, and the gallery and camera
 * results that set the file name shown. A fake provider under the media authority answers the
 * gallery's path lookup. setUp resets check_from and builds a fresh resumed activity for each
 * test. choose drives the whole path: tap, pick in the chooser, pause and resume so the activity
 * acts on the choice, then hand back the intent it started.
 */
package com.lormezo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.lormezo.network.app.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChooseMediaTest {

    /**
     * The three permissions granted together before a choice; the gate test expects the missing
     * ones requested in this order.
     */
    private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** The system's media provider: answers the gallery's _data query and the file scan. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            String name = uri.getLastPathSegment();
            // The segment cloud gives a null path, like a picked item with no local file.
            cursor.addRow(new Object[]{name.equals("cloud") ? null : "/sdcard/DCIM/" + name + ".jpg"});
            return cursor;
        }
        /**
         * call hands arg back as a file Uri under EXTRA_STREAM, so any call on the provider
         * succeeds.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<AddStoryActivity> controller;
    private AddStoryActivity activity;

    @Before
    public void setUp() {
        // check_from is static and outlives a single test; without this reset a leftover choice
        // could open a picker on the first resume.
        App.setCheck_from(0);
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // setup() runs create, start and resume, leaving the screen resumed as a user would see
        // it.
        controller = Robolectric.buildActivity(AddStoryActivity.class).setup();
        activity = controller.get();
    }

    private void grant(String... permissions) {
        // Grants on the application's shadow, which the activity's permission checks consult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private String nextStarted() {
        // getNextStartedActivity takes the intent off a queue, so each call sees the next one and
        // null once none are left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void permissionGateAsksForTheMissingOnesThenOpensTheChooser() {
        // With only the camera held, a tap must ask for just the two storage permissions, under
        // request code 21.
        grant(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_choose_image).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(21, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Granting both in the result goes on to the chooser without a second tap.
        activity.onRequestPermissionsResult(21, request.requestedPermissions, granted);
        assertEquals(Image_Dailog.class.getName(), nextStarted());

        // With all three held, the video button skips the request and opens the same chooser at
        // once.
        grant(ALL);
        activity.findViewById(R.id.btn_choose_video).performClick();
        assertEquals(Image_Dailog.class.getName(), nextStarted());
    }

    @Test
    public void permissionGateShowsARefusalAndIgnoresAnEmptyResult() {
        // An empty result does nothing: no chooser and no toast.
        activity.onRequestPermissionsResult(21, new String[0], new int[0]);
        assertNull(nextStarted());
        assertNull(ShadowToast.getTextOfLatestToast());

        // One denial among three grants is enough to refuse: no chooser, and a toast points the
        // user to settings.
        activity.onRequestPermissionsResult(21, ALL, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(nextStarted());
        assertEquals("Go to settings and enable permissions", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a choose button, then a choice of the chooser, and comes back to the screen. */
    private ShadowActivity.IntentForResult choose(int button, int choice) {
        grant(ALL);
        activity.findViewById(button).performClick();
        // The chooser is built from the very intent the activity started, as the system would
        // launch it.
        Image_Dailog chooser = Robolectric.buildActivity(Image_Dailog.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        chooser.findViewById(choice).performClick();
        assertTrue(chooser.isFinishing());
        // Pausing and resuming runs onResume, where the stored choice is acted on.
        controller.pause().resume();
        // The choice is back to 0 after it is used, so a later resume does not open the picker
        // again.
        assertEquals(0, App.getCheck_from());
        // The picker or camera intent the activity started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String fileName() {
        return ((TextView) activity.findViewById(R.id.txt_file_name)).getText().toString();
    }

    @Test
    public void galleryPickShowsThePickedFileName() {
        ShadowActivity.IntentForResult pick = choose(R.id.btn_choose_image, R.id.btn_gallery);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // The fake provider maps the segment beach to /sdcard/DCIM/beach.jpg.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/beach")));

        // Only the file name is shown, not its directory.
        assertEquals("beach.jpg", fileName());

        // A picked item with no file path leaves nothing chosen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/cloud")));
        assertEquals("", fileName());
        // Upload then refuses exactly as it does when no file was ever chosen.
        activity.findViewById(R.id.btn_upload).performClick();
        assertEquals("Choose an image or a video first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraCaptureShowsTheCapturedFileName() {
        ShadowActivity.IntentForResult take = choose(R.id.btn_choose_video, R.id.btn_camera);
        // Camera from the video button asks for a video capture written to the Uri in
        // EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, take.intent.getAction());
        File output = new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Stories"), output.getParentFile());
        // The file sits in a Stories folder on external storage, named VID_ followed by eight
        // digits, an underscore, six digits and .mp4.
        assertTrue(output.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));

        // The capture result carries no data; the name shown comes from the output file the
        // activity picked before starting the camera.
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, null);

        assertEquals(output.getName(), fileName());
    }
}
