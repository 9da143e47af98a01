/*
 * Shows a music player screen backed by the Player singleton from the player SDK. On creation it
 * registers as the player's navigation listener and tunes in once the player reports it is
 * available. The layout holds several panels under feed_player_contents, and the buttons switch
 * between them by showing one child and hiding the rest. Each track change rebuilds a text play
 * history from the player's history list. Share buttons send a fixed message and link to a
 * matching installed app or fall back to a web page, and close buttons notify a listener shared by
 * all instances.
 */
package com.syveto.anfomo.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syveto.anfomo.R;

import fm.feed.android.playersdk.NavListener;
import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerAvailabilityListener;
import fm.feed.android.playersdk.model.AudioFile;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;

import java.util.List;

public class FeedPlayerFragment extends Fragment implements NavListener {
    private static final String TAG = FeedPlayerFragment.class.getSimpleName();

    public interface EventListener {
        public void closePlayer();
    }

    /**
     * Static, so the listener set through any instance is the one every instance calls on close,
     * and it stays set after the fragment is destroyed until it is replaced.
     */
    private static EventListener eventListener;
    private Player mPlayer;
    private TextView mHistoryView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mPlayer = Player.getInstance();
        // In the shown code tune() is called only from this callback, so playback starts once the
        // player says it is available; onUnavailable does nothing.
        mPlayer.onPlayerAvailability(new PlayerAvailabilityListener() {
            @Override
            public void onAvailable() {
                // The player is ready! Let's start the show
                Player.getInstance().tune();
            }

            @Override
            public void onUnavailable() {}
        });

        // Registered in onCreate and unregistered in onDestroy, so track changes arrive for the
        // fragment's whole life, even before a view exists.
        mPlayer.registerNavListener(this);

