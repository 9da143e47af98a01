/*
 * Shows one connected user's profile: name, location, gender and pro marks, a per-digit echo
 * counter, photo and social accounts. The connection comes from the launching intent; a missing
 * connected user is replaced by an empty User so later reads of the name do not fail on null.
 * Sharing options appear only when the connection is pro; Facebook, Twitter and email share the
 * connected user through the SocialShareActivity hooks getShareableObject and getAuthorizationUrl.
 * Tapping a social account logs an analytics view, then either asks for confirmation before adding
 * a contact or adds the social media account directly, depending on the account type.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syveto.anfomo.adapters.SocialAccountAdapter;
import com.syveto.anfomo.controller.AddSocialAccountController;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.model.FomoServiceLevel;
import com.syveto.anfomo.model.Gender;
import com.syveto.anfomo.model.Shareable;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.User;
import com.syveto.anfomo.model.UserConnection;

import net.knuckleheads.khtoolbox.utility.KHLimitedBitmapCache;

public class UserConnectionActivity extends SocialShareActivity implements MenuItem.OnMenuItemClickListener,
      AdapterView.OnItemClickListener {

   private ImageView _image;
   private ListView _listView;
   private UserConnection _connection;
   private SocialAccountAdapter _socialAdapter;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.user_connection);

      _image = (ImageView) findViewById(R.id.user_connection_inspect_image);
      _listView = (ListView) findViewById(R.id.user_connection_inspect_social_listview);

      // Get the connection object.
      _connection = populateUserConnectionFromIntent(getIntent());

      // Fall back to an empty user if the connection has none.
      if (_connection.getConnectedUser() == null) {
         _connection.setConnectedUser(new User(null));
      }

      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setIcon(R.drawable.spacer);
      actionBar.setTitle(_connection.getConnectedUser().getName());

      Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
      actionBar.setBackgroundDrawable(background);

      setupUserDetails();
      // Forces onPrepareOptionsMenu to run again so share items follow the pro state of this
      // connection.
      invalidateOptionsMenu();

      // Build the social accounts list.
      _socialAdapter = new SocialAccountAdapter(UserConnectionActivity.this, _connection.getSocialAccounts(), false,
            null);
      _listView.setAdapter(_socialAdapter);
      _listView.setOnItemClickListener(this);

      // With no accounts, a "<name> + message" text replaces the list; INVISIBLE hides the list
      // but keeps its space in the layout.
      if (_socialAdapter.getCount() == 0) {
         TextView noAccounts = (TextView) findViewById(R.id.user_connection_inspect_no_social_accounts);
         noAccounts.setText(_connection.getConnectedUser().getName() + " "
               + getResources().getString(R.string.user_inspect_no_accounts));
         noAccounts.setVisibility(View.VISIBLE);
         _listView.setVisibility(View.INVISIBLE);
      }

      new LoadImageTask().execute();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.generic_share, menu);

      MenuItem item = menu.findItem(R.id.generic_share_facebook);
      item.setOnMenuItemClickListener(this);

      item = menu.findItem(R.id.generic_share_twitter);
      item.setOnMenuItemClickListener(this);

      item = menu.findItem(R.id.generic_share_email);
      item.setOnMenuItemClickListener(this);

      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // All five share-related items use one flag, so a non-pro connection shows none of them.
      boolean visible = _connection.isPro();

      menu.findItem(R.id.generic_share_share).setVisible(visible);
      menu.findItem(R.id.generic_share_directions).setVisible(visible);
      menu.findItem(R.id.generic_share_facebook).setVisible(visible);
      menu.findItem(R.id.generic_share_twitter).setVisible(visible);
      menu.findItem(R.id.generic_share_email).setVisible(visible);

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean returnValue = false;
      int id = item.getItemId();

      if (id == android.R.id.home) {
         finish();
         returnValue = true;
      } else if (id == R.id.generic_share_share) {
         // Consumed here with no further action.
         returnValue = true;
      } else if (id == R.id.generic_share_directions) { // Directions.
         User user = _connection.getConnectedUser();
         // Directions use the connected user's last known latitude and longitude.
         handleDirections(user.getName(), user.getLastLatitude(), user.getLastLongitude());
         returnValue = true;
      } else {
         returnValue = super.onOptionsItemSelected(item);
      }

      return returnValue;
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      // Returning false for other items lets normal menu handling, and so onOptionsItemSelected,
      // deal with them.
      boolean returnValue = true;
      int id = item.getItemId();

      if (id == R.id.generic_share_facebook) {
         postToFacebook();
      } else if (id == R.id.generic_share_twitter) {
         // Twitter sharing goes through CredentialTask rather than a direct call.
         new CredentialTask().execute();
      } else if (id == R.id.generic_share_email) {
         shareViaEmail();
      } else {
         returnValue = false;
      }

      return returnValue;
   }

   private void setupUserDetails() {
      User user = _connection.getConnectedUser();

      // The user's name.
      TextView text = (TextView) findViewById(R.id.user_connection_inspect_name);
      text.setText(user.getName());

      // Locale.
      text = (TextView) findViewById(R.id.user_connection_inspect_city_state);
      // Joined as "city, state country"; null fields appear as the text "null".
      text.setText(user.getCity() + ", " + user.getState() + " " + user.getCountry());

      // Country.
      text = (TextView) findViewById(R.id.user_connection_inspect_country);
      text.setText(user.getCountry());

      // Any gender other than MALE, null included, gets the female icon.
      if (user.getGender() == Gender.MALE) {
         ((ImageView) findViewById(R.id.user_connection_inspect_detail_gender_image))
               .setImageResource(R.drawable.account_gender_male);
      } else {
         ((ImageView) findViewById(R.id.user_connection_inspect_detail_gender_image))
               .setImageResource(R.drawable.account_gender_female);
      }

      // The pro badge is hidden only for NORMAL; every other service level shows it.
      if (user.getServiceLevel() == FomoServiceLevel.NORMAL) {
         findViewById(R.id.user_connection_inspect_pro_image).setVisibility(View.GONE);
      } else {
         findViewById(R.id.user_connection_inspect_pro_image).setVisibility(View.VISIBLE);
      }

      // Fill the counter cells from the last one (8) backwards, one digit each, starting with the lowest digit.
      String connectionCounter = new StringBuilder(user.getEchoCount() + "").reverse().toString();
      Resources res = getResources();
      String packageName = getPackageName();
      int length = connectionCounter.length();

      for (int i = 0; i < length; i++) {
         char digit = connectionCounter.charAt(i);
         int idPosition = AccountDetailActivity.NUMBER_OF_CONNECTION_CELLS - i;

         // Digits beyond the available cells are dropped, so only the lowest N digits are shown.
         if (idPosition < 1) {
            break;
         }

         String uri = "id/user_connection_inspect_connection_cell_" + idPosition;
         // Looks the cell's view id up by name at runtime; a name with no matching view is skipped
         // by the null check below.
         int key = res.getIdentifier(uri, null, packageName);

         text = (TextView) findViewById(key);

         if (text != null) {
            text.setText(digit + "");
         }
      }
   }

   @Override
   public String getAuthorizationUrl() {
      // Supplies SocialShareActivity with the Twitter callback for connection-detail shares.
      return getShareConnectionDetailTwitterCallback();
   }

   @Override
   public Shareable getShareableObject() {
      // The connected user is the object shared on Facebook, Twitter or email.
      return _connection.getConnectedUser();
   }

   private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

      @Override
      protected Bitmap doInBackground(Void... params) {
         // Downloads the user's photo downsampled by a factor of 2 through the limited bitmap
         // cache.
         return KHLimitedBitmapCache.retrieveBitmapForUrlWithDownsample(_connection.getConnectedUser().getUrlForImage(),
               2);
      }

      @Override
      protected void onPostExecute(Bitmap image) {
         dismissProgressDialog();
         // A null result clears the image view and also shows a toast.
         _image.setImageBitmap(image);

         if (image == null) {
            Toast.makeText(UserConnectionActivity.this, R.string.ping_detail_image_download_error, Toast.LENGTH_SHORT)
                  .show();
         }
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      final SocialAccount socialAccount = (SocialAccount) _socialAdapter.getItem(position);

      // Report the click for data tracking.
      AnalyticsRequestController arc = new AnalyticsRequestController(this, getDeviceFromSharedPreferences().getToken());
      // The view is reported before either branch runs, whether or not the user confirms the
      // dialog below.
      arc.initiateRequestForSocialContentView(String.valueOf(socialAccount.getId()), null);
      
      // Account types that need user authorization get a confirmation dialog and are added as a
      // contact; all others are added straight away.
      if (socialAccount.getSocialAccountType().isTypeThatRequiresUserAuthorization()) {
         Resources res = getResources();

         // Confirm before adding the account as a contact.
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.social_account_verify_title);
         builder.setMessage(res.getString(R.string.social_account_verify_insert_message_p1) + " "
               + _connection.getConnectedUser().getName() + " "
               + res.getString(R.string.social_account_verify_insert_message_p2));
         builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
         });
         builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Runs only on Yes; Cancel just closes the dialog.
               AddSocialAccountController.addContact(UserConnectionActivity.this, socialAccount, _connection
                        .getConnectedUser().getName());
            }
         });

         builder.show();
      } else {
         AddSocialAccountController.addSocialMediaAccount(this, socialAccount, _connection.getConnectedUser().getName());
      }
   }
}
