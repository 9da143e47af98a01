// Stand-in for the Feed.fm player SDK's model AudioFile (a streaming-music SDK no registry serves):
// the metadata of one song (track, artist, release) that FeedPlayerFragment shows in its history,
// plus its length, which the stand-in Player uses to move on to the next play.
package fm.feed.android.playersdk.model;

public class AudioFile {
    private final Track mTrack;
    private final Artist mArtist;
    private final Release mRelease;
    private final int mDurationInSeconds;

    public AudioFile(Track track, Artist artist, Release release, int durationInSeconds) {
        mTrack = track;
        mArtist = artist;
        mRelease = release;
        mDurationInSeconds = durationInSeconds;
    }

    public Track getTrack() {
        return mTrack;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public Release getRelease() {
        return mRelease;
    }

    public int getDurationInSeconds() {
        return mDurationInSeconds;
    }
}
