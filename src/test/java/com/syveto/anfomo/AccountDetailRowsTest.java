package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syveto.anfomo.adapters.AccountDetailAdapter.AccountDetailData;
import com.syveto.anfomo.model.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Rows of Account detail that open Social accounts and Update location. */
public class AccountDetailRowsTest extends AppTestBase {

    private AccountDetailActivity detail;
    private Intent opened;

    private <T extends Activity> T openRow(Device device, AccountDetailData row, Class<T> screen) {
        Intent intent = new Intent(app, AccountDetailActivity.class).putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
        detail = Robolectric.buildActivity(AccountDetailActivity.class, intent).setup().get();
        ListView rows = detail.findViewById(R.id.account_detail_listview);
        shadowOf(rows).performItemClick(row.ordinal());
        opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    @Test
    public void socialAccountsRowListsAddsTogglesAndDeletesTheUsersAccounts() throws Exception {
        Device device = signUp();
        AddAccountActivity screen = openRow(device, AccountDetailData.SOCIAL_ACCOUNTS, AddAccountActivity.class);
        assertOneBackArrow(screen);
        ListView accounts = screen.findViewById(R.id.add_account_listview);
        waitFor("the user's accounts", () -> accounts.getAdapter() != null);
        assertEquals(0, accounts.getAdapter().getCount());

        screen.findViewById(R.id.add_account_network).performClick();
        ListView networks = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_account_dialog_list);
        shadowOf(networks).performItemClick(3);
        assertEquals("Website", ((TextView) screen.findViewById(R.id.add_account_network_text)).getText().toString());
        EditText name = screen.findViewById(R.id.add_account_account_text);
        name.setText("www.sam.example");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the added account", () -> accounts.getAdapter().getCount() == 1);
        assertTrue(serverGet("SocialAccount/index.json", device).contains("www.sam.example"));

        shadowOf(accounts).performItemClick(0);
        waitFor("the account switched off", () -> serverGet("SocialAccount/index.json", device).contains("\"isOn\":false"));

        accounts.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(accounts, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.modal_menu_delete, 0);
        assertEquals(0, accounts.getAdapter().getCount());
        waitFor("the account deleted", () -> serverGet("SocialAccount/index.json", device).contains("\"isDeleted\":true"));
    }

    @Test
    public void updateLocationRowSetsTheCityOfAPostalCode() {
        Device device = signUp();
        SignUpTwoActivity location = openRow(device, AccountDetailData.UPDATE_LOCATION, SignUpTwoActivity.class);
        assertEquals(app.getString(R.string.title_update_location), location.getSupportActionBar().getTitle());
        ((EditText) location.findViewById(R.id.signup_two_zipcode)).setText("78666");
        location.findViewById(R.id.signup_two_next_button).performClick();
        waitFor("the updated user", location::isFinishing);

        shadowOf(detail).receiveResult(opened, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        assertEquals("San Marcos, Texas", ((TextView) detail.findViewById(R.id.account_detail_city_state)).getText().toString());
    }
}
