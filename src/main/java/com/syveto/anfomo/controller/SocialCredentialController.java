/*
 * Keeps a user's Twitter token and secret in memory and in private SharedPreferences, and stores a
 * Facebook access token in a separate preferences file. The Twitter pair is cached in one field.
 * The status check reads only that field, getTwitterCredentials reloads it from preferences
 * whenever it is not valid, and storing or resetting replaces it directly. Preference keys that
 * hold nothing read back as the default token and secret, so a pair that was never stored comes
 * back with status IS_DEFAULT.
 */
package com.syveto.anfomo.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SocialCredentialController
{
	/**
	 * NEED_TO_RETRIEVE means nothing is cached yet. IS_DEFAULT means either half of the cached
	 * pair equals its default, and IS_VALID means neither does.
	 */
	public enum CredentialStatus
	{
		NEED_TO_RETRIEVE, IS_DEFAULT, IS_VALID
	}

	public static class TwitterCredentials
	{
		public final String twitterToken;
		public final String twitterSecret;

		private TwitterCredentials(String twitterTokenIn, String twitterSecretIn)
		{
			this.twitterToken = twitterTokenIn;
			this.twitterSecret = twitterSecretIn;
		}
	}

	/**
	 * Fallback values when the preferences hold no Twitter pair, and also the values written by a
	 * reset.
	 */
	public static final String DEFAULT_TOKEN = "fomo_default_token";
	public static final String DEFAULT_SECRET = "fomo_default_secret";

	private static final String TOKEN_KEY = "com.syveto.anfomo.twitter.token";
	private static final String SECRET_KEY = "com.syveto.anfomo.twitter.secret";
	private static final String FACEBOOK_TOKEN = "access_token";

	private static final String TWITTER_PREFS = "com.syveto.anfomo.twitter";

	private static final String FACEBOOK_PREFS = "com.syveto.anfomo.facebook";

	private TwitterCredentials _twitterCredentials;

	/**
	 * Writes only a non-empty token that differs from the stored one, and returns whether it
	 * wrote. For example, storing the same token twice returns true and then false, and an empty
	 * or null token returns false.
	 */
	public boolean storeFacebookAccessToken(Context applicationContext, final String token)
	{
		final SharedPreferences settings = applicationContext.getSharedPreferences(FACEBOOK_PREFS, Context.MODE_PRIVATE);

		boolean didChangeToken = false;
		final String currentToken = settings.getString(FACEBOOK_TOKEN, null);

		if (!TextUtils.isEmpty(token) && !TextUtils.equals(token, currentToken))
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(FACEBOOK_TOKEN, token);
			edit.commit();
			didChangeToken = true;
		}
		return didChangeToken;
	}

	public CredentialStatus getTwitterCredentialStatus()
	{
		if (_twitterCredentials == null)
		{
			return CredentialStatus.NEED_TO_RETRIEVE;
		}
		else if (_twitterCredentials.twitterSecret.equals(DEFAULT_SECRET) || _twitterCredentials.twitterToken.equals(DEFAULT_TOKEN))
			return CredentialStatus.IS_DEFAULT;
		else
			return CredentialStatus.IS_VALID;
	}

	/**
	 * Returns the cached pair when it is valid. Otherwise it replaces the cache with whatever the
	 * preferences hold, which is the defaults if nothing was stored.
	 */
	public TwitterCredentials getTwitterCredentials(Context appContext)
	{
		TwitterCredentials creds;
		if (getTwitterCredentialStatus() == CredentialStatus.IS_VALID)
		{
			creds = _twitterCredentials;
		}
		else
		{
			// Not loaded yet or still default, grab from the preferences.
			String tToken = getTwitterToken(appContext);
			String tSecret = getTwitterSecret(appContext);
			_twitterCredentials = new TwitterCredentials(tToken, tSecret);
			creds = _twitterCredentials;
		}

		return creds;
	}

	/**
	 * Reads only the cache, so it returns false before anything has been loaded or stored, even
	 * though the preferences would give defaults.
	 */
	public boolean isDefaultCredentials()
	{
		return getTwitterCredentialStatus() == CredentialStatus.IS_DEFAULT;
	}

	public void storeTwitterCredentials(final Context applicationContext, String token, String secret)
	{
		final TwitterCredentials credentials = new TwitterCredentials(token, secret);
		// The cache is set before the thread starts, so the status check and getTwitterCredentials
		// see the new pair at once. The preferences only hold it once the thread finishes.
		_twitterCredentials = credentials;
		// Persist the credentials on a background thread.
		Thread storeTwitterCredentialsThread = new Thread()
		{
			@Override
			public void run()
			{
				// Each thread persists the pair of its own call, so token and secret always match.
				storeTwitterToken(applicationContext, credentials.twitterToken);
				storeTwitterSecret(applicationContext, credentials.twitterSecret);
			}
		};
		storeTwitterCredentialsThread.start();
	}

	private void storeTwitterToken(Context applicationContext, String token)
	{
		SharedPreferences settings = applicationContext.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(TOKEN_KEY, token);
		edit.commit();
	}

	private String getTwitterToken(Context applicationContext)
	{
		SharedPreferences settings = applicationContext.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
		return settings.getString(TOKEN_KEY, DEFAULT_TOKEN);
	}

	private void storeTwitterSecret(Context applicationContext, String secret)
	{
		SharedPreferences settings = applicationContext.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(SECRET_KEY, secret);
		edit.commit();
	}

	private String getTwitterSecret(Context applicationContext)
	{
		SharedPreferences settings = applicationContext.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
		return settings.getString(SECRET_KEY, DEFAULT_SECRET);
	}

	/**
	 * Resets the in-memory pair and the preferences to the defaults, so isDefaultCredentials is
	 * true until a new pair is stored.
	 */
	public void resetTwitterCredentials(Context applicationContext)
	{
		// Both keys go through one editor and one commit, so the stored token and secret change
		// together.
		SharedPreferences settings = applicationContext.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(TOKEN_KEY, DEFAULT_TOKEN);
		edit.putString(SECRET_KEY, DEFAULT_SECRET);
		edit.commit();
		_twitterCredentials = new TwitterCredentials(DEFAULT_TOKEN, DEFAULT_SECRET);
	}
}
