// Stand-in for the Feed.fm player SDK's model Release (a streaming-music SDK no registry serves):
// the title of an album or release, the one member the app reads (AudioFile.getRelease().getTitle()).
package fm.feed.android.playersdk.model;

public class Release {
    private final String mTitle;

    public Release(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
