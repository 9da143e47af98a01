// Stand-in for the Feed.fm player SDK's PlayerAvailabilityListener (a streaming-music SDK no
// registry serves): told once whether the player can be used; the Player calls it on the main thread.
package fm.feed.android.playersdk;

public interface PlayerAvailabilityListener {
    void onAvailable();

    void onUnavailable();
}
