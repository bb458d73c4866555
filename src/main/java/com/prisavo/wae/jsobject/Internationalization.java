package com.prisavo.wae.jsobject;

import com.prisavo.tools.res.StringUtils;

/**
 * Texts of the current language, from the values ResourceUtils loaded.
 */
public class Internationalization {

	public static String get(String key, String dflt) {
		String text = StringUtils.get(key);
		return text == null ? dflt : text;
	}
}
