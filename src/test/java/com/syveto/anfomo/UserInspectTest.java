/*
 * Checks that adding a contact from an inspected user's social account writes rows to the contacts
 * provider. A small provider registered under the contacts authority records each inserted
 * ContentValues. addContact waits for the screen to load, taps the named account and confirms the
 * dialog, and contactRow then looks up a data row by MIME type. The two tests reach the inspect
 * screen from an echo detail and from a shared link, and a HeaderRecorder checks the headers of
 * the app's requests.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.SocialAccount;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


public class UserInspectTest extends AppTestBase {

    /** The contacts provider: keeps the rows the app inserts. */
    public static class Contacts extends ContentProvider {
        /**
         * Kept in insert order, and each row's position plus one is the id that insert returned
         * for it.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        @Override public boolean onCreate() { return true; }
        /**
         * The id is the row count after adding, so the first insert gets 1, the second 2, and so
         * on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Returns no cursor, so anything the app tries to read back from contacts comes up empty.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Contacts contacts;

    @Before
    public void setUpContacts() {
        // Runs before each test, so every test starts with an empty provider. Registering under
        // ContactsContract.AUTHORITY routes the app's contacts calls to this instance.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** A web API answer as text, as the app's screens receive it. */
    static String apiGet(String path) throws Exception {
        // The API base comes from the anfomo.api.url system property. The \A delimiter makes
        // next() return the whole body as one token, and an empty body makes it throw
        // NoSuchElementException.
        try (InputStream in = new URL(System.getProperty("anfomo.api.url") + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Waits for the user's image (the end of the load chain), taps the account so named and confirms. */
    private static void addContact(UserInspectActivity inspect, String accountName) {
        waitFor("user loaded", () -> ((ImageView) inspect.findViewById(R.id.user_inspect_image)).getDrawable() != null);
        // Every dialog shown so far, such as a load or error dialog, must be closed before the
        // tap.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue("no dialog left up", !d.isShowing());
        }
        ListView list = inspect.findViewById(R.id.user_inspect_social_listview);
        // Rows are matched on SocialAccount.getName(), and every matching row is clicked. Each
        // row's position is passed as both its position and its id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (accountName.equals(((SocialAccount) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the confirmation, such as the inserts and the tap
        // request, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The values of the inserted data row of this MIME type; it belongs to the raw contact inserted first. */
    private ContentValues contactRow(String mimeType) {
        // Returns the first row with this MIME type and fails if its raw contact id is not 1, the
        // id insert gives to the first row inserted.
        for (ContentValues row : contacts.rows) {
            if (mimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                assertEquals(Long.valueOf(1), row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                return row;
            }
        }
        throw new AssertionError("no " + mimeType + " row in " + contacts.rows);
    }

    @Test
    public void inspectUserFromEchoDetailAddsTheAddress() throws Exception {
        logIn("alice@example.com", "alice123");
        // Builds the echo as JSON text with id 1 around the ping JSON that the API returns, the
        // same form the screen reads from its extra.
        String echo = "{\"id\": 1, \"ping\": " + apiGet("Ping/109.json") + "}";
        EchoDetailActivity detail = Robolectric.buildActivity(EchoDetailActivity.class,
                new Intent(app, EchoDetailActivity.class).putExtra("com.syveto.anfomo.model.echo", echo)).setup().get();
        detail.findViewById(R.id.echo_detail_inspect_user).performClick();
        UserInspectActivity inspect = Robolectric.buildActivity(UserInspectActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();

        String address = "1001 Barton Springs Rd, Austin, TX 78704";
        // Closing the recorder at the end of the block ends the recording. header(path, name) is
        // polled below until it is not null.
        try (HeaderRecorder requests = new HeaderRecorder()) {
            addContact(inspect, address);
            // The tap request is sent in the background, so the test waits for its token header
            // before reading the ping id header.
            waitFor("tap analytics", () -> requests.header("/SocialAccount/8/tap.json", "fomo-token") != null);
            // the tap names the echo's ping
            assertEquals("109", requests.header("/SocialAccount/8/tap.json", "fomo-pingID"));
        }
        assertEquals("Barton Outfitters", ((TextView) inspect.findViewById(R.id.user_inspect_name)).getText().toString());
        assertEquals("Barton Outfitters", contactRow(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.DISPLAY_NAME));
        // The postal row's DATA column holds the whole address as one text.
        assertEquals(address, contactRow(StructuredPostal.CONTENT_ITEM_TYPE).getAsString(StructuredPostal.DATA));
    }

    @Test
    public void inspectUserFromLinkUsesTheStoredDeviceAndAddsTheEmail() {
        // The device returned by the login supplies the token that the user request must carry.
        Device device = logIn("alice@example.com", "alice123");
        UserInspectActivity inspect;
        try (HeaderRecorder requests = new HeaderRecorder()) {
            // Only a view link with the user id in the query is given, with no extras, so the
            // token has to come from the stored device.
            inspect = Robolectric.buildActivity(UserInspectActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/app/user?i=2"))).setup().get();
            // No Twitter token retrieval (it would leave an error dialog), and the device read from disk.
            addContact(inspect, "hello@music.example.com");
            // The request for user 2 must carry the logged-in device's token.
            assertEquals(device.getToken(), requests.header("/User/2.json", "fomo-token"));
        }
        assertEquals("Capitol Sounds", ((TextView) inspect.findViewById(R.id.user_inspect_name)).getText().toString());
        assertEquals("hello@music.example.com", contactRow(Email.CONTENT_ITEM_TYPE).getAsString(Email.ADDRESS));
    }
}
