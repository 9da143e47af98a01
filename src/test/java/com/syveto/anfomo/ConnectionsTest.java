/*
 * Drives one user flow end to end against the test server: a signed-up device opens the detail
 * screen for ping 103, echoes it, and follows the started intent into Waves. There the content tab
 * lists the echo. Switching the action-bar spinner to its second tab lists the ping's owner as a
 * connection. The test then taps the row's toggle, opens the row and deletes it through the list's
 * multi-choice action mode, checking each change against the server's UserConnection index. The
 * steps must run in this order because each one works on the screen state the previous step left.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.UserConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ConnectionsTest extends AppTestBase {

    @Test
    public void echoingAConnectionPingListsTheOwnerUnderConnectionsToToggleOpenAndDelete() throws Exception {
        Device device = signUp();
        setLocation(30.2681, -97.7419);
        Intent intent = new Intent(app, PingDetailActivity.class)
                .putExtra("com.syveto.anfomo.model.ping", serverGet("Ping/103.json", device))
                .putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
        PingDetailActivity ping = Robolectric.buildActivity(PingDetailActivity.class, intent).setup().get();
        TextView claim = ping.findViewById(R.id.ping_detail_one_tier_text);
        // The echo button is pressed only once the claim label reads the claim string, that is,
        // once the screen has reached its claim state.
        waitFor("the claim button", () -> app.getString(R.string.claim).equals(claim.getText().toString()));
        ping.findViewById(R.id.ping_detail_echo_back).performClick();
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the one-element array lets the
        // lambda keep the intent it found instead of fetching it again. An intent with no
        // component does not end the wait and is passed over.
        waitFor("Waves after the echo", () -> (opened[0] = shadowOf(ping).getNextStartedActivity()) != null && opened[0].getComponent() != null);
        assertEquals("content", opened[0].getStringExtra(WavesActivity.WAVES_TAB));

        WavesActivity waves = Robolectric.buildActivity(WavesActivity.class, opened[0]).setup().get();
        ListView list = waves.findViewById(R.id.waves_listview);
        Spinner tabs = waves.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_spinner);
        waitFor("the echo", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(103, ((Echo) list.getAdapter().getItem(0)).getPing().getId());

        // Index 1 is the connections tab. A count of 1 could still be the echo list, so the wait
        // also checks the item's type and that a row view exists.
        tabs.setSelection(1);
        waitFor("the connection", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1
                && list.getAdapter().getItem(0) instanceof UserConnection);
        assertEquals("Lone Star Tacos", ((TextView) list.getChildAt(0).findViewById(R.id.waves_connection_row_text)).getText().toString());

        list.getChildAt(0).findViewById(R.id.waves_connection_row_toggle_image).performClick();
        // The toggle is checked on the server by fetching the index as this device and looking for
        // an isOn false entry.
        waitFor("the connection switched off", () -> serverGet("UserConnection/index.json", device).contains("\"isOn\":false"));

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(waves).getNextStartedActivity();
        assertEquals(UserConnectionActivity.class.getName(), detail.getComponent().getClassName());
        UserConnection connection = new UserConnection(new JSONObject(detail.getStringExtra(UserConnection.USER_CONNECTION_FLAG)));
        assertEquals("Lone Star Tacos", connection.getConnectedUser().getName());

        // Checking an item starts the list's multi-choice action mode. ListView keeps that mode in
        // a private field, which is read by reflection to reach its delete item.
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.modal_menu_delete, 0);
        waitFor("the connection deleted", () -> serverGet("UserConnection/index.json", device).contains("\"isDeleted\":true"));
        waitFor("the emptied list", () -> list.getAdapter().getCount() == 0);
    }
}
