/*
 * Shows a user's profile, pings and social accounts, reached either from intent extras carrying
 * the device, user and ping id, or from a share link whose data URI holds the user id in its "i"
 * query parameter. Loading runs as a chain: a user load task asks UserController for the user,
 * handleUser fills the views and starts LoadPingTask, handleUserPings attaches the ping list and
 * starts LoadSocialAccountsTask, and handleUserSocialAccounts attaches the account list and starts
 * LoadImageTask, which closes the progress dialog opened at the start. All tasks share the
 * _device, _user and _userController fields, and the controller needs _device set before it is
 * first created. Errors from the controller close the dialog through showErrorToUser.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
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
import com.syveto.anfomo.adapters.UserInspectPingAdapter;
import com.syveto.anfomo.controller.AddSocialAccountController;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.UserController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.FomoServiceLevel;
import com.syveto.anfomo.model.Gender;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.Shareable;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.User;

import java.util.List;

import net.knuckleheads.khtoolbox.utility.KHLimitedBitmapCache;

/**
 * Implementation of {@link UserController.UserCallback} to load and display the details for a given {@link User}.
 */
public class UserInspectActivity extends SocialShareActivity implements MenuItem.OnMenuItemClickListener, UserController.UserCallback, AdapterView.OnItemClickListener
{
	/**
	 * Supplies the token for the user controller and for analytics; taken from the intent extras,
	 * or on the share route read from disk on a background thread.
	 */
	private Device _device;
	private User	_user;
	/**
	 * Created once by initializeUserController and then reused by every load task; its results
	 * come back through this activity's UserCallback methods.
	 */
	private UserController _userController;
	/**
	 * Only the intent route sets this; it is sent with social content view analytics in
	 * onItemClick.
	 */
	private String _pingId;
	/**
	 * When true, setupUserDetails sets the action bar title itself, because on the intent route
	 * onCreate already set it from the extras.
	 */
	private boolean _isFromShare;
	private SocialAccountAdapter _socialAdapter;
	private UserInspectPingAdapter _pingAdapter;
	private ListView _socialList;
	private ListView _pingList;
	private ImageView _image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_inspect);

		Log.d("FOMO ACCOUNT INSPECT", "HIT!");
		
		_image = (ImageView)this.findViewById(R.id.user_inspect_image);
		_socialList = (ListView)this.findViewById(R.id.user_inspect_social_listview);
		_pingList = (ListView)this.findViewById(R.id.user_inspect_ping_listview);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.spacer);
		
		Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
		actionBar.setBackgroundDrawable(colorDrawable);
		
		Intent callingIntent = getIntent();
		Uri uri = callingIntent.getData();
		// A data URI means a share link opened the activity, so only the user id is known here and
		// the device is loaded later in LoadUserTaskFromShare.
		if(uri != null)
		{
			_isFromShare = true;
			String id = uri.getQueryParameter("i");
			new LoadUserTaskFromShare().execute(id);
		}
		else
		{
			_isFromShare = false;
			_device = populateDeviceFromIntent(callingIntent);
			_user = populateUserFromIntent(callingIntent);
			_pingId = callingIntent.getStringExtra("com.syveto.anfomo.model.ping");
			// The user is already known from the extras, so the title is set now rather than after
			// loading.
			actionBar.setTitle(_user.getName());
			new LoadUserTask().execute();
		}		
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		Uri uri = intent.getData();	
		// Redirects to getAuthorizationUrl belong to the Twitter share flow and go to the
		// superclass instead of reloading the user.
		if(uri != null && uri.toString().startsWith(getAuthorizationUrl()))
		{
			// This must be a Twitter authorization callback
			super.onNewIntent(intent);
			return;
		}

		_isFromShare = true;
		// The previous user is replaced by a placeholder until handleUser delivers the loaded one;
		// the existing _userController is kept, because initializeUserController only builds one
		// when none exists.
		_user = new User(null);
		setupUserDetails(true);	
		_image.setImageDrawable(null);
		String id = uri != null ? uri.getQueryParameter("i") : null;
		// With no URI or no "i" parameter nothing is loaded and the cleared views stay blank.
		if(id != null)
		{
			new LoadUserTaskFromShare().execute(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		// Only the three share items get this listener, so they are handled in onMenuItemClick;
		// home, the share parent and directions reach onOptionsItemSelected.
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consume = false;
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			finish();
			consume = true;
		}
		else if(itemId == R.id.generic_share_share)
		{
			// Eat it :)
			consume = true;
		}
		else if(itemId == R.id.generic_share_directions)
		{
			// Directions use the loaded user's last known coordinates.
			handleDirections(_user.getName(), _user.getLastLatitude(), _user.getLastLongitude());
			consume = true;
		}
		else
		{
			consume = super.onOptionsItemSelected(item);
		}
		
		return consume;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		boolean consume = false;
		
		int itemId = item.getItemId();
		if(itemId == R.id.generic_share_facebook)
		{
			postToFacebook();
			consume = true;
		}
		else if(itemId == R.id.generic_share_twitter)
		{
			// Twitter sharing starts with CredentialTask; its authorization redirect comes back
			// through the URL check in onNewIntent.
			new CredentialTask().execute();
			consume = true;
		}
		else if(itemId == R.id.generic_share_email)
		{
			shareViaEmail();
			consume = true;
		}
		
		return consume;
	}
	
	/**
	 * With reset true every field is cleared, the gender image removed and the pro badge hidden
	 * without reading _user; with reset false the same views are filled from _user.
	 */
	private void setupUserDetails(boolean reset)
	{
		ActionBar actionBar = getSupportActionBar();
		if(reset)
		{
			actionBar.setTitle("");
		}
		else if(_isFromShare)
		{
			actionBar.setTitle(_user.getName());
		}
		TextView textBox = (TextView)findViewById(R.id.user_inspect_name);
		if(reset)
		{
			textBox.setText("");
		}
		else
		{
			textBox.setText(_user.getName());
		}
		
		textBox = (TextView)findViewById(R.id.user_inspect_birthday);
		if(reset)
		{
			textBox.setText("");
		}
		else
		{
			textBox.setText(_user.getPrintableBirthday());
		}
		
		textBox = (TextView)findViewById(R.id.user_inspect_city_state);
		if(reset)
		{
			textBox.setText("");
		}
		else
		{
			// For city "Austin", state "TX" and country "US" this shows "Austin, TX US"; the
			// country is also shown on its own below.
			textBox.setText(_user.getCity() + ", " + _user.getState() + " " + _user.getCountry());
		}
		
		textBox = (TextView)findViewById(R.id.user_inspect_country);
		if(reset)
		{
			textBox.setText("");
		}
		else
		{
			textBox.setText(_user.getCountry());
		}
		
		if(reset)
		{
			ImageView image = (ImageView)this.findViewById(R.id.user_inspect_detail_gender_image);
			image.setImageDrawable(null);
		}
		else
		{
			// Any gender other than MALE gets the female icon.
			if (_user.getGender() == Gender.MALE)
			{
				ImageView image = (ImageView)this.findViewById(R.id.user_inspect_detail_gender_image);
				image.setImageResource(R.drawable.account_gender_male);
			}
			else
			{
				ImageView image = (ImageView)this.findViewById(R.id.user_inspect_detail_gender_image);
				image.setImageResource(R.drawable.account_gender_female);
			}			
		}
		
		if(reset)
		{
			View view = findViewById(R.id.user_inspect_pro_image);
			view.setVisibility(View.GONE);
		}
		else
		{
			// Any service level other than NORMAL shows the pro badge.
			if (_user.getServiceLevel() == FomoServiceLevel.NORMAL)
			{
				View view = findViewById(R.id.user_inspect_pro_image);
				view.setVisibility(View.GONE);
			}
			else
			{
				View view = findViewById(R.id.user_inspect_pro_image);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Called from the background thread of each load task, so _device must already be set; an
	 * empty token builds a controller without a token.
	 */
	private void initializeUserController()
	{
		if(_userController == null)
		{
			if(_device.getToken().equals(""))
			{
				_userController = new UserController(this, this);
			}
			else
			{
				_userController = new UserController(this, this, _device.getToken());
			}			
		}
	}
	
	@Override
	public void showErrorToUser(final String errorMessage)
	{
		// Controller callbacks may arrive off the UI thread, so dialog work is posted to it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dismissProgressDialog();
				showErrorDialog(R.string.error, errorMessage);
			}			
		});
	}

	@Override
	public void handleUser(final User user)
	{
		// Set before the Runnable is posted, so the ping and account tasks read the loaded user's
		// id.
		_user = user;
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				setupUserDetails(false);
				// AsyncTask must be started on the UI thread, which is why the next step in the
				// chain starts inside this Runnable.
				new LoadPingTask().execute();
			}			
		});
	}

	@Override
	public Shareable getShareableObject()
	{
		return _user;
	}

	@Override
	public String getAuthorizationUrl()
	{
		return getShareUserTwitterCallback();
	}

	@Override
	public void handlePasswordResetResponse(String response)
	{
	}
	
	private class LoadUserTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(R.string.please_wait, R.string.loading_data);			
		}
		
		@Override
		protected Boolean doInBackground(Void ... params)
		{
			initializeUserController();
			
			// An id of -1 means no usable user id; returning false makes onPostExecute show an
			// error and close the dialog.
			if(_user.getId() == -1)
			{
				return false;
			}
			
			// On success the dialog stays open; the result arrives in handleUser or
			// showErrorToUser.
			_userController.initiateRequestForUser("" + _user.getId());
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result == null || !result)
			{
				dismissProgressDialog();
				showErrorDialog(R.string.error, R.string.user_inspect_unable_to_retrieve_details);
			}
		}
	}
	
	private class LoadUserTaskFromShare extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(R.string.please_wait, R.string.loading_data);			
		}
		
		@Override
		protected Void doInBackground(String ... params)
		{
			String userId = params[0];
			CreateUserController ucc = new CreateUserController(UserInspectActivity.this, null);
			// The share path has no device in the intent, so it is read from disk here before the
			// controller is created.
			ucc.readDeviceFromDisk(UserInspectActivity.this);
			_device = ucc.getDevice();

			initializeUserController();
			
			_userController.initiateRequestForUser(userId);
			
			return null;
		}
	}
	
	private class LoadPingTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void ... params)
		{
			initializeUserController();
			
			_userController.initiateRequestForUserPings(_user.getId());
			return null;
		}
	}

	@Override
	public void handleUserPings(final List<Ping> pings)
	{
		// The adapter is built on the calling thread but attached on the UI thread, and it also
		// handles clicks on ping rows.
		_pingAdapter = new UserInspectPingAdapter(this, pings, _device);
		
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_pingList.setAdapter(_pingAdapter);
				_pingList.setOnItemClickListener(_pingAdapter);
				new LoadSocialAccountsTask().execute();
			}			
		});
	}
	
	private class LoadSocialAccountsTask extends AsyncTask<Void, Void, Void>
	{		
		@Override
		protected Void doInBackground(Void ... params)
		{
			initializeUserController();
			
			_userController.initiateRequestForUserSocialAccounts(_user.getId());
			return null;
		}
	}

	@Override
	public void handleUserSocialAccounts(final List<SocialAccount> socialAccounts)
	{
		_socialAdapter = new SocialAccountAdapter(this, socialAccounts, false, null);
		
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_socialList.setAdapter(_socialAdapter);
				// Account row clicks come to this activity's onItemClick.
				_socialList.setOnItemClickListener(UserInspectActivity.this);
				
				if(_socialAdapter.getCount() == 0)
				{
					TextView noAccountsTextView = (TextView)findViewById(R.id.user_inspect_no_social_accounts);
					noAccountsTextView.setText(_user.getName() + " " + getResources().getString(R.string.user_inspect_no_accounts));
					noAccountsTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					// Hidden again when another user, with accounts, is shown.
					findViewById(R.id.user_inspect_no_social_accounts).setVisibility(View.GONE);
				}
								
				// The image loads last, so the progress dialog from the first task stays up
				// through the whole chain.
				new LoadImageTask().execute();
			}			
		});
	}
	
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
	{
		protected Bitmap doInBackground(Void ... params)
		{
			return KHLimitedBitmapCache.retrieveBitmapForUrlWithDownsample(_user.getUrlForImage(), 2);
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// The dialog closes whether or not the download worked; a null bitmap clears the image
			// and a toast reports the failure.
			dismissProgressDialog();
			_image.setImageBitmap(result);
			if(result == null)
			{
				Toast.makeText(UserInspectActivity.this, R.string.ping_detail_image_download_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
	{		
		final SocialAccount socialAccount = (SocialAccount)_socialAdapter.getItem(pos);

		// An analytics view request is sent for every tap, before any confirmation.
		AnalyticsRequestController controller = new AnalyticsRequestController(UserInspectActivity.this, _device.getToken());
		controller.initiateRequestForSocialContentView("" + socialAccount.getId(), _pingId);
		
		// Account types that need user authorization ask for confirmation before addContact; other
		// types go straight to addSocialMediaAccount.
		if(socialAccount.getSocialAccountType().isTypeThatRequiresUserAuthorization())
		{
			// Confirm that the user wishes to add the contact
			
			Resources res = this.getResources();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.social_account_verify_title);
			
			// The message reads first part, a space, the user's name, a space, then the second
			// part.
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append(res.getString(R.string.social_account_verify_insert_message_p1));
			messageBuilder.append(" ");
			messageBuilder.append(_user.getName());
			messageBuilder.append(" ");
			messageBuilder.append(res.getString(R.string.social_account_verify_insert_message_p2));
			
			builder.setMessage(messageBuilder.toString());
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancelling only closes the dialog; nothing is added.
					dialog.dismiss();
				}
			});
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					AddSocialAccountController.addContact(UserInspectActivity.this, socialAccount, _user.getName());
				}
			});
			
			builder.show();
		}
		else
		{
			AddSocialAccountController.addSocialMediaAccount(this, socialAccount, _user.getName());
		}
		           
	}
}
