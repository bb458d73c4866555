/*
 * Asks a verification service, found through an implicit action and given the caller's package
 * name, to check the app, and reacts when no service could be started. It must run on the thread
 * that checkThread accepts. With ExitWithError it shows a toast and schedules the process to end
 * after a delay, and with NoticeWithError it only shows a toast. There is a reaction only when the
 * context is an Activity or a Service.
 */
package com.prisavo.tools.component;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.prisavo.exception.CalledFromWrongThreadException;

public class LocalBossUtil {

	/**
	 * Chooses how verifyApp reacts when the verify service cannot be started.
	 */
	public static enum VerifyType {
		ExitWithError, NoticeWithError
	}

	/**
	 * 通过 com.prisavo.localboss.VERIFY 动作启动认证服务，验证应用是否被合法启动
	 * 
	 * @param mContext
	 * @param verifyType
	 */
	public static void verifyApp(final Context mContext, final VerifyType verifyType) throws CalledFromWrongThreadException {
		checkThread();
		Intent mIntent = new Intent();
		mIntent.setAction("com.prisavo.localboss.VERIFY");
		mIntent.putExtra("package", mContext.getPackageName());
		// startService returns null when no service matches the intent.
		if (mContext.startService(mIntent) == null) {
			if (mContext instanceof Activity) {
				switch (verifyType) {
				case ExitWithError:
					Toast.makeText(mContext, "缺少认证组件！", Toast.LENGTH_SHORT).show();
					// The 3000 ms delay lets the short toast show before the process ends.
					exitAppDelay(mContext, 3000);
					break;
				case NoticeWithError:
					Toast.makeText(mContext, "Application verify occur error !", Toast.LENGTH_SHORT).show();
				default:
					break;
				}
			} else if (mContext instanceof Service) {
				switch (verifyType) {
				case ExitWithError:
					Toast.makeText(mContext, "缺少认证组件！", Toast.LENGTH_SHORT).show();
					exitAppDelay(mContext, 3000);
					break;
				case NoticeWithError:
					Toast.makeText(mContext, "Application verify occur error !", Toast.LENGTH_SHORT).show();
				default:
					break;
				}
			}
		}
	}

	/**
	 * verifyApp calls this first, so a call from any other thread fails before a service is
	 * started or a toast is shown.
	 */
	public static void checkThread() throws CalledFromWrongThreadException {
		// thread id 1 is taken as the main thread
		if (1 != Thread.currentThread().getId()) {
			throw new CalledFromWrongThreadException("Only the original thread that created a view hierarchy can touch its views.");
		}
	}

	/**
	 * Sleeps on a new thread so the caller is not blocked, then kills the current process. Only if
	 * the sleep is interrupted does it finish the Activity or stop the Service instead.
	 */
	public static void exitAppDelay(final Context mContext, final long delay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (mContext instanceof Activity) {
						((Activity) mContext).finish();
					} else if (mContext instanceof Service) {
						((Service) mContext).stopSelf();
					}
				}
			}
		}).start();
	}

}
