// Stand-in for the Feed.fm player SDK's NavListener (a streaming-music SDK no registry serves):
// the station and track events the Player reports, on the main thread. FeedPlayerFragment
// implements all six methods.
package fm.feed.android.playersdk;

import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;

public interface NavListener {
    void onStationChanged(Station station);

    void onTrackChanged(Play play);

    void onEndOfPlaylist();

    void onSkipFailed();

    void onBufferUpdate(Play play, int position);

    void onProgressUpdate(Play play, int position, int duration);
}