        // No view exists yet in onCreate, so this call stops at the null check on mHistoryView;
        // the text is first filled in from onCreateView.
        rebuildHistoryList();
    }

    @Override
    public void onDestroy() {
        // Unregistering before dropping the reference stops the player from calling back into a
        // destroyed fragment.
        mPlayer.unregisterNavListener(this);
        mPlayer = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate view
        Log.d(TAG, "creating feed player fragment!");
        View view = inflater.inflate(R.layout.feed_player, container, false);

        // One listener serves the close button on each of the four panels, so closing works from
        // any panel.
        View.OnClickListener close = new View.OnClickListener() {
            public void onClick(View v) {
                onClose();
            }
        };

        view.findViewById(R.id.feed_close_button).setOnClickListener(close);
        view.findViewById(R.id.feed_disclaimer_close_button).setOnClickListener(close);
        view.findViewById(R.id.feed_list_close_button).setOnClickListener(close);
        view.findViewById(R.id.feed_share_close_button).setOnClickListener(close);

        // Back from any secondary panel always returns to the controls panel.
        View.OnClickListener back = new View.OnClickListener() {
            public void onClick(View v) {
                displayViewWithId(R.id.feed_controls);
            }
        };

        view.findViewById(R.id.feed_disclaimer_back_button).setOnClickListener(back);
        view.findViewById(R.id.feed_list_back_button).setOnClickListener(back);
        view.findViewById(R.id.feed_share_back_button).setOnClickListener(back);

        view.findViewById(R.id.feed_disclaimer_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayViewWithId(R.id.feed_disclaimer);
            }
        });

        view.findViewById(R.id.feed_list_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayViewWithId(R.id.feed_list);
            }
        });

        view.findViewById(R.id.feed_share_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayViewWithId(R.id.feed_share);
            }
        });

        view.findViewById(R.id.feed_twitter_share).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                onTwitterShare();
            }
        });

        view.findViewById(R.id.feed_facebook_share).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                onFacebookShare();
            }
        });

        // Set before rebuildHistoryList because that method does nothing while this field is null.
        mHistoryView = (TextView) view.findViewById(R.id.feed_play_history);
        rebuildHistoryList();

        // Return the initializedView
        return view;
    }

    public void setEventListener(EventListener eventListener) {
        FeedPlayerFragment.eventListener = eventListener;
    }

    /**
     * Walks every direct child of feed_player_contents and makes only the one with the given id
     * VISIBLE. For example, with children controls, disclaimer, list and share, passing feed_list
     * shows the list and sets the other three GONE. An id that matches no child hides them all.
     * getView() must be non-null, so this works only while the view exists.
     */
    private void displayViewWithId(int viewId) {
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.feed_player_contents);
        for (int x = 0; x < container.getChildCount(); x ++) {
            View child = container.getChildAt(x);
            if (child.getId() == viewId) {
                child.setVisibility(View.VISIBLE);
            } else {
                child.setVisibility(View.GONE);
            }
        }
    }

    private String getShareMessage() {
        return "I'm listening to Sample Festival Radio!";
    }

    private String getShareURL() {
        return "http://a.festival.example/";
    }

    private void onFacebookShare() {
        String urlToShare = getShareURL();
        String message = getShareMessage();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

        boolean facebookAppFound = false;
        // Looks through every activity that accepts a plain-text send and pins the intent to the
        // first whose package name, lowercased, starts with the Facebook app's package prefix.
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }

        // With no such app, the send intent is replaced by a browser view of the web sharer, with
        // the link appended unencoded to its query. The subject message is not carried over.
        if (!facebookAppFound) {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        startActivity(intent);
    }

    private void onTwitterShare() {
        getShareURL();
        String message = getShareMessage();

        Intent tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
        tweetIntent.setType("text/plain");

        PackageManager packManager = getActivity().getPackageManager();
        // The first match whose package starts with the Twitter app's prefix gets the intent
        // addressed by explicit package and class name.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for(ResolveInfo resolveInfo: resolvedInfoList){
            if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name );
                resolved = true;
                break;
            }
        }
        // Without that app, a new ACTION_VIEW intent opens the fixed web tweet URL instead.
        if(!resolved){
            tweetIntent = new Intent();
            tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
            tweetIntent.setAction(Intent.ACTION_VIEW);
            tweetIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=message&via=profileName"));
        }
        startActivity(tweetIntent);
    }

    /**
     * Does nothing when no listener is set, so the close buttons have no effect until
     * setEventListener has been called.
     */
    private void onClose() {
        if (FeedPlayerFragment.eventListener != null) {
            FeedPlayerFragment.eventListener.closePlayer();
        }
    }

    @Override
    public void onStationChanged(Station station) {
    }

    /**
     * The only NavListener callback with a body; the other methods are required by the interface
     * and left empty.
     */
    @Override
    public void onTrackChanged(Play play) {
        rebuildHistoryList();
    }

    @Override
    public void onEndOfPlaylist() {
    }

    @Override
    public void onSkipFailed() {
    }

    @Override
    public void onBufferUpdate(Play play, int position) {
    }

    @Override
    public void onProgressUpdate(Play play, int position, int duration) {
    }

    /**
     * Rebuilds the whole text on every call from the player's full play history rather than
     * appending to it. Each play adds its track title, then "by" and the artist, then "on" and the
     * release title, each on its own line, followed by a blank line. An empty history yields an
     * empty string, which is replaced by the placeholder message.
     */
    private void rebuildHistoryList() {
        if (mHistoryView == null) {
            return;
        }

        String history = "";
        // Reads mPlayer, which onDestroy sets to null, so this must not run after onDestroy.
        List<Play> plays = mPlayer.getPlayHistory();

        for (Play play: plays) {
            AudioFile af = play.getAudioFile();
            history += (af.getTrack().getTitle() + "\n" +
                    "by " + af.getArtist().getName() + "\n" +
                    "on " + af.getRelease().getTitle() +
                    "\n\n");
        }

        if (history.length() == 0) {
            history = "You haven't listened to anything yet!";
        }
        mHistoryView.setText(history);
    }
}
