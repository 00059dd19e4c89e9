package com.renralia.joshige.cind.en;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renralia.joshige.cind.en.bgm.Bgm;

/**
 * Plays the opening movie. In non-member mode it goes on to the non-member start screen, in
 * member mode back to the game view; the end of the movie or a tap moves on.
 */
public class MoviePlayerActivity extends BaseActivity {

	/** R.string.playmode_member or R.string.playmode_nonmember, set by the caller */
	public static String playMode = "";

	private VideoView videoView;
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getBgmPlayer().setBgm(Bgm.NON);

		FrameLayout frameLayout = new FrameLayout(this);
		videoView = new VideoView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		frameLayout.addView(videoView, params);
		setContentView(frameLayout);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				endMovie();
			}
		});
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.opening_movie));
		videoView.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			endMovie();
		}
		return super.onTouchEvent(event);
	}

	private void endMovie() {
		if (finished) {
			return;
		}
		finished = true;
		videoView.stopPlayback();
		if (getString(R.string.playmode_nonmember).equals(playMode)) {
			startActivity(new Intent(this, NonmemberActivity.class));
		}
		// In member mode the game view is still below this screen.
		finish();
	}
}
