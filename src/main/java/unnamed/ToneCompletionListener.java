/*
 * Hands the end of playback to MainActivity.stopTonePreview; the listener holds its activity for
 * as long as the player holds the listener.
 */
package unnamed;

import android.media.MediaPlayer;

import com.garlatia.app.MainActivity;

/** Releases the tone preview once it has played to its end. */
public final class ToneCompletionListener implements MediaPlayer.OnCompletionListener {
    private final MainActivity activity;

    public ToneCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        activity.stopTonePreview();
    }
}
