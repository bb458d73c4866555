package com.prisavo.wae.jsobject;

/**
 * Whether the launcher's welcome image is still covering the page.
 */
public class LoadingImage {
	public static boolean m_IsLoading = true;
}
