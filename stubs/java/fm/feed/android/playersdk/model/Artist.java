// Stand-in for the Feed.fm player SDK's model Artist (a streaming-music SDK no registry serves):
// the name of an artist, the one member the app reads (AudioFile.getArtist().getName()).
package fm.feed.android.playersdk.model;

public class Artist {
    private final String mName;

    public Artist(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
