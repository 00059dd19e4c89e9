package com.renralia.joshige.cind.en.bgm;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Picks the track for a page from the BGM keyword files: one keyword (a regular expression) a
 * line, "NULL" ending the list.
 */
public class BgmHelper {

	private static BgmHelper instance;

	public static synchronized BgmHelper getInstance() {
		if (instance == null) {
			instance = new BgmHelper();
		}
		return instance;
	}

	/**
	 * Sets the player's track for url: the stop file silences, then the battle, room and album
	 * files select their tracks in that order, and any other page gets BASE.
	 */
	public void setBgmMode(String url) {
		App app = App.getInstance();
		JsgCommonHelper helper = new JsgCommonHelper(app);
		Bgm bgm = Bgm.BASE;
		if (helper.checkKeyWordList(readKeyWords(app.getString(R.string.stop_conf_file)), url)) {
			bgm = Bgm.NON;
		} else if (helper.checkKeyWordList(readKeyWords(app.getString(R.string.battle_conf_file)), url)) {
			bgm = Bgm.BATTLE;
		} else if (helper.checkKeyWordList(readKeyWords(app.getString(R.string.room_conf_file)), url)) {
			bgm = Bgm.ROOM;
		} else if (helper.checkKeyWordList(readKeyWords(app.getString(R.string.album_conf_file)), url)) {
			bgm = Bgm.ALBUM;
		}
		App.getBgmPlayer().setBgm(bgm);
	}

	/**
	 * Reads the downloaded copy in the data folder, else the asset of the same name; null when
	 * neither can be read.
	 */
	private ArrayList<String> readKeyWords(String fileName) {
		App app = App.getInstance();
		ArrayList<String> keyWords = read(new File(app.getApplicationInfo().dataDir, fileName), fileName, false);
		if (keyWords == null) {
			keyWords = read(null, fileName, true);
		}
		return keyWords;
	}

	private ArrayList<String> read(File file, String fileName, boolean asset) {
		try {
			InputStream stream = asset ? App.getInstance().getAssets().open(fileName) : new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			ArrayList<String> keyWords = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.trim().equals("")) {
					keyWords.add(line.trim());
				}
			}
			reader.close();
			return keyWords;
		} catch (IOException e) {
			return null;
		}
	}
}
