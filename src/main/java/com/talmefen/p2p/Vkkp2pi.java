package com.talmefen.p2p;

/**
 * JNI binding of the native P2P engine (vkkp2p*.bin, loaded by P2PManager.checkLib).
 * The native symbols are Java_com_talmefen_p2p_Vkkp2pi_init / _fini, so the class name and the
 * method names are fixed. The engine can't be had: these are called only once the library loaded.
 */
public class Vkkp2pi {

	/** Starts the peer with its work dir and config file; a value above 0 is its local HTTP port. */
	public static native int init(String path, String configPath);

	/**
	 * Stops the engine started by init; calling it before the library loaded throws
	 * UnsatisfiedLinkError, like init.
	 */
	public static native void fini();
}
