package com.prisavo.wae.utils.Market;

import java.util.Arrays;
import java.util.List;

/** One download manager event: its type (2 installed, 3 progress, 4 error, 5 downloaded) and arguments. */
public class ObserverArgs {
	public int type;
	public List<Object> args;

	public ObserverArgs(int type, Object... args) {
		this.type = type;
		// Arrays.asList gives a fixed-size list backed by the varargs array, so add and remove
		// throw.
		this.args = Arrays.asList(args);
	}
}
