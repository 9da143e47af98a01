/*
 * Opens the inspect screen for a user given as a JSON extra and waits until the user's three pings
 * are listed and a row is laid out. Then it taps the first row and checks that the ping detail
 * screen receives that ping as JSON.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syveto.anfomo.model.Ping;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UserInspectPingsTest extends AppTestBase {

    @Test
    public void inspectedUsersPingsAreListedAndATapOpensTheirDetail() throws Exception {
        // The user travels as JSON text under this key, and only its id and name are given.
        Intent intent = new Intent(app, UserInspectActivity.class)
                .putExtra("com.syveto.anfomo.model.user", "{\"id\":1,\"name\":\"Lone Star Tacos\"}");
        UserInspectActivity inspect = Robolectric.buildActivity(UserInspectActivity.class, intent).setup().get();
        ListView pings = inspect.findViewById(R.id.user_inspect_ping_listview);
        // The row count alone is not enough: getChildAt(0) below needs at least one row view to
        // have been created.
        waitFor("the user's pings", () -> pings.getAdapter() != null && pings.getAdapter().getCount() == 3 && pings.getChildCount() > 0);
        assertEquals("Breakfast taco deal", ((TextView) pings.getChildAt(0).findViewById(R.id.user_ping_title)).getText().toString());

        shadowOf(pings).performItemClick(0);
        Intent detail = shadowOf(inspect).getNextStartedActivity();
        assertEquals(PingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra is parsed back into a Ping so that only its id is compared, not the exact JSON
        // text.
        assertEquals(101, new Ping(new JSONObject(detail.getStringExtra("com.syveto.anfomo.model.ping"))).getId());
    }
}
