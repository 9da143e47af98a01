package com.syveto.anfomo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RadioTest extends AppTestBase {

    @Test
    public void radioButtonTogglesThePlayerWhichPlaysAndShowsTheHistory() {
        logIn("music@example.com", "music123");
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        Button radio = map.findViewById(R.id.feed_radio_button);
        waitFor("the radio button", () -> radio.getVisibility() == View.VISIBLE);

        radio.performClick();
        waitFor("the first track in the history", () -> map.findViewById(R.id.feed_play_history) != null
                && ((TextView) map.findViewById(R.id.feed_play_history)).getText().toString()
                        .startsWith("Harbour Lights\nby The Quiet Tides\non Low Water"));
        assertTrue(radio.isSelected());

        radio.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(map.getFragmentManager().findFragmentByTag("FEED_PLAYER"));
        assertFalse(radio.isSelected());
    }
}
