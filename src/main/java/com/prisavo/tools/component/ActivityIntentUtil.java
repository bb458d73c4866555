/*
 * Starts activities from a package name, a package and class name, an Activity class or a ready
 * Intent. Each convenience overload builds an Intent and hands it to the Intent-taking method of
 * its own group. That method drops a null intent with a log line, asks the PackageManager whether
 * any activity can handle the intent, and only then starts it. The goTo methods use the
 * constructor's Context and report nothing, the static startActivity methods return whether a
 * start was made, and the startActivityForResult methods need an Activity and pass their code
 * through.
 */
package com.prisavo.tools.component;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 工程跳转识别工具
 */
public class ActivityIntentUtil {

	private static final String TAG = "ActivityIntentUtil";
	/**
	 * Context that every goTo call resolves and starts activities with; it is set once, by the
	 * constructor.
	 */
	private Context _mCon = null;

	public ActivityIntentUtil(Context context) {
		this._mCon = context;
	}

	/**
	 * 根据包名启动Activity
	 * 
	 * @param packageName
	 */
	public void goTo(String packageName) {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher entry, and the Intent overload then only logs an error.
		goTo(_mCon.getPackageManager().getLaunchIntentForPackage(packageName));
	}

	/**
	 * 根据包名，类名启动指定的Activity
	 * 
	 * @param packageName
	 * @param clsName
	 */
	public void goTo(String packageName, String clsName) {
		// Builds an explicit component intent; whether that class exists is checked only later, by
		// resolveActivity.
		goTo((new Intent()).setComponent(new ComponentName(packageName, clsName)));
	}

	/**
	 * 根据Class启动Activity
	 * 
	 * @param cla
	 *            Activity Class Name
	 */
	public void goTo(final Class<Activity> cla) {
		goTo(new Intent(_mCon, cla));
	}

	/**
	 * 根据intent启动Activity
	 * 
	 * @param intent
	 */
	public void goTo(Intent intent) {
		// A null intent reaches here from the package-name overload when no launch intent exists.
		if (null == intent) {
			Log.e(TAG, "intent is null ");
			return;
		}
		// Starting an activity from a context that is not an Activity, such as a Service or the
		// application context, needs FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags the
		// intent already carried.
		if (!(_mCon instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// resolveActivity returns null when no installed activity matches, so the start is skipped
		// instead of throwing ActivityNotFoundException.
		if (null != _mCon.getPackageManager().resolveActivity(intent, 0)) {
			_mCon.startActivity(intent);
		} else {
			Log.i("hanlin", "goto 跳转到本地工程时不成功，可能工程并不存在！");
		}
	}

	/**
	 * 根据包名启动Activity
	 * 
	 * @param packageName
	 */
	public static boolean startActivity(Context context, String packageName) {
		return startActivity(context, context.getPackageManager().getLaunchIntentForPackage(packageName));
	}

	/**
	 * 根据包名，类名启动指定的Activity
	 * 
	 * @param packageName
	 * @param clsName
	 */
	public static boolean startActivity(Context context, String packageName, String clsName) {
		return startActivity(context, (new Intent()).setComponent(new ComponentName(packageName, clsName)));
	}

	/**
	 * 根据Class启动Activity
	 * 
	 * @param cla
	 *            Activity Class Name
	 */
	public static boolean startActivity(Context context, final Class<Activity> cla) {
		return startActivity(context, new Intent(context, cla));
	}

	/**
	 * 根据intent启动Activity
	 * 
	 * @param intent
	 */
	public static boolean startActivity(Context context, Intent intent) {
		// Returns false for a null intent and for an intent that nothing resolves, and true only
		// after startActivity has been called.
		if (null == intent) {
			Log.e(TAG, "intent is null ");
			return false;
		}
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (null != context.getPackageManager().resolveActivity(intent, 0)) {
			context.startActivity(intent);
			return true;
		} else {
			// The intent is appended so the log shows which target failed to resolve.
			Log.i("hanlin", "goto 跳转到本地工程时不成功，可能工程并不存在！" + intent);
		}
		return false;
	}

	/**
	 * 根据包名启动Activity
	 * 
	 * @param packageName
	 */
	public static boolean startActivityForResult(Activity activity, String packageName, int resultCode) {
		// resultCode is passed on as the request code that the calling activity gets back in
		// onActivityResult.
		return startActivityForResult(activity, activity.getPackageManager().getLaunchIntentForPackage(packageName),
				resultCode);
	}

	/**
	 * 根据包名，类名启动指定的Activity
	 * 
	 * @param packageName
	 * @param clsName
	 */
	public static boolean startActivityForResult(Activity activity, String packageName, String clsName, int resultCode) {
		return startActivityForResult(activity, (new Intent()).setComponent(new ComponentName(packageName, clsName)),
				resultCode);
	}

	/**
	 * 根据Class启动Activity
	 * 
	 * @param cla
	 *            Activity Class Name
	 */
	public static boolean startActivityForResult(Activity activity, final Class<Activity> cla, int resultCode) {
		return startActivityForResult(activity, new Intent(activity, cla), resultCode);
	}

	/**
	 * 根据intent启动Activity
	 * 
	 * @param intent
	 */
	public static boolean startActivityForResult(Activity activity, Intent intent, int resultCode) {
		if (null == intent) {
			Log.e(TAG, "intent is null ");
			return false;
		}
		// The caller is always an Activity, so no new task is needed; a new-task flag (as the package
		// name's launch intent carries) would make the system send back a cancelled result at once.
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
		if (null != activity.getPackageManager().resolveActivity(intent, 0)) {
			activity.startActivityForResult(intent, resultCode);
			return true;
		} else {
			Log.i("hanlin", "goto 跳转到本地工程时不成功，可能工程并不存在！");
		}
		return false;
	}

	/**
	 * Builds an explicit intent without resolving or starting it, so callers can add extras before
	 * passing it to one of the start methods.
	 */
	public static Intent createIntent(String packageName, String clsName) {
		return new Intent().setComponent(new ComponentName(packageName, clsName));
	}

	public static Intent getPlayerIntent(String playerUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setDataAndType(Uri.parse(playerUrl), "video/*");
		return intent;
	}

}
