/*
 * Tests how Waves sends a tapped echo to its viewer, and how each viewer behaves, against the test
 * server. A @Before step signs up a device and builds a ServerSetup for it. openWaves claims pings
 * through that setup, opens Waves, waits until it lists one echo per ping, and stores the activity
 * in the waves field, where open taps rows. The tests cover delayed and website echoes, image
 * echoes, and attachment links sent to the S3 viewer, including a saved file large enough to be
 * decoded sampled down. touch and values let the image test drive the viewer with built gestures
 * and read back its image matrix.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import fomoserver.FomoServer;

/** Echo detail and the attachment viewers, each opened by tapping the echo in Waves. */
public class EchoDetailTest extends AppTestBase {
    private Device device;
    private ServerSetup server;
    /**
     * Set by openWaves and read by open, so a test must call openWaves before any call to open.
     */
    private WavesActivity waves;

    @Before
    public void signUpUser() {
        device = signUp();
        server = new ServerSetup(app, device);
    }

    @Test
    public void delayedEchoOpensDetailAndWebsiteEchoOpensWebView() throws Exception {
        openWaves(109, 104);
        Activity detail = open(109, EchoDetailActivity.class);
        assertEquals("Gear swap", ((TextView) detail.findViewById(R.id.echo_detail_deal_text)).getText().toString());
        assertEquals("Barton Outfitters", ((TextView) detail.findViewById(R.id.echo_detail_location_title)).getText().toString());
        assertEquals(app.getString(R.string.waves_content_unavailable_message), ShadowToast.getTextOfLatestToast());

        Activity web = open(104, WebViewActivity.class);
        // WebViewActivity's content root holds the WebView as its first child. The shadow reports
        // the URL last passed to it for loading.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.example.com/armadillos", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void imageEchoShowsImageThatPansAndZooms() throws Exception {
        long echoId = openWaves(106);
        Activity viewer = open(106, ImageViewActivity.class);
        // echoId is the echo returned for ping 106. The server records a viewContent event
        // carrying that id once the viewer reports the view.
        waitFor("the content view", () -> FomoServer.events().contains("viewContent:" + echoId));
        ImageView image = viewer.findViewById(R.id.image_view);
        waitFor("the image", () -> image.getDrawable() != null);

        // a finger drags the image by (60, 30), then two fingers pinch from 200 to 100 apart
        View frame = viewer.findViewById(R.id.image_layout_frame);
        // These matrix values, taken before any touch, are the base for both the pan and the zoom
        // checks.
        float[] start = values(image), panned, zoomed;
        touch(frame, MotionEvent.ACTION_DOWN, 1, 100);
        // One finger goes down at (100, 100) and moves to (160, 130), so the image translation
        // must follow by exactly (60, 30).
        touch(frame, MotionEvent.ACTION_MOVE, 1, 100, 60, 30);
        panned = values(image);
        assertEquals(start[Matrix.MTRANS_X] + 60, panned[Matrix.MTRANS_X], 0.01);
        assertEquals(start[Matrix.MTRANS_Y] + 30, panned[Matrix.MTRANS_Y], 0.01);
        // The action combines POINTER_DOWN with pointer index 1 through the index shift. With
        // spread 200 the fingers sit at x = 0 and 200. The move at spread 100 puts them at 50 and
        // 150, so their distance halves and the scale must halve too.
        touch(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200);
        touch(frame, MotionEvent.ACTION_MOVE, 2, 100);
        zoomed = values(image);
        assertEquals(start[Matrix.MSCALE_X] / 2, zoomed[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void s3EchoesAreFetchedWithTheTokenSavedAndShown() throws Exception {
        // Waves sends http://link4.me/ attachments to the S3 viewer
        long backstage = openWaves(103, 105);
        // The finally block deletes that echo even when an assertion fails, so the one echo that
        // ping 105 allows is free again afterwards.
        try {
            assertS3Shown(open(103, S3ImageViewActivity.class), "tacos-menu.png");
            assertS3Shown(open(105, S3ImageViewActivity.class), "backstage.png");
        } finally {
            server.delete(backstage); // ping 105 takes one echo only
        }

        // echo detail sends http://links.example/ attachments to it
        String echo = "{\"id\": 1, \"urlForAttachment\": \"http://links.example/trail-map.png\", \"ping\": "
                + UserInspectTest.apiGet("Ping/107.json") + "}";
        Intent intent = new Intent(app, EchoDetailActivity.class)
                .putExtra("com.syveto.anfomo.model.echo", echo)
                .putExtra("com.syveto.anfomo.model.device", device.toJson().toString())
                .putExtra(FomoActivity.EchoDetailFrom.getFlag(), FomoActivity.EchoDetailFrom.CONTENT.getValue());
        EchoDetailActivity detail = Robolectric.buildActivity(EchoDetailActivity.class, intent).setup().get();
        // The detail screen starts the S3 viewer during setup alone, with no tap.
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(S3ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertS3Shown(Robolectric.buildActivity(S3ImageViewActivity.class, viewer).setup().get(), "trail-map.png");
    }

    @Test
    public void aLargeSavedPictureIsDecodedSampledDown() throws Exception {
        // The 1200 by 1200 PNG is named as the last path segment of the link passed below, which
        // is also where assertS3Shown looks for saved objects.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "big-photo.png"))) {
            Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity viewer = Robolectric.buildActivity(S3ImageViewActivity.class, new Intent(app, S3ImageViewActivity.class)
                .putExtra(WebViewActivity.getFlagForWebURL(), "http://link4.me/big-photo.png")).setup().get();
        // a quarter of each side, for the 300 by 300 that the viewer asks for
        assertEquals(300, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.s3Image)).getDrawable()).getBitmap().getWidth());
    }

    /** Claims the pings, saves nothing locally, and opens Waves, which lists them after the sync. */
    private long openWaves(long... pingIds) throws Exception {
        long lastEchoId = 0;
        // Each claim overwrites lastEchoId, so with no ping ids it stays 0 and the wait expects an
        // empty list.
        for (long pingId : pingIds) lastEchoId = server.claim(pingId).getId();
        waves = Robolectric.buildActivity(WavesActivity.class, new Intent(app, WavesActivity.class)
                .putExtra("com.syveto.anfomo.model.device", device.toJson().toString())).setup().get();
        ListView list = waves.findViewById(R.id.waves_listview);
        waitFor("the echoes", () -> list.getAdapter() != null && list.getAdapter().getCount() == pingIds.length);
        return lastEchoId;
    }

    /** Taps the echo of the ping in Waves and starts the screen it opens. */
    private <T extends Activity> T open(long pingId, Class<T> expected) {
        ListView list = waves.findViewById(R.id.waves_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every row whose echo belongs to the ping and passes that row's child view.
            // Child i matches adapter position i only while all rows fit on screen. If no row
            // matches, nothing is started and the next line gets null.
            if (((Echo) list.getAdapter().getItem(i)).getPingId() == pingId) list.performItemClick(list.getChildAt(i), i, i);
        }
        // Only the first started intent is read, so one matching tap is expected.
        Intent intent = shadowOf(waves).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private void assertS3Shown(Activity viewer, String key) {
        ImageView image = viewer.findViewById(R.id.s3Image);
        // The viewer counts as showing the object once its image has a drawable and the object has
        // been saved under the key in the files directory with a nonzero length.
        waitFor("the S3 object", () -> image.getDrawable() != null);
        File saved = new File(app.getFilesDir(), key);
        assertTrue(saved.length() > 0);
    }

    /** A touch with one finger at (100, 100), or two fingers spread apart around it, moved by (dx, dy). */
    private static void touch(View view, int action, int fingers, float spread, float... moved) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        // Pointer ids run from 0 to fingers - 1. With two fingers, x is 100 plus or minus spread /
        // 2, so their distance equals spread. When moved is given it must hold both dx and dy.
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = (fingers == 1 ? 100 : 100 + (i - 0.5f) * spread) + (moved.length > 0 ? moved[0] : 0);
            at[i].y = 100 + (moved.length > 0 ? moved[1] : 0);
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now. The x and y precision are 1, and the meta state,
        // buttons, device, edge flags, source and flags are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] values(ImageView image) {
        // The 3 by 3 matrix comes out in row-major order and is indexed by constants such as
        // Matrix.MTRANS_X.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }
}
