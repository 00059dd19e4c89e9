package com.renralia.joshige.cind.en.util;

import com.renralia.joshige.cind.en.App;

/**
 * Reads app resources by name, for numbered entries such as product_id_1 or product_price_2.
 */
public class ResGetter {

	/**
	 * @param name integer resource name
	 * @return its value; a missing name throws Resources.NotFoundException
	 */
	public static int getInteger(String name) {
		App app = App.getInstance();
		return app.getResources().getInteger(app.getResources().getIdentifier(name, "integer", app.getPackageName()));
	}

	/**
	 * @param name string resource name
	 * @return its value; a missing name throws Resources.NotFoundException
	 */
	public static String getStr(String name) {
		App app = App.getInstance();
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}
}
