// Stand-in for the Feed.fm player SDK's model Track (a streaming-music SDK no registry serves):
// the title of a track, the one member the app reads (AudioFile.getTrack().getTitle()).
package fm.feed.android.playersdk.model;

public class Track {
    private final String mTitle;

    public Track(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
