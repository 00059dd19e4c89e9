package com.renralia.joshige.cind.en.bgm;

import android.media.MediaPlayer;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;

/**
 * Keeps the track the current page wants and plays it looped while the saved BGM setting is on.
 */
public class BgmPlayer {

	private Bgm bgm = Bgm.NON;
	private Bgm playingBgm = Bgm.NON;
	private MediaPlayer mediaPlayer;

	public void setBgm(Bgm bgm) {
		this.bgm = bgm;
	}

	public Bgm getBgm() {
		return bgm;
	}

	/** @return the track playing now, NON when silent */
	public Bgm getPlayingBgm() {
		return playingBgm;
	}

	/**
	 * Plays bgm looped. The track already playing goes on without a restart; NON, or the BGM
	 * setting off, stops the music.
	 */
	public void startPlay(Bgm bgm) {
		if (bgm == null || bgm == Bgm.NON || !new JsgCommonHelper(App.getInstance()).getBgmOnOff()) {
			stopPlay();
			return;
		}
		if (mediaPlayer != null && playingBgm == bgm) {
			return;
		}
		stopPlay();
		try {
			mediaPlayer = MediaPlayer.create(App.getInstance(), bgm.getResId());
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			playingBgm = bgm;
		} catch (Exception e) {
			// the track could not be opened: stay silent
			stopPlay();
		}
	}

	public void stopPlay() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				// never prepared
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playingBgm = Bgm.NON;
	}
}
