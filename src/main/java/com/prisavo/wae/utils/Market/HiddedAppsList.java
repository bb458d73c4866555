package com.prisavo.wae.utils.Market;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages the market leaves out of its installed-app table: those named in the service's
 * config and those that ask to be hidden through their TALMEFEN_APP_LIST meta-data.
 */
public class HiddedAppsList {
	private static final Set<String> hidded = Collections.synchronizedSet(new HashSet<String>());

	public static void addHiddedApp(String pkname) {
		hidded.add(pkname);
	}

	/** The live set: callers may add to it. */
	public static Set<String> hiddedPackages() {
		return hidded;
	}
}
