/*
 * Stand-in for the device's video playback, as a Robolectric shadow of android.widget.VideoView:
 * the view has no surface here, so start() plays its URI on the phone's media engine (the
 * MediaPlayer that Phone sets up) and the movie's end reaches the view's completion listener.
 */
package device;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class VideoViewEngine extends ShadowVideoView {

    private MediaPlayer player;

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (player == null && getVideoURIString() != null) {
            player = MediaPlayer.create(realView.getContext(), Uri.parse(getVideoURIString()));
            player.setOnCompletionListener(mp -> {
                if (getOnCompletionListener() != null) {
                    getOnCompletionListener().onCompletion(mp);
                }
            });
        }
        if (player != null) {
            player.start();
        }
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
