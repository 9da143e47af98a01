package com.syveto.anfomo.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This controller class holds the status of the sonar state (off or on) and keeps track of that setting between states.
 */
public class SonarLocationController
{
	private static final String SONAR_SHARED_PREFS = "com.syveto.anfomo.sonarprefs";
	private static final String SONAR_FLAG = "is_sonar_on";

	public static enum SonarState
	{
		/**
		 * These strings are what is stored in preferences. Renaming one makes values stored
		 * earlier read back as ON.
		 */
		ON("on"), OFF("off"), UNKNOWN("unknown");

		private final String _stringState;

		private SonarState(String stateIn)
		{
			this._stringState = stateIn;
		}

		private final String getStringState()
		{
			return _stringState;
		}

		private static SonarState getStateForString(String stringValueIn)
		{
			SonarState sonarState = null;
			for (SonarState state : SonarState.values())
			{
				// A null input matches nothing and falls through to ON.
				if (state.getStringState().equals(stringValueIn))
				{
					sonarState = state;
					break;
				}
			}

			// If we didn't pull out a value from the preferences, we're
			// going to call this an ON state
			if (sonarState == null)
				sonarState = SonarState.ON;

			return sonarState;
		};
	}

	private SonarLocationController()
	{
		// Hidden constructor for static access
	}

	public static SonarState getSonarState(Context context)
	{
		// A null context yields ON without reading preferences.
		SonarState retVal = SonarState.ON;
		if (context != null)
		{
			final SharedPreferences prefs = context.getSharedPreferences(SONAR_SHARED_PREFS, Context.MODE_PRIVATE);
			final String stringValue = prefs.getString(SONAR_FLAG, null);

			retVal = SonarState.getStateForString(stringValue);
		}
		return retVal;
	}

	public static void setSonarState(Context context, SonarState newStateIn)
	{
		// A null context or state is ignored and nothing is written. Because UNKNOWN is mapped to
		// ON before storing, this class never writes "unknown".
		if (context != null && newStateIn != null)
		{
			// Never allow this state to be stored as unknown.
			final SonarState newState = (newStateIn == SonarState.UNKNOWN) ? SonarState.ON : newStateIn;
			final SharedPreferences prefs = context.getSharedPreferences(SONAR_SHARED_PREFS, Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString(SONAR_FLAG, newState.getStringState());
			edit.commit();
		}
	}

}
