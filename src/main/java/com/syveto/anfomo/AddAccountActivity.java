/*
 * Lists the user's social accounts and lets them add, toggle and delete them in a slide-down
 * editor. onCreate reads the payment flag and device from the intent and starts
 * GetSocialIndexTask; handleAccountTypes builds the type adapter and then starts
 * GetUsersSocialAccountsTask; handleUserAccounts builds the account list, measures the layout
 * heights and opens the editor when the list is empty. Picking a network in the dialog enables the
 * name field, and Done or Save hides the editor and runs SaveSocialAccountTask. Every task shares
 * one SocialAccountController, created by whichever task runs first, and _isAddLayoutShowing
 * decides which menu items show.
 */
package com.syveto.anfomo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveto.anfomo.adapters.SocialAccountAdapter;
import com.syveto.anfomo.adapters.SocialAccountTypeAdapter;
import com.syveto.anfomo.controller.user.SocialAccountController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.SocialAccountType;

import java.util.List;

public class AddAccountActivity extends FomoActivity implements View.OnClickListener, SocialAccountController.AddSocialCallback, SocialAccountAdapter.DeleteAccountCallback
{
	/**
	 * Intent extra key read in onCreate, defaulting to false when absent; the value is passed to
	 * both adapters.
	 */
	public static final String IS_PAYMENT_FLAG = "com.syveto.anfomo.addaccountactivity.ispayment";
	private boolean _isPayment; // whether this activity is being used to add payment social media
	
	/**
	 * Its token is read each time a task creates the controller, so it must be non-null before any
	 * task runs.
	 */
	private Device _device;
	
	/**
	 * Created lazily inside doInBackground with this activity as both context and callback; later
	 * tasks reuse it.
	 */
	private SocialAccountController _socialAccountController;
	private SocialAccountTypeAdapter _socialTypeAdapter;
	private SocialAccountAdapter _socialAdapter;
	
	/**
	 * Kept so dismissAlertDialog can close the network chooser once a type is picked; null when
	 * none is open.
	 */
	private AlertDialog _dialogChoice;
	private TextView _networkText;
	private EditText _accountText;
	private ListView _userAccountList;
	private View _topLayout;
	
	/**
	 * Measured once in handleUserAccounts and zero until then, so an earlier showEditor or
	 * hideEditor moves nothing.
	 */
	private float _topLayoutHeight;
	/**
	 * List height measured in handleUserAccounts while the top layout is still visible.
	 */
	private float _listHeightAtStart;
	
