/*
 * Starts the TV home screen. It reads the bundled config.xml and works out which start page to
 * load from intent extras, a server address and a stored one-shot flag. It then opens that page in
 * the main web view behind a welcome video or image. The welcome layer is removed by m_ShowWeb,
 * which only acts once however many timers, video completion or key paths call it, guarded by
 * hasClosedWelcome. Remote-control key presses are collected into short strings that trigger a
 * hidden link action or a clear-data dialog. Lifecycle methods send broadcasts, and a failed
 * package download rotates through backup servers via checkBackupServer and getPortalURL.
 */
package com.prisavo.wae.cloud.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.talmefen.ott.v2017.R;
import com.talmefen.p2p.P2PManager;
import com.talmefen.service.notification.NotificationService;
import com.talmefen.tools.MyToast;
import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.tools.DataCleanManager;
import com.prisavo.wae.jsobject.LoadingImage;
import com.prisavo.wae.pak.WaePackage;
import com.prisavo.wae.tvapp.LivetvActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class TvLauncherActivity extends WaeActivity {
	/**
	 * Values of Message.what handled by handler: FAIL sends the user to system settings and closes
	 * the activity, SUCCESS opens the web view.
	 */
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	/**
	 * Request code passed with the storage permission request in onCreateInstatnce.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * D-pad sequence that opens the clear-data dialog. In checkHotKey letters it is nine rights,
	 * two downs, two lefts and two ups, matched anywhere in hotKeys.
	 */
	public static String debugHotKeysString = "rrrrrrrrrddlluu";
	/**
	 * Root under which checkDebug looks for the tva/debug directory.
	 */
	public static String debugPath = "/mnt/sdcard";

	public String mUrl = "";
	public WaeWebView mainWebView = null;
	/**
	 * Buffer of keys pressed on the main screen, one letter or digit per key; any key outside the
	 * mapped set empties it.
	 */
	String hotKeys = "";
	/**
	 * Buffer of consecutive UP presses while the clear-data dialog is open; any other key empties
	 * it.
	 */
	String debugHotKeys = "";
	protected View mWelcomeView;
	protected Bitmap mWelcomeBm = null;
	/**
	 * Set once the welcome layer is gone or was skipped. It makes m_ShowWeb one-shot and disables
	 * the six-zero hot key.
	 */
	public boolean hasClosedWelcome = false;
	protected ScreenReceiver receiver = null;
	/**
	 * Seconds to wait before onCreateInstatnce runs; also added to the screen receiver delay. Zero
	 * runs setup at once.
	 */
	int startup_delay = 0;

	/**
	 * When true, a HOME_URL intent extra beats the server address even when one is stored.
	 */
	public boolean ForceHome = true;
	protected String use_Home_Url = null;
	protected String use_Startup_Url = null;
	public String pakErrorUrl = null;
	public String portal_config = null;
	public String portal_page = null;
	/**
	 * Counts backup attempts; taken modulo the list size to pick the next backup server.
	 */
	private int backserver_count = 0;
	/**
	 * Backup portal addresses tried in turn after a download failure; null or empty means there is
	 * no fallback.
	 */
	protected ArrayList<String> back_url_list = null;

	protected String mWelcomeVideoURL = null;

	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAIL:
				Toast.makeText(TvLauncherActivity.this, "network fail, please check your configuration!",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent("android.settings.SETTINGS");
				startActivity(intent);
				finish();
				break;
			case SUCCESS:
				Toast.makeText(TvLauncherActivity.this, "network connected!", Toast.LENGTH_LONG).show();
				WebView view = startWebView(R.layout.main, R.id.main, mUrl);
				view.getSettings().setUseWideViewPort(false);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Scales the page to the screen width against a 1280-pixel design width, e.g. 1920
				// wide gives 1920*100/1280 = 150 percent.
				view.setInitialScale(dm.widthPixels * 100 / 1280);
				break;
			}
		}
	};
	
	public int screenWidth, screenHeight,densityDpi;
	public float scale, fontScale;
	/**
	 * Caches display size and density in the public fields above for other code to read.
	 */
	public void init_screen_params(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		densityDpi = dm.densityDpi;
		scale = dm.density;
		fontScale = dm.scaledDensity;

	}

	/**
	 * If set, m_ShowWeb runs this once instead of calling showWindow() in the page.
	 */
	public Runnable external_loaded_runnable = null;
	/**
	 * When true, initP2PService starts the P2P manager right after setting it up.
	 */
	public static boolean start_p2p_oncreate = false;

	/**
	 * Appends each key-down to hotKeys and checks the buffer for the two hidden sequences. It is
	 * called from dispatchKeyEvent and from the package update key listener, so both paths share
	 * one buffer.
	 */
	void checkHotKey(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return;
		int keycode = event.getKeyCode();
		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			hotKeys += "u";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			hotKeys += "d";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			hotKeys += "l";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			hotKeys += "r";
			break;
		case KeyEvent.KEYCODE_S:
			// keeps the collected keys without adding one
			break;
		case KeyEvent.KEYCODE_0:
			hotKeys += "0";
			break;
		case KeyEvent.KEYCODE_1:
			hotKeys += "1";
			break;
		case KeyEvent.KEYCODE_2:
			hotKeys += "2";
			break;
		case KeyEvent.KEYCODE_3:
			hotKeys += "3";
			break;
		case KeyEvent.KEYCODE_4:
			hotKeys += "4";
			break;
		case KeyEvent.KEYCODE_5:
			hotKeys += "5";
			break;
		case KeyEvent.KEYCODE_6:
			hotKeys += "6";
			break;
		case KeyEvent.KEYCODE_7:
			hotKeys += "7";
			break;
		case KeyEvent.KEYCODE_8:
			hotKeys += "8";
			break;
		case KeyEvent.KEYCODE_9:
			hotKeys += "9";
			break;
		// Any unmapped key, such as OK or BACK, empties both buffers, so a sequence must be typed
		// with no other keys in between.
		default:
			if (debugHotKeys.length() > 0)
				debugHotKeys = "";
			if (hotKeys.length() > 0)
				hotKeys = "";
			break;
		}// end of switch
		// Six zeros only fire while the welcome layer is still up. The buffer is cleared first so
		// the action fires once per sequence.
		if (hasClosedWelcome == false) {
			if (hotKeys.contains("000000")) {
				hotKeys = "";
				Intent intent = new Intent();
				intent.setAction("com.prisavo.myapp.link.OPEN");
				startActivity(intent);
				return;
			}
		}
		// contains rather than equals, so stray mapped keys typed before the sequence still let it
		// match.
		if (hotKeys.contains(debugHotKeysString) == false)
			return;
		hotKeys = "";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogtitle));
		builder.setMessage(getString(R.string.confirm_clean));
		builder.setPositiveButton("Yes",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing app data and then exiting the process means the next launch
						// starts with no saved settings.
						DataCleanManager
								.cleanApplicationData(TvLauncherActivity.this);
						finish();
						System.exit(0);
					}
				});

		builder.setNegativeButton("No", null);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Key-up events are ignored so each press counts once.
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;

				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
					debugHotKeys += "u";
				else
					debugHotKeys = "";
				// Ten UP presses in a row inside the dialog drop the welcome layer and load
				// local.html in place of the settings index page.
				if (debugHotKeys.contains("uuuuuuuuuu")) {
					Log.d("TvLauncher", "TvLauncher debugHotKeys ... ");
					handler.post(m_ShowWeb);
					String url = getString(R.string.setting_url).replace(
							"index.html", "local.html");
					mainWebView.loadUrl(url);
					debugHotKeys = "";
					dialog.dismiss();
				}
				return false;
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down reaches checkHotKey. Every event still goes to normal dispatch, so hot
		// keys never consume input.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			checkHotKey(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Debug mode is on only when debugPath/tva/debug exists as a directory. That directory then
	 * becomes the package debug root and toasts are enabled.
	 */
	public static boolean checkDebug(Activity contex) {
		File f = new File(debugPath + "/tva/debug");
		Log.d("Wae", "checkDebug: " + f.getAbsolutePath());
		if (f.isDirectory()) {
			WaePackage.setDebugRootPath(f.getAbsolutePath());
			Toast.makeText(contex, "Debug Mode Opened", Toast.LENGTH_SHORT).show();
			MyToast.isShowToast = true;
			return true;
		}
		return false;
	}

	public void hookScreenReceiver() {
		// Defaults to 500 ms plus the startup delay, e.g. startup_delay 2 gives 2500 ms, so the
		// receiver is wired after mainWebView has been created.
		int delay = 500;
		delay += (startup_delay * 1000);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String ACTION_SCREEN_ON = Intent.ACTION_SCREEN_ON;
				IntentFilter filter = new IntentFilter(ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				receiver = new ScreenReceiver();
				// The receiver gets the activity and the web view; mainWebView is read when this
				// runs, not when it is posted.
				receiver.setMainActivity(TvLauncherActivity.this);
				receiver.setMainWebview(mainWebView);
				registerReceiver(receiver, filter);
			}
		}, delay);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Marks the launcher as started on the application object before anything else, but only
		// when the application is a TvaApplication.
		Application app = getApplication();
		if (app instanceof TvaApplication) {
			((TvaApplication) app).isLuncherStarted  = true;
		}
		//send broadcast
		Intent iLauncherCreate = new Intent();
		// The broadcast goes out before super.onCreate, so listeners hear of creation before the
		// base activity sets up.
		iLauncherCreate.setAction("com.talmefen.launcher.create.BROADCAST");
		sendBroadcast(iLauncherCreate);
		super.onCreate(savedInstanceState);

		// With no delay, setup runs inline; otherwise it is posted to the main handler
		// startup_delay seconds later.
		if(startup_delay<=0) onCreateInstatnce();
		else handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onCreateInstatnce();
			}
		}, startup_delay * 1000);
		
		// FLAG_ALT_FOCUSABLE_IM is passed as both flag and mask, so only that window bit changes.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	public void saveDebugLogcatInSdcard(){
			WaeWebChromeClient.isOutputConsoleMessage = true;
			Log.d("WAE","saveDebugLogcatInSdcard");
			String debugDir = "/sdcard/";
			TvaApplication.saveLogcat(debugDir);
	};

	/**
	 * Saves logcat into a tvadebug folder on the first mounted drive that has one; does nothing if
	 * none is found.
	 */
	public  void checkUSBDebug(){
		String usbRoot = searchPathOnUSB("tvadebug");
		if (usbRoot != null){
			WaeWebChromeClient.isOutputConsoleMessage = true;
			Log.d("WAE","checkUSBDebug searchPathOnUSB found usb root: " + usbRoot);
			TvaApplication.saveLogcat(usbRoot + "/tvadebug");
		}
	}



	/**
	 * search the mounted drives for one which has the
	 * given sub dir
	 *
	 * @return the USB drive path
	 */
	String searchPathOnUSB(String folderName) {
		// Each /proc/mounts line holds whitespace-separated fields with the mount point second.
		// For example "/dev/sda1 /mnt/usb vfat rw 0 0" yields /mnt/usb, which is returned if
		// /mnt/usb/folderName exists.
		String mount_info = "/proc/mounts";
		try {
			FileInputStream fin = new FileInputStream(mount_info);
			List<String> str = IOUtils.readLines(fin);
			if (str == null)
				return null;
			fin.close();

			for (String line : str) {
				String[] slist = line.split("\\s+");
				// Lines with fewer than three fields are skipped.
				if (slist.length > 2) {
					String USBPath = slist[1];
					if (!USBPath.isEmpty()) {
						File file = new File(USBPath + "/" + folderName);
						if (file.exists()) {
							return USBPath;
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
		}
		// Null when the mounts file can't be read or no mount point holds the folder.
		return null;
	}

	/**
	 * Does the real start-up. It wires package download messages and the key listener, reads
	 * config.xml, records start time and pid, picks the start URL, opens the web view and shows
	 * the welcome layer. It runs on the main thread, either inline from onCreate or through
	 * handler.
	 */
	public void onCreateInstatnce() {
		WaePackage.downloadFailMsg1 = getString(R.string.downloadfail1);
		WaePackage.downloadFailMsg2 = getString(R.string.downloadfail2);
		WaePackage.downloadFailMsg3 = getString(R.string.downloadfail3);

		// Lets key presses inside the package update UI feed the same hot-key buffer; returning
		// false leaves the key unhandled.
		WaePackage.updateKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				checkHotKey(event);
				return false;
			}
		};

		// A missing or unreadable config.xml is only printed, and setup carries on.
		try {
			InputStream ins = getAssets().open("config.xml");
			initConfig(ins);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Start time and pid are saved; canStart later compares against the stored start time.
		PreferencesManager.writeLong(this, KEY_START_TIME, System.currentTimeMillis());
		PreferencesManager.writeInteger(this, KEY_PROCESS_ID, android.os.Process.myPid());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String perm_default = WaeSettings.s().permissions.get("default");

		String perm_cfg = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", perm_default + perm_cfg);
		WaeSettings.s().permissions.put("default", perm_default + perm_cfg);

		// The storage permission is requested asynchronously; setup does not wait for the answer.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
		boolean is_debug_mode = checkDebug(this);

		if (is_debug_mode){
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			String startup = bundle.getString("HOME_URL");
			if (startup != null && (!startup.isEmpty())) {
				use_Home_Url = startup;
			}
		}

		// This local mUrl shadows the field; the field is only set by the branches below.
		String mUrl = getServerAddr(this);
		log("get mUrl from getServerAddr >>> " + mUrl);
		SharedPreferences pref = getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
		String auth_chksum = pref.getString("auth_chksum", "");
		log("Server url is " + mUrl + " : chksum is " + auth_chksum);
		// If auth_chksum is onetime, the server address is used this once and the flag becomes
		// none. If it is none, the address is dropped so the home or init page is used. Any other
		// value leaves the address alone.
		if ("onetime".equals(auth_chksum)){
			pref.edit().putString("auth_chksum", "none").commit(); 
		} else if ("none".equals(auth_chksum)){ 
			mUrl = "";
		}
		// Precedence is startup URL, then HOME_URL when ForceHome is set or no server address
		// exists, then the server portal URL. An intent url extra further down overrides all
		// three.
		if (use_Startup_Url != null) {
			back_url_list = null;
			this.mUrl = use_Startup_Url;
		}  else 
			if (use_Home_Url!=null &&
				(ForceHome == true || mUrl == null || mUrl.length() == 0)) {
			String url = getPortalURL(use_Home_Url);
			this.mUrl = url;
		} else {
			use_Home_Url = null;

			if (mUrl != null && mUrl.length() > 5) {
				String ServerUrl = mUrl.replaceAll("http://", "tva://");
				ServerUrl = ServerUrl.replaceAll("https://", "tvas://");

				String portal_config = this.portal_config;
				if (portal_config == null || portal_config.length()<=0)
					portal_config = "/download/ZIP_CONFIG.xml";

				// Leading slashes are stripped so the config path joins the server address without
				// doubling its slash.
				while (portal_config.startsWith("/"))
					portal_config = portal_config.substring(1);

				String portal_page = this.portal_page;
				if (portal_page == null || portal_page.length()<=0)
					portal_page = "portal/html/index.html";

				String loadmode = "##";
				if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.SYNC) {
					loadmode = "##";
				} else if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.FAST) {
					loadmode = "#";
				}
				this.mUrl = ServerUrl + portal_config + loadmode + portal_page;
			}
		}
		log("mUrl>>>>" + this.mUrl);

		// An explicit url extra wins over every URL chosen above.
		if (bundle != null) {
			String url = bundle.getString("url");
			log("get Intent parameter for url: mIntentUrl>>>>" + url);
			if(url != null && !url.isEmpty()) {
				this.mUrl = url;
			}
		} 
		if(this.mUrl == null || this.mUrl.length() == 0) {
			this.mUrl = "file:///android_asset/html/init/init0.html";
			if (is_debug_mode){
				String init0Path = WaePackage.debug_root_path + "/init/init0.html";
				if(new File(init0Path).exists())
					this.mUrl = "file://" + init0Path;
			}
		}
		// Sets the page shown when a package fails to load: pakErrorUrl if set, else the bundled
		// loading page or its debug-root copy.
		if(pakErrorUrl == null) {
			String erroUrl = "file:///android_asset/html/loading/index.html";
			if (is_debug_mode){
				String errorUrlPath = WaePackage.debug_root_path + "/loading/index.html";
				if(new File(errorUrlPath).exists())
					erroUrl = "file://" + errorUrlPath;
			}
			WaePackage.setErrorUrl(erroUrl);
		} else {
			WaePackage.setErrorUrl(this.pakErrorUrl);
		}
		// Each download failure moves to the next backup server.
		Runnable runDownloadFail = new Runnable() {
			@Override
			public void run() {
				Log.d("Wae", "DownloadFailRunnable ... ");
				checkBackupServer();
			}
		};
		WaePackage.setDownloadFailRunnable(runDownloadFail);
		// mainWebView is set here; the screen receiver, scaling and JS key hooks below all need
		// it.
		mainWebView = startWebView(R.layout.main, R.id.main, this.mUrl);
		hookScreenReceiver();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Scales against a 1920-pixel design width divided by font density, e.g. 1920 wide at
		// scaledDensity 1.5 gives 100/1.5 = 66 percent. Integer math truncates each step.
		int factor = dm.widthPixels * 100;
		factor = factor / 1920;
		int dpi = (int) (factor / dm.scaledDensity);
		mainWebView.setInitialScale(dpi);
	
		mainWebView.hookJsKey();

		Log.d("Tvluancher", "launcher start_Service ");
		start_Service();
		initP2PService(is_debug_mode);  
		
		// A startup video named in start_video.loc takes the place of the welcome image.
		String startupVideo = getStartupVideoFile();
		if (startupVideo != null)
			mWelcomeVideoURL = "file://" + startupVideo;
		
		if (mWelcomeVideoURL == null) {
			// Polls the web view each second, starting after 3 s, and drops the welcome layer once
			// the page has left the bundled asset pages.
			Runnable welcomeWait = new Runnable() {
				int max_wait_time = 60;
				int retry_count = 0;

				@Override
				public void run() {
					try {
						String cur_url = mainWebView.getUrl();
						
						// With no URL yet, the welcome layer is dropped at once, but polling goes
						// on since the checks below still run.
						if (cur_url == null || cur_url.length() == 0) {
							m_ShowWeb.run();
						}
						
						// retry_count++ + 10 >= 60 first holds on the 51st run, about 53 s after
						// start. Extra m_ShowWeb calls do nothing after the first.
						if (retry_count++ + 10 >= max_wait_time)
							m_ShowWeb.run();
						else if (cur_url != null && cur_url.indexOf("file:///android_asset/html") < 0)
							m_ShowWeb.run();
						else
							handler.postDelayed(this, 1000);
					} catch (Exception ex) {
					}
				}
			};
			handler.postDelayed(welcomeWait, 3000);
			// Backstop that drops the welcome layer after 60 s whatever the page is doing.
			handler.postDelayed(m_ShowWeb, 60000);
	
			// Runs after the timers are posted; if it marks the welcome as closed, those timers
			// become no-ops.
			StartWithWelcomeImage();
		} else {
			StartWithWelcomeVideo();
		}

	}

	/**
	 * Shows the server address with a licence prompt. OK clears all app data, schedules a relaunch
	 * 300 ms ahead through AlarmManager and exits the process.
	 */
	void showLicenseWarn(String abc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.license_prompt_title));
		String msg = "Server URL: " + abc + "\n" + getString(R.string.license_prompt_msg);
		builder.setMessage(msg);

		builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DataCleanManager
						.cleanApplicationData(TvLauncherActivity.this);
				Context ctx = getBaseContext();
				Intent i = ctx.getPackageManager().getLaunchIntentForPackage(
						ctx.getPackageName());
				// FLAG_ONE_SHOT lets the pending launch be used only once.
				PendingIntent intent = PendingIntent.getActivity(
						ctx.getApplicationContext(), 0, i,
						PendingIntent.FLAG_ONE_SHOT);
				AlarmManager mgr = (AlarmManager) ctx
						.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300,
						intent);
				System.exit(0);
			}
		});

		builder.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Does nothing without a backup list. Otherwise it picks the next entry in round robin, e.g.
	 * with three entries successive calls use indexes 0, 1, 2, 0.
	 */
	protected void checkBackupServer() {
		Log.d("Wae", "checkBackupServer ... ");
		if (back_url_list == null || back_url_list.size() == 0)
			return;
		String back_url = back_url_list.get(
				backserver_count++ % back_url_list.size());
		Log.d("Wae", "checkBackupServer : " + "back_url: " + " " + back_url);
		String loadurl = this.getPortalURL(back_url);
		mUrl = loadurl;
		Log.d("Wae", "checkBackupServer : " + "loadUrl: " + " " + mUrl);

		// The load is posted to handler, so it runs on the main thread whichever thread calls
		// this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mainWebView.loadUrl(mUrl);	
			}
		});
	}

	public String getPortalURL(String url) {
		String portalURL = url;
		int schemeEnd = url.indexOf("://");
		if (schemeEnd > 0)
			portalURL = url.substring(0, schemeEnd).toLowerCase() + url.substring(schemeEnd);
		if (portalURL.indexOf("tva://") < 0 && portalURL.indexOf("tvas://") < 0)
			return portalURL;

		String srvUrl = portalURL.replace("tva://", "http://");
		srvUrl = srvUrl.replace("tvas://", "https://");
		// An address that already holds a # past its start is returned as it is, without saving
		// the host URL.
		if (portalURL.indexOf("#") <= 0) {
			SharedPreferences pref = getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
			pref.edit().putString("mainhosturl", srvUrl).commit();
			if (WaeActivity.dbMode != 2) {
				DataParams jsparams = new DataParams("mainhosturl", srvUrl);
				GlobalDataParamsDAO.getGlobalDataParamsDAO(this).save(jsparams);
			}
			
			String portal_config = this.portal_config;
			if (portal_config == null || portal_config.length()<=0)
				portal_config = "download/ZIP_CONFIG.xml";
			while (portal_config.startsWith("/"))
				portal_config = portal_config.substring(1);

			String portal_page = this.portal_page;
			if (portal_page == null || portal_page.length()<=0)
				portal_page = "portal/html/index.html";

			String loadmode = "##";
			if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.SYNC) {
				loadmode = "##";
			} else if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.FAST) {
				loadmode = "#";
			}
			portalURL += portal_config + loadmode + portal_page;

		}
		return portalURL;
	}

	/**
	 * Reads the first line of start_video.loc in the app files dir as a video path. Returns null
	 * if the file, its first line or the named video is missing.
	 */
	String getStartupVideoFile() {
		String fn = getFilesDir().getAbsolutePath() + "/start_video.loc";
		File f = new File(fn);
		String v = null;
		if (f.isFile()) {
			FileReader fr;
			try {
				fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				v = br.readLine();
				br.close();
				fr.close();
			} catch (IOException e) {
			}
		}
		if (v == null)
			return null;
		
		f = new File(v);
		if (!f.exists())
			return null;
		return f.getAbsolutePath();
	}

	/**
	 * The web layout is hidden under the video; on completion m_ShowWeb is posted, which reveals
	 * it.
	 */
	protected void StartWithWelcomeVideo() {
		LayoutInflater inflater = LayoutInflater.from(this);
		mWelcomeView = inflater.inflate(R.layout.welcome_video, null);
		VideoView videoView = (VideoView)mWelcomeView.findViewById(R.id.video_loading);
		videoView.setVideoURI(Uri.parse(mWelcomeVideoURL));
		waelayout.setVisibility(View.INVISIBLE);
		abs_layout.addView(mWelcomeView);
		// A failed start is swallowed; the video view then stays until something else calls
		// m_ShowWeb.
		try{
			videoView.start();
		}catch (Exception ex){
		}
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d("TvLauncher", "TvLauncher play start video over!");
				handler.postDelayed(m_ShowWeb, 10);
			}
		});
		
	}

	/**
	 * Shared by all instances and reset in onPause, so the image shows at most once between
	 * pauses.
	 */
	static boolean hasShowWelcomeImage = false;
	
	/**
	 * Picks the welcome picture from the file named in welcome.loc, else from mWelcomeBm, else
	 * none. Whenever no view is added, hasClosedWelcome is set so m_ShowWeb leaves the layout
	 * alone.
	 */
	protected void StartWithWelcomeImage() {
		LayoutInflater inflater = LayoutInflater.from(this);
		mWelcomeView = inflater.inflate(R.layout.welcome, null);
		ImageView mWelcomePic = (ImageView) mWelcomeView.findViewById(R.id.welcome_loading);
		String fn = getFilesDir().getAbsolutePath() + "/welcome.loc";
		File f = new File(fn);
		String v = null;
		if (f.isFile()) {
			FileReader fr;
			try {
				fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				v = br.readLine();
				br.close();
				fr.close();
			} catch (IOException e) {
			}
		}
		
		if (!hasShowWelcomeImage) {
			hasShowWelcomeImage = true;
			if (v != null) {
				Log.d("welcome", "set welcome image to : " + v);
				try {
					InputStream is = new FileInputStream(v);
					BitmapFactory.Options opt = new BitmapFactory.Options();  
			        opt.inPreferredConfig = Bitmap.Config.RGB_565;      
			        opt.inPurgeable = true;  
			        opt.inInputShareable = true;  
			        // Decodes at half width and height in 16-bit color, e.g. a 1920x1080 file
			        // becomes 960x540, a quarter of the pixels.
			        opt.inSampleSize=2;  
			        mWelcomePic.setImageBitmap(BitmapFactory.decodeStream(is,null,opt));
					waelayout.setVisibility(View.INVISIBLE);
					abs_layout.addView(mWelcomeView);
				} catch (FileNotFoundException e) {
					Log.d("WaeLauncher", "Skip Welcome Image since welcome.loc open failed!");
					if (mWelcomeBm != null) {
						mWelcomePic.setImageBitmap(mWelcomeBm);
						waelayout.setVisibility(View.INVISIBLE);
						abs_layout.addView(mWelcomeView);
					} else {
						hasClosedWelcome = true;
					}
				}
			} else {
				if (mWelcomeBm != null) {
					mWelcomePic.setImageBitmap(mWelcomeBm);
					waelayout.setVisibility(View.INVISIBLE);
					abs_layout.addView(mWelcomeView);
				} else {
					Log.d("WaeLauncher", "Skip Welcome Image since welcome.loc is null!");
					hasClosedWelcome = true;
				}
			}
		} else {
			Log.d("WaeLauncher", "Skip Welcome Image!");
			hasClosedWelcome = true;
		}
	}

	/**
	 * Prepares the P2P manager with a cache work dir and a config. The config comes from
	 * /sdcard/tva/peerconfig.ini, else the cache copy, else LivetvActivity.
	 */
	void initP2PService(boolean isdebug) {
		String path = this.getCacheDir() + "/vodpeer";
		File f = new File(path);
		if (f.exists() == false)
			f.mkdir();
		String pconfig = null;
		f = new File("/sdcard/tva/peerconfig.ini");
		if (!f.exists()) {
			f = new File(this.getCacheDir() + "/peerconfig.ini");
		}

		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				pconfig = IOUtils.toString(fis);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (pconfig == null) {
			pconfig = LivetvActivity.readP2Pconfig(isdebug);
		}
		final P2PManager p2pManager = P2PManager.init2(path, pconfig);
		if (isdebug)
			p2pManager.setDebug(isdebug);
		
		p2pManager.checkLib();

		// The error callback only posts getMessage onto the main handler, so that call runs on the
		// main thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Log.d("p2p", "p2p manager to run error event");
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						p2pManager.getMessage();
					}
				});
				
			}
		};
		p2pManager.setErrorEvent(r);

		if (start_p2p_oncreate)
			p2pManager.start();
		Log.d("startservice", "p2pManager inited!");
	}

	public void showWeb() {
		Log.d("TvLauncher", "TvLauncher showWeb ... ");
		handler.post(m_ShowWeb);
	}

	/**
	 * Removes the welcome view and reveals the web layout, only while hasClosedWelcome is false.
	 * It then runs external_loaded_runnable once, or asks the page to showWindow(), ignoring pages
	 * without it.
	 */
	Runnable m_ShowWeb = new Runnable() {
		@Override
		public void run() {
			Log.d("TvLauncher", "TvLauncher try stop loading and show web ....");
			if (hasClosedWelcome)
				return;
			hasClosedWelcome = true;
			waelayout.setVisibility(View.VISIBLE);
			waelayout.bringToFront();
			abs_layout.removeView(mWelcomeView);
			
			if(mWelcomeBm != null) mWelcomeBm = null;
			LoadingImage.m_IsLoading = false;

			if (external_loaded_runnable != null) {
				external_loaded_runnable.run();
				external_loaded_runnable = null;
			} else if (mainWebView != null) {
				mainWebView.execScriptBlockSync("try{ showWindow(); } catch(e){}");
			}
		}
	};

	public static String message_url = null;

	/**
	 * Starts the notification service, passing message_url as message_server when set; a start
	 * failure is only logged.
	 */
	private void start_Service() {
		Log.d("Tvluancher", "launcher startService NOTIFICATION ");
		try {
			Intent itent = new Intent();
			itent.setClass(this.getApplicationContext(), NotificationService.class);
			itent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (message_url != null) {
				Log.d("Tvluancher", "launcher start_Service NOTIFICATION with " + message_url);
				itent.putExtra("message_server", message_url);
			}
			startService(itent);
		} catch (Exception ex) {
			Log.d("Tvluancher", "launcher startService NOTIFICATION failed: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Starts each colon-separated service action from start_service_list on a pool thread after a
	 * 3 s wait. Entries shorter than five characters are skipped and start failures are ignored.
	 */
	private void startServive_old() {
		final String servicestr = values.get("start_service_list");
		if (servicestr == null)
			return;

		final String[] ls_service_actions = servicestr.split(":");
		Runnable starServices = new Runnable() {
			public void run() {
				Log.v("Launcher", "Waiting wae Ready");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
				}

				for (String string : ls_service_actions) {
					Log.v("Launcher", "startService>>>>" + string);
					if (string != null && string.length() >= 5) {
						try {
							Intent itent = new Intent(string);
							itent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startService(itent);
						} catch (Exception e) {
						}
					}
				}
			}
		};

		WaeApplication.execute(starServices);
	}

	/**
	 * Confirm-exit dialog; OK kills this process.
	 */
	public void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setTitle(getString(R.string.dialogtitle));
		builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
				finish();
			}
		});

		builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onStart() {
		// The start broadcast goes out before super.onStart, as in the other lifecycle methods.
		Intent iLauncherStart = new Intent();
		iLauncherStart.setAction("com.talmefen.launcher.start.BROADCAST");
		sendBroadcast(iLauncherStart);
		super.onStart();
	}

	private static final String KEY_START_TIME = "KEY_START_TIME";
	private static final String KEY_PROCESS_ID = "KEY_PROCESS_ID";

	/**
	 * True when no start time was stored, or when at least 2 s have passed since onCreateInstatnce
	 * stored it. For example, 1500 ms apart gives false.
	 */
	private boolean canStart() {
		long curTime = System.currentTimeMillis();
		long lastTime = PreferencesManager.getLong(this, KEY_START_TIME, -1);

		Log.i("StartActivity", "canStart curTime = " + curTime + ",lastTime = " + lastTime);

		if (lastTime <= 0) {
			return true;
		}

		long interval = curTime - lastTime;
		return interval >= 2000;
	}

	public int k = 0;
	public boolean mark = false;
	/**
	 * Counts resumes; the first five, including the one after creation, skip the resume script.
	 */
	int resume_count = 0;
	public String resume_jsurl = "http://tv.portal.example:8278/valid.js";
	
	@Override
	protected void onResume() {
		Log.d("OTT", "app status change : ott onresume");
		Intent iStart = new Intent();
		iStart.setAction("com.talmefen.audio.BROADCAST");
		sendBroadcast(iStart);
		Intent iLauncherResume = new Intent();
		iLauncherResume.setAction("com.talmefen.launcher.resume.BROADCAST");
		sendBroadcast(iLauncherResume);
		super.onResume();
		// resume_count++ < 5 returns for counts 0 to 4, so the sixth resume and later schedule the
		// script 60 s ahead.
		if (resume_count++ < 5) return;
		if (this.resume_jsurl == null || this.resume_jsurl.isEmpty()) return;
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// Adds a script tag loading resume_jsurl to every web view's page; the fixed id
				// lets page code find it.
				String jsCode = "var _script = document.createElement('script'); " + 
						" _script.type = 'text/javascript';  _script.async = 'async';  _script.id = '__resumejs'; "+
						" _script.src = '" + resume_jsurl + "'; " + " document.body.appendChild(_script);";
				for(WaeWebView view : views) {
					view.execScriptBlockSync(jsCode);
				}
			}
		};
		
		this.handler.postDelayed(r, 60000);
	}

	@Override
	protected void onPause() {
		Intent iLauncherPause = new Intent();
		iLauncherPause.setAction("com.talmefen.launcher.pause.BROADCAST");
		sendBroadcast(iLauncherPause);
		// Lets the welcome image show again the next time StartWithWelcomeImage runs.
		hasShowWelcomeImage = false;
		super.onPause();
	}

	@Override 
	protected void onStop() { 
		Intent iLauncherStop = new Intent();
		iLauncherStop.setAction("com.talmefen.launcher.stop.BROADCAST");
		sendBroadcast(iLauncherStop); 
		super.onStop(); 
	}
	
	@Override
	public void onLowMemory() {
		Log.d("Acitivity", "AcitivityDebug onLowMemory");
		super.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		Log.d("Acitivity", "AcitivityDebug onDestroy");
		// The receiver only exists once the delayed hook has run, so it is unregistered only when
		// set.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}
