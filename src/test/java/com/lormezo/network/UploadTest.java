/*
 * Robolectric tests of AddStoryActivity.uploadFile against a MockWebServer: the multipart body it
 * sends, how success and refusal answers change the screen, and the refusals for no file, no
 * network and an oversize file. setUp starts the server and stores account 42 with its token in
 * the default preferences App reads. upload queues one answer, posts, waits for the request, then
 * pumps the main looper until a toast appears, because the answer comes back off the main thread
 * and its toast is posted to it.
 */
package com.lormezo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final MockWebServer server = new MockWebServer();
    private AddStoryActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(AddStoryActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit() writes synchronously, so the account is in place before any upload reads it.
        prefs.edit().putLong("accountId", 42).putString("accessToken", "token-42").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String upload(String answer) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        // True here means the request was started; its answer is handled later, off this call.
        assertTrue(activity.uploadFile(server.url("/api/v2/method/story.post").toString()));
        // Waits up to 10 seconds for the request; if none comes, takeRequest gives null and
        // getBody fails the test.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        awaitMainThread(() -> ShadowToast.getTextOfLatestToast() != null);
        return request.getBody().readUtf8();
    }

    private static void awaitMainThread(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 200 tries 25 ms apart, about 5 seconds, idling the main looper each time so posted
        // work such as toasts runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File file(String name) {
        return new File(activity.getCacheDir(), name);
    }

    @Test
    public void uploadSendsTheCompressedStoryAndCloses() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file("pic.png"))) {
            // An 8x8 PNG, so the test can see it re-encoded as a JPEG under a new name.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set directly, as if the user had chosen the file.
        activity.final_path = file("pic.png").getPath();
        ((EditText) activity.findViewById(R.id.edt_title)).setText(" Beach ");
        ((EditText) activity.findViewById(R.id.edt_desc)).setText("A day out");

        String body = upload("{\"error\":false,\"story_update\":\"success\"}");

        // The file is sent as story_file under an IMG_TMP_ name with date and time digits and
        // .jpg: the compressed copy, not pic.png.
        assertTrue(body.matches("(?s).*name=\"story_file\"; filename=\"IMG_TMP_\\d{8}_\\d{6}\\.jpg\".*"));
        assertTrue(body.matches("(?s).*name=\"accountId\".*\r\n\r\n42\r\n.*"));
        assertTrue(body.matches("(?s).*name=\"accessToken\".*\r\n\r\ntoken-42\r\n.*"));
        // The title is sent trimmed: " Beach " arrives as Beach.
        assertTrue(body.matches("(?s).*name=\"story_title\".*\r\n\r\nBeach\r\n.*"));
        assertTrue(body.matches("(?s).*name=\"story_description\".*\r\n\r\nA day out\r\n.*"));
        assertEquals("Your story was uploaded", ShadowToast.getTextOfLatestToast());
        // A success stores a positive last_story_update time.
        assertTrue(prefs.getLong("last_story_update", 0) > 0);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedOrFailedUploadStaysWithTheDialogHidden() throws Exception {
        // Marks the file as a video, so it skips compression.
        activity.is_video = true;
        try (FileOutputStream out = new FileOutputStream(file("clip.mp4"))) {
            out.write("video frames".getBytes());
        }
        activity.final_path = file("clip.mp4").getPath();

        String body = upload("{\"error\":true}");

        // A video is no image, so it is sent as it is.
        assertTrue(body.contains("filename=\"clip.mp4\"") && body.contains("video frames"));
        assertEquals("Your story could not be uploaded", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // A refused upload leaves last_story_update at its default of 0.
        assertEquals(0, prefs.getLong("last_story_update", 0));

        String closed = server.url("/").toString();
        // With the server shut down the call cannot connect: the progress dialog shows right after
        // uploadFile returns and is hidden once the failure reaches the main thread.
        server.shutdown();
        activity.uploadFile(closed);
        assertTrue(dialog.isShowing());
        awaitMainThread(() -> !dialog.isShowing());
    }

    @Test
    public void uploadIsRefusedWithoutFileNetworkOrWithinSize() throws Exception {
        // With no file chosen, the tap is refused first.
        activity.findViewById(R.id.btn_upload).performClick();
        assertEquals("Choose an image or a video first", ShadowToast.getTextOfLatestToast());

        try (RandomAccessFile big = new RandomAccessFile(file("big.jpg"), "rw")) {
            // 11 * 1024 * 1024 = 11534336 bytes, over the 10 MB limit, while setLength keeps the
            // test from writing that much.
            big.setLength(11 * 1024 * 1024);
        }
        activity.final_path = file("big.jpg").getPath();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes Utility.isNetworkAvailable false, so the tap is refused for the
        // network and the size is never reached.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_upload).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        // Called directly, uploadFile checks the size itself, returns false and shows the size
        // toast.
        assertFalse(activity.uploadFile(server.url("/").toString()));
        assertEquals("The image is larger than 10 MB", ShadowToast.getTextOfLatestToast());
        // No refusal ever reaches the server.
        assertEquals(0, server.getRequestCount());
    }
}