	/**
	 * Shared by all three animators in showEditor and hideEditor so the panel and list move in
	 * step.
	 */
	private static final long ANIMATION_TIME_IN_MS = 800;
	private boolean _isAddLayoutShowing; // whether the layout to add a new account is showing, if so, menu items should be set accordingly
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);
		
		Log.i("FOMO ADD ACCOUNT", "onCreate HIT!");
		
		Intent intent = getIntent();
		_isPayment = intent.getBooleanExtra(IS_PAYMENT_FLAG, false);
		_device = populateDeviceFromIntent(intent);
		
		_isAddLayoutShowing = false;
		_userAccountList = (ListView) findViewById(R.id.add_account_listview);
		_topLayout = findViewById(R.id.add_account_top_layout);
		
        findViewById(R.id.add_account_network).setOnClickListener(this);
		_networkText = (TextView) findViewById(R.id.add_account_network_text);
		
		// Hide the editor and save the account when 'Done' is pressed in the EditText
		_accountText = (EditText)findViewById(R.id.add_account_account_text);
		// Stays disabled until a network type is chosen in the dialog, so a name cannot be typed
		// without a type.
		_accountText.setEnabled(false);
		_accountText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // Returning false for other actions leaves them to the default editor handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) // handle done action from keypad
                {
                    // false keeps the typed text, which saveSocialAccount reads next;
                    // SaveSocialAccountTask clears it afterwards.
                    hideEditor(false);
                    
                    saveSocialAccount();
                    handled = true;
                }
                
                return handled;
            }
        });
		
		// set logo and back button
		ActionBar actionBar = getSupportActionBar();
		
		// The up arrow arrives in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.spacer);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.ab_logo);
        actionBar.setDisplayShowCustomEnabled(true);
        // The up arrow goes back; ab_logo's own arrow would be a second one.
        actionBar.getCustomView().findViewById(R.id.back_button_layout).setVisibility(View.GONE);
		
		Drawable abBg = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
		actionBar.setBackgroundDrawable(abBg);
		
		// Get types of social media
		new GetSocialIndexTask().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_account, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Add shows only while the editor is hidden, Save and Cancel only while it shows;
		// showEditor and hideEditor call invalidateOptionsMenu to rerun this.
		menu.findItem(R.id.add_account_menu_add).setVisible(!_isAddLayoutShowing);
		menu.findItem(R.id.add_account_menu_save).setVisible(_isAddLayoutShowing);
		menu.findItem(R.id.add_account_menu_cancel).setVisible(_isAddLayoutShowing);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result = true;
		
		if (id == android.R.id.home)
		{
			// Closes the screen and returns to the previous activity.
			finish();
		}
		else if (id == R.id.add_account_menu_add)
		{
			Log.i("FOMO ADD ACCOUNT", "Adding new account");
			showEditor();
		}
		else if (id == R.id.add_account_menu_save)
		{
			// Same order as the keyboard Done action: hide without clearing, then save.
			hideEditor(false);
			saveSocialAccount();
		}
		else if (id == R.id.add_account_menu_cancel)
		{
			// true resets the fields once the slide-out animation ends, since nothing is saved.
			hideEditor(true);
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	public void showEditor()
	{
		// Move top layout from above the screen to its visible spot at the top of the screen
		// and shift the list down below it
		_topLayout.setY(-_topLayoutHeight);
		// Placed above the screen before it becomes visible so it never appears at its final spot
		// before the slide.
		_topLayout.setVisibility(View.VISIBLE);
		
		// Adjust list height
		ObjectAnimator listAnim = 
		ObjectAnimator.ofFloat(_userAccountList, 
							   "translationY", 
							   0f,
							   _topLayoutHeight);
		listAnim.setDuration(ANIMATION_TIME_IN_MS);
		listAnim.start();
		
		// With a 1000 px list and a 200 px panel, height goes 1200 to 1000 while translation goes
		// 0 to 200, so the list's bottom edge stays at 1200 throughout.
		ValueAnimator vAnim = ValueAnimator.ofInt((int) (_listHeightAtStart + _topLayoutHeight), (int) _listHeightAtStart);
		vAnim.setDuration(ANIMATION_TIME_IN_MS);
		vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
	            int val = (Integer) animation.getAnimatedValue();
	            // Fresh params each frame set only width and height; earlier layout params are
	            // replaced.
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, val);
	            _userAccountList.setLayoutParams(params);
	        }
	    });
		vAnim.start();
		
		// move top layout down
		ObjectAnimator anim = 
		ObjectAnimator.ofFloat(_topLayout, 
							   "translationY", 
							   -_topLayoutHeight, 0f);
		anim.setDuration(ANIMATION_TIME_IN_MS);
		anim.start();
		
		// Set at the start of the animation, not its end, so the menu switches immediately.
		_isAddLayoutShowing = true;
		invalidateOptionsMenu();
	}

	/**
	 * clearEditor chooses whether the network and name fields are reset after the panel slides
	 * away.
	 */
	public void hideEditor(final boolean clearEditor)
	{		
		// hide adding account layout after save/cancel
		ObjectAnimator anim = 
		ObjectAnimator.ofFloat(_topLayout, 
							   "translationY", 
							   0f, -_topLayoutHeight);
		anim.setDuration(ANIMATION_TIME_IN_MS);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation)
			{
				
			}
			@Override
			public void onAnimationRepeat(Animator animation)
			{
				
			}
			@Override
			public void onAnimationCancel(Animator animation)
			{
				
			}
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Reset at the end so the text stays visible while the panel slides out.
				if (clearEditor)
				{
					_networkText.setText("");
					_accountText.setText("");
					_accountText.setHint(R.string.add_account_account_name);
					_accountText.setEnabled(false);
				}
			}
		});
		anim.start();
		
		// bring list back to top
		ObjectAnimator listAnim = 
		ObjectAnimator.ofFloat(_userAccountList, 
							   "translationY", 
							   _topLayoutHeight,
							   0f);
		listAnim.setDuration(ANIMATION_TIME_IN_MS);
		listAnim.start();
		
		// Reverse of showEditor: with the same numbers, height 1000 to 1200 while translation 200
		// to 0.
		ValueAnimator vAnim = ValueAnimator.ofInt((int)(_listHeightAtStart), (int) (_listHeightAtStart + _topLayoutHeight));
		vAnim.setDuration(ANIMATION_TIME_IN_MS);
		vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
	            int val = (Integer) animation.getAnimatedValue();
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, val);
	            _userAccountList.setLayoutParams(params);
	        }
	    });
		vAnim.start();
		
		// Cleared right away so Add returns to the menu before the animation finishes.
		_isAddLayoutShowing = false;
		invalidateOptionsMenu();
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Only the network row registers this activity as its click listener.
		if (id == R.id.add_account_network)
		{
			Log.i("FOMO ADD ACCOUNT", "Showing account types alert");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.add_account_select_one);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.add_account_dialog, null);
			
			ListView list = (ListView) dialogLayout.findViewById(R.id.add_account_dialog_list);
			// _socialTypeAdapter is null until handleAccountTypes runs, and the dialog list shows
			// nothing before then.
			list.setAdapter(_socialTypeAdapter);
			list.setOnItemClickListener(_dialogClickListener);
			
			builder.setView(dialogLayout);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			// show() returns the dialog, kept so the item listener can dismiss it.
			_dialogChoice = builder.show();
		}
	}

	private AdapterView.OnItemClickListener _dialogClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position indexes _socialTypeAdapter because the dialog list uses that adapter.
			SocialAccountType sat = (SocialAccountType) _socialTypeAdapter.getItem(position);
			Log.i("FOMO ADD ACCOUNT", "social account type @ onClick 2: " + sat.getName());
			
			// The type's name is stored as text; SaveSocialAccountTask turns it back into a type
			// with getSocialAccountTypeForName.
			_networkText.setText(sat.getName());
			
    		// Enabling EditText
    		_accountText.setFocusable(true);
			_accountText.setFocusableInTouchMode(true);
			_accountText.setEnabled(true);
			
			// show correct hint text
			_accountText.setHint(sat.getPlaceholderText());
			
			// show correct input type
			_accountText.setInputType(sat.getTextInputType());
			
			// focus on edittext
			_accountText.post(new Runnable()
			{
	    	    @Override
	    	    public void run()
	    	    {
	    	    	// Posted so focus is requested after the enable and input type changes take
	    	    	// effect.
	    	    	_accountText.requestFocus();
	    	    }
	    	});
			
			dismissAlertDialog();
		}
	};
	
	private void saveSocialAccount()
	{
		// The network is known only by the name shown in _networkText.
		String accountType = _networkText.getText().toString();
		String accountName = _accountText.getText().toString();
		
		// Both fields must be non-empty; a chosen network with a blank name shows the error dialog
		// and sends nothing.
		if (accountType != null && !accountType.equals("") && accountName != null && !accountName.equals(""))
		{
			// Order matters: doInBackground reads the type at index 0 and the name at index 1.
			new SaveSocialAccountTask().execute(accountType, accountName);
		}
		else
		{
			showErrorDialog(R.string.signup_validation_error_title, R.string.add_account_error_text);
		}
	}
	
	private void dismissAlertDialog()
	{
		// Nulled after dismissing so a second call does nothing.
		if (_dialogChoice != null)
		{
			_dialogChoice.dismiss();
			_dialogChoice = null;
        }
	}
	
	@Override
	public void showErrorToUser(final String errorMessage)
	{
		// runOnUiThread lets this be called from any thread, including doInBackground.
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
	
	// called when type indexes are returned
	@Override
	public void handleAccountTypes(List<SocialAccountType> types)
	{
		// Built before the accounts request starts, so the type dialog and the save lookup have
		// data once accounts load.
		_socialTypeAdapter = new SocialAccountTypeAdapter(this, types, _isPayment);
		
		new GetUsersSocialAccountsTask().execute();
	}
	
	// called when social accounts are added
	@Override
	public void handleAddAccount(final SocialAccount socialAccount)
	{
		// Closes the dialog from SaveSocialAccountTask.onPreExecute.
		dismissProgressDialog();
		
		// If the account list has not loaded yet, the new account is not added locally.
		if (_socialAdapter != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Added on the UI thread together with the notify.
					_socialAdapter.addSocialAccount(socialAccount);
					_socialAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	// called when user accounts are returned
	@Override
	public void handleUserAccounts(List<SocialAccount> accounts)
	{
		// This activity is passed as the adapter's DeleteAccountCallback, which leads to
		// handleDeleteAccounts.
		_socialAdapter = new SocialAccountAdapter(this, accounts, _isPayment, this);
		
		dismissProgressDialog();
		
		runOnUiThread(new Runnable() // handle layout stuff in ui thread
		{
			@Override
			public void run()
			{
				// Measured here, once, while the top layout is still laid out; every later
				// animation uses these values.
				_topLayoutHeight = _topLayout.getHeight();
				_listHeightAtStart = _userAccountList.getHeight();
				
				// Hidden only after measuring, since a GONE view's height would no longer reflect
				// the panel.
				_topLayout.setVisibility(View.GONE);
				_userAccountList.setVisibility(View.VISIBLE);
				
				_userAccountList.setAdapter(_socialAdapter);
				_userAccountList.setOnItemClickListener(_userAccountClickListener);
				_userAccountList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				// The adapter handles multi-select mode, set by CHOICE_MODE_MULTIPLE_MODAL on the
				// line above.
				_userAccountList.setMultiChoiceModeListener(_socialAdapter);
				
				// if the user has no accounts, then the editor should be shown first
				if (_socialAdapter.getCount() == 0)
				{
					// An empty list opens the editor straight away, using the heights just
					// measured.
					showEditor();
				}
			}
		});
	}
	
	private AdapterView.OnItemClickListener _userAccountClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Toggles the row's state in the adapter and returns that account, which is sent as
			// is.
			SocialAccount sa = _socialAdapter.toggleOnOrOffForPosition(position);
			
			Log.i("FOMO ADD ACCOUNT", "onclicklistener 1: position: " + position + " social account: " + sa);
			
			// send the updated account
			new UpdateSocialAccountTask().execute(sa);
		}
	};

	@Override
	public void handleDeleteAccounts(List<SocialAccount> toDelete)
	{
		// Copied into an array because AsyncTask.execute takes varargs.
		SocialAccount[] socialAccounts = toDelete.toArray(new SocialAccount[toDelete.size()]);
		new DeleteSocialAccountTask().execute(socialAccounts);
	}
	
	private class DeleteSocialAccountTask extends AsyncTask<SocialAccount, Void, Void>
	{
		@Override
		protected Void doInBackground(SocialAccount... params)
		{
			// Same lazy controller creation as in every other task; whichever runs first builds
			// it.
			if (_socialAccountController == null)
			{
				_socialAccountController = new SocialAccountController(AddAccountActivity.this, AddAccountActivity.this, _device.getToken());
			}
			
			_socialAccountController.initiateRequestForDeleteAccounts(params);
			
			return null;
		}
	}
	
	private class UpdateSocialAccountTask extends AsyncTask<SocialAccount, Void, Void>
	{
		@Override
		protected Void doInBackground(SocialAccount... params)
		{
			// Only the first account passed is updated.
			SocialAccount sa = params[0];
			if (_socialAccountController == null)
			{
				_socialAccountController = new SocialAccountController(AddAccountActivity.this, AddAccountActivity.this, _device.getToken());
			}
			
			_socialAccountController.initiateRequestForUpdateSocialAccount(sa);
			
			return null;
		}
	}
	
	private class SaveSocialAccountTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground; handleAddAccount or showErrorToUser
			// closes it.
			showProgressDialog(R.string.please_wait, R.string.saving_data);
		}
		
		@Override
		protected Void doInBackground(String... params)
		{
			String accountType = params[0];
			String accountName = params[1];
			
			if (_socialAccountController == null)
			{
				_socialAccountController = new SocialAccountController(AddAccountActivity.this, AddAccountActivity.this, _device.getToken());
			}
			
			// Resolves the name shown in _networkText back to its type; needs _socialTypeAdapter
			// from handleAccountTypes.
			SocialAccountType socialAccountType = _socialTypeAdapter.getSocialAccountTypeForName(accountType);
			_socialAccountController.initiateRequestForAddingSocialAccount(socialAccountType, accountName);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs once doInBackground returns; hideEditor(false) kept the fields, so they are
			// reset here.
			_networkText.setText("");
			_accountText.setText("");
			_accountText.setHint(R.string.add_account_account_name);
			_accountText.setEnabled(false);
		}
	}
	
	private class GetUsersSocialAccountsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			if (_socialAccountController == null)
			{
				_socialAccountController = new SocialAccountController(AddAccountActivity.this, AddAccountActivity.this, _device.getToken());
			}
			
			// Started only from handleAccountTypes, so account types exist before this request.
			_socialAccountController.initiateRequestForSocialIndex();
			
			return null;
		}
	}
	
	private class GetSocialIndexTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// Closed by handleUserAccounts or showErrorToUser.
			showProgressDialog(R.string.please_wait, R.string.retrieving_data);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			if (_socialAccountController == null)
			{
				_socialAccountController = new SocialAccountController(AddAccountActivity.this, AddAccountActivity.this, _device.getToken());
			}
			
			// Its result reaches handleAccountTypes, which starts the next step of the load chain.
			_socialAccountController.initiateRequestForSocialTypeIndex();
			
			return null;
		}
	}
}
