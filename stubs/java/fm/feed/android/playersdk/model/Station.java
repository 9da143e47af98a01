// Stand-in for the Feed.fm player SDK's model Station (a streaming-music SDK no registry serves):
// the station the Player tunes to; the app only receives it in NavListener.onStationChanged.
package fm.feed.android.playersdk.model;

public class Station {
    private final String mName;

    public Station(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
