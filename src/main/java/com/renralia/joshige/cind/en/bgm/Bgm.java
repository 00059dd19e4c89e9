package com.renralia.joshige.cind.en.bgm;

import com.renralia.joshige.cind.en.R;

/**
 * The background music tracks. NON plays nothing; BASE plays on every page that no keyword file
 * selects.
 */
public enum Bgm {
	NON(0),
	BASE(R.raw.bgm_base),
	BATTLE(R.raw.bgm_battle),
	ROOM(R.raw.bgm_room),
	ALBUM(R.raw.bgm_album);

	private final int resId;

	Bgm(int resId) {
		this.resId = resId;
	}

	/** @return the raw resource of the track, 0 for NON */
	public int getResId() {
		return resId;
	}
}
