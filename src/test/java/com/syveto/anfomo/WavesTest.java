/*
 * Tests the waves list. It checks that echoes saved on the phone and echoes known only to the
 * server are merged into the local database and the list, and that a multi-select delete reaches
 * the server and removes the rows. It also checks that the controller's callback fires once a
 * delete is confirmed, and that cancelling the login screen finishes the waves screen. ServerSetup
 * claims pings on the server, and WavesDatabaseController is read directly to see what the app
 * stored.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syveto.anfomo.controller.WavesController;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WavesTest extends AppTestBase {

    @Test
    public void savedAndSyncedEchoesListAndMultiSelectDeleteReachesServer() throws Exception {
        Device device = signUp();
        ServerSetup server = new ServerSetup(app, device);
        WavesDatabaseController db = new WavesDatabaseController(app);
        // one echo saved on the phone when it was claimed, two claimed elsewhere and known only to the server
        db.writeEchoToDb(server.claim(102), 102);
        server.claim(104);
        server.claim(108);

        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        // The first menu icon in the map's action bar opens the waves screen.
        map.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon_1_layout).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(WavesActivity.class.getName(), intent.getComponent().getClassName());
        WavesActivity waves = Robolectric.buildActivity(WavesActivity.class, intent).setup().get();
        ListView list = waves.findViewById(R.id.waves_listview);
        // The sync is done only when both the database and the adapter hold all three echoes: ping
        // 102 plus 104 and 108 fetched from the server.
        waitFor("synced echoes", () -> db.getAllEchoes().size() == 3 && list.getAdapter().getCount() == 3);

        // long-press one of the synced echoes, tap the other, then the action mode's delete
        int first = -1, second = -1;
        // Finds the two positions not holding ping 102 without assuming the list order. For
        // example, with the order 104, 102, 108 this gives first 0 and second 2.
        for (int i = 0; i < 3; i++) {
            if (((Echo) list.getAdapter().getItem(i)).getPingId() == 102) continue;
            if (first < 0) first = i; else second = i;
        }
        // The long press starts the multi-choice action mode with the first row checked, and the
        // click then checks the second, giving the count of 2.
        longPress(list, list.getChildAt(first));
        list.performItemClick(list.getChildAt(second), second, second);
        assertEquals(2, list.getCheckedItemCount());
        // The delete item lives in the action mode bar, which is part of the decor view rather
        // than the content view.
        waves.getWindow().getDecorView().findViewById(R.id.modal_menu_delete).performClick();
        // The list drops both echoes at once, before the server has replied.
        assertEquals(1, list.getAdapter().getCount());
        // the server's replies mark both deleted, and the app drops their rows
        waitFor("deleted on the server", () -> db.getAllEchoes().size() == 1 && list.getAdapter().getCount() == 1);
        assertEquals(102, db.getAllEchoes().get(0).getPingId());
        assertEquals(102, ((Echo) list.getAdapter().getItem(0)).getPingId());
    }

    @Test
    public void eachDeleteTheServerConfirmsRefreshesTheList() throws Exception {
        Device device = signUp();
        new WavesDatabaseController(app).writeEchoToDb(new ServerSetup(app, device).claim(102), 102);
        // A one-element array lets the anonymous callback record the call, because captured locals
        // must be effectively final.
        boolean[] told = new boolean[1];
        WavesController controller = new WavesController(app, new WavesController.WavesControllerCallback() {
            public void showErrorToUser(String errorMessage) { }
            public void notifyOfEchoWebRequestComplete() { told[0] = true; }
        }, device);
        // Loads the one saved echo, so that ALL_ECHOES returns it for removal.
        controller.readAllValuesFromDatabase();
        controller.removeEchoes(controller.getEchoesForType(WavesController.EchoType.ALL_ECHOES));
        waitFor("the list refreshed", () -> told[0]);
        assertTrue(controller.getEchoesForType(WavesController.EchoType.ALL_ECHOES).isEmpty());
    }

    @Test
    public void backingOutOfTheLoginLeavesMyStuff() {
        // Without a login, the screen starts the login screen as soon as it is set up.
        ActivityController<WavesActivity> controller = Robolectric.buildActivity(WavesActivity.class).setup();
        WavesActivity waves = controller.get();
        Intent login = shadowOf(waves).getNextStartedActivity();
        assertEquals(AccountNotLoggedActivity.class.getName(), login.getComponent().getClassName());
        // Pausing first and resuming after the result mirrors a return from another activity: the
        // cancelled result is delivered while the screen is paused.
        controller.pause();
        shadowOf(waves).receiveResult(login, Activity.RESULT_CANCELED, null);
        controller.resume();
        // A cancelled login finishes the screen and starts no other activity.
        assertTrue(waves.isFinishing());
        assertTrue(started(waves).isEmpty());
    }

    /**
     * Touches the row's vertical centre at x 10, in list coordinates, since getTop is relative to
     * the list. Advancing the main looper by one second before the up event passes the long-press
     * timeout, so the long-press fires rather than a tap.
     */
    private static void longPress(View list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
