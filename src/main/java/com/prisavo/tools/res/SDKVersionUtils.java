/*
 * Reads the platform API level once, when the class loads, and exposes it next to named level
 * constants that ResourceUtils compares against to choose a decoder.
 */
package com.prisavo.tools.res;

import android.os.Build;

/**
 *  SDK版本工具类。
 */

public class SDKVersionUtils {
	public static int SDK_CUPCAKE = 3;
	public static int SDK_DONUT = 4;
	public static int SDK_ECLAIR = 7;
    public static int SDK_FROYO = 8;
	
	/** SDK版本 * */
    private static int sSdkVersion;
	
	static {
		if(sSdkVersion == 0){
			 sSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		}
	}
	
	/** 获取SDK版本 */
    public static int getsSdkVersion() {
		return sSdkVersion;
	}

}
