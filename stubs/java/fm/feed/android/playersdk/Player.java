// Stand-in for the Feed.fm player SDK's Player (a streaming-music SDK no registry serves): the
// player state machine without audio output. The process-wide Player needs no tokens (the app
// never calls setTokens), reports itself available, and tune() plays through a short built-in
// station of plays, one second of play time per main-looper tick, reporting each new play
// (onTrackChanged, after adding it to the history), the progress, and the end of the playlist
// to the registered NavListeners. All callbacks arrive on the main thread.
package fm.feed.android.playersdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fm.feed.android.playersdk.model.Artist;
import fm.feed.android.playersdk.model.AudioFile;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Release;
import fm.feed.android.playersdk.model.Station;
import fm.feed.android.playersdk.model.Track;

import java.util.ArrayList;
import java.util.List;

public class Player {
    private static final String TAG = "FeedPlayer";
    private static final long TICK_MILLIS = 1000;

    private static Player sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Station mStation = new Station("Feed.fm stand-in station");
    private final List<Play> mPlays = new ArrayList<Play>();
    private final List<Play> mHistory = new ArrayList<Play>();
    private final List<NavListener> mNavListeners = new ArrayList<NavListener>();

    /** Index in mPlays of the play in progress, or -1 when not tuned or past the last play. */
    private int mIndex = -1;
    /** Seconds played of the current play. */
    private int mPosition;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            Play play = mPlays.get(mIndex);
            int duration = play.getAudioFile().getDurationInSeconds();
            mPosition++;
            for (NavListener listener : listeners()) {
                listener.onProgressUpdate(play, mPosition, duration);
            }
            if (mPosition < duration) {
                mHandler.postDelayed(mTick, TICK_MILLIS);
            } else if (mIndex + 1 < mPlays.size()) {
                startPlay(mIndex + 1);
            } else {
                mIndex = -1;
                Log.i(TAG, "end of playlist");
                for (NavListener listener : listeners()) {
                    listener.onEndOfPlaylist();
                }
            }
        }
    };

    public static synchronized Player getInstance() {
        if (sInstance == null) {
            sInstance = new Player();
        }
        return sInstance;
    }

    private Player() {
        addPlay("Harbour Lights", "The Quiet Tides", "Low Water", 214);
        addPlay("Paper Satellites", "Nova Hollow", "Orbit Songs", 187);
        addPlay("Late Tram Home", "Marisol & the Junctions", "City Loops", 242);
    }

    private void addPlay(String title, String artist, String release, int seconds) {
        mPlays.add(new Play(new AudioFile(new Track(title), new Artist(artist), new Release(release), seconds)));
    }

    /** Always available: tells the listener so on the main thread. */
    public void onPlayerAvailability(final PlayerAvailabilityListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAvailable();
            }
        });
    }

    /** Starts the station from its first play; does nothing while a play is in progress. */
    public void tune() {
        if (mIndex >= 0) {
            return;
        }
        Log.i(TAG, "tuned to " + mStation);
        for (NavListener listener : listeners()) {
            listener.onStationChanged(mStation);
        }
        startPlay(0);
    }

    public void registerNavListener(NavListener listener) {
        if (!mNavListeners.contains(listener)) {
            mNavListeners.add(listener);
        }
    }

    public void unregisterNavListener(NavListener listener) {
        mNavListeners.remove(listener);
    }

    /** The plays started so far, oldest first, the current one included. */
    public List<Play> getPlayHistory() {
        return new ArrayList<Play>(mHistory);
    }

    private void startPlay(int index) {
        mHandler.removeCallbacks(mTick);
        mIndex = index;
        mPosition = 0;
        Play play = mPlays.get(index);
        mHistory.add(play);
        Log.i(TAG, "playing " + play.getAudioFile().getTrack().getTitle());
        for (NavListener listener : listeners()) {
            listener.onTrackChanged(play);
        }
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    /** A copy, so a listener may unregister while being called. */
    private List<NavListener> listeners() {
        return new ArrayList<NavListener>(mNavListeners);
    }
}
