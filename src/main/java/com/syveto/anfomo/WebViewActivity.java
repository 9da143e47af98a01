package com.syveto.anfomo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.syveto.anfomo.model.Shareable;
import com.syveto.anfomo.model.ShareableLink;

/**
 * The sharing work itself comes from SocialShareActivity; this class supplies the link and the
 * Twitter callback and routes menu clicks.
 */
public class WebViewActivity extends SocialShareActivity implements MenuItem.OnMenuItemClickListener {

	public static final String TAG = WebViewActivity.class.getSimpleName();

	private ShareableLink _shareLink;

	/**
	 * Kept so the anonymous WebView clients below can reach the activity.
	 */
	private final Activity _activity = this;

	public String PriorViewTagAccountNotLoggedIn = "PriorViewTagAccountNotLoggedIn";
	public String PriorViewTagAccountEcho = "PriorViewTagAccountEcho";

	private String _stringURL = null;
	private WebView _wv = null;

	/**
	 * Extra key shared with callers such as WavesActivity, which put the URL under it.
	 */
	public static final String getFlagForWebURL() {
		return "com.syveto.anfomo.intent.WebViewActivity.web_url";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and the layout work.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();

		// Disable the default and enable the custom
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setCustomView(R.layout.ab_logo);
		actionBar.setDisplayShowCustomEnabled(true);

		ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
		actionBar.setBackgroundDrawable(background);

		// Get the back button
		View backButtonLayout = actionBar.getCustomView().findViewById(R.id.back_button_layout);
		backButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Share Icon
		ImageView shareIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.menu_icon_1);
		shareIcon.setImageResource(R.drawable.share);
		View shareIconLayout = actionBar.getCustomView().findViewById(R.id.menu_icon_1_layout);
		shareIconLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				genericShare();

			}
		});

		Intent i = getIntent();
		_stringURL = i.getStringExtra(getFlagForWebURL());
		if (!_stringURL.startsWith("http")) {
			_stringURL = "http://" + _stringURL;
		}

		// Built from the normalized URL, so a share matches what the WebView loads.
		_shareLink = new ShareableLink(_stringURL);

		Log.d(TAG, "onCreate for webview HIT! share link is: " + _shareLink);
		loadWebView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateShareMenu(menu, this);
		// The share items; this screen gives no directions.
		menu.removeItem(R.id.generic_share_directions);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();

		if (id == R.id.generic_share_facebook) {
			postToFacebook();
		} else if (id == R.id.generic_share_twitter) {
			(new CredentialTask()).execute();
		} else if (id == R.id.generic_share_email) {
			shareViaEmail();
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public String getAuthorizationUrl() {
		// Twitter authorization returns to the same callback used for sharing echoes.
		return getShareEchoTwitterCallback();
	}

	@Override
	public Shareable getShareableObject() {
		return _shareLink;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView() {
		_wv = new WebView(this);
		_wv.loadUrl(_stringURL);

		_wv.setBackgroundColor(getResources().getColor(R.color.fomo_dark_blue));
		// JavaScript and DOM storage let script-driven pages work; the lint warning for JavaScript
		// is suppressed on this method.
		_wv.getSettings().setJavaScriptEnabled(true);
		_wv.getSettings().setDomStorageEnabled(true);
		_wv.getSettings().setBuiltInZoomControls(true);
		// Wide viewport with overview mode opens pages zoomed out to the screen width, and the
		// built-in zoom controls let the user zoom in.
		_wv.getSettings().setUseWideViewPort(true);
		_wv.getSettings().setLoadWithOverviewMode(true);

		_wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales: WebView's 0-100
				// becomes the activity's 0-10000.
				// The progress meter will automatically disappear when we reach 100%
				_activity.setProgress(progress * 100);
			}
		});

		_wv.setWebViewClient(new WebViewClient() {
			// A load error only shows a short toast with the description and does not close the
			// screen.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(_activity, description, Toast.LENGTH_SHORT).show();
			}
		});

		this.setContentView(_wv);
	}
}
