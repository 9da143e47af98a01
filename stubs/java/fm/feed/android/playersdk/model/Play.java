// Stand-in for the Feed.fm player SDK's model Play (a streaming-music SDK no registry serves):
// one song played on a station; the app reads its AudioFile.
package fm.feed.android.playersdk.model;

public class Play {
    private final AudioFile mAudioFile;

    public Play(AudioFile audioFile) {
        mAudioFile = audioFile;
    }

    public AudioFile getAudioFile() {
        return mAudioFile;
    }
}
