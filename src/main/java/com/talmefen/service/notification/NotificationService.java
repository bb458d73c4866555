package com.talmefen.service.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.talmefen.service.notifiction.utils.NoticesQueue;
import com.talmefen.service.notifiction.utils.XmlUtil;
import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeEventSender;
import com.prisavo.wae.WaeSettings;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

	public static int log_flag = -1;

	public static boolean isRunning = false;
	public static boolean useFont = false;
	public static Typeface fontFace = null;
	public static boolean inRunOneTime;
	public static String lbhost;
	public static boolean sendLBStatics;

	private static final String TAG = "TalmefenNotification";

	public static long newmode_running_tid = -1;
	// 读取数据的时间周期，单位ms
	private static int NET_DATA_INTERVAL = 3 * 60000;
	// 显示notice的时间单位ms
	private static int NOTICE_DURATION = 60000 * 1;// 60秒
	// 显示同一条消息间隔(ms)
	private static int NOTICE_INTERVAL = 5000; // 5秒

	private Timer NoticesDataUpdateTimer;
	private NoticesQueue queue;
	private DlgMarqueeNew winMarquee;
	private DlgMarqueeNew winMarquee2;
	private DlgMarqueeNew winMarquee3;
	private DlgMarqueeNew winMarquee4;
	private DlgSimple winSimple;
	private String host = "";
	private List<NoticeItemInfo> ls;

	Handler mHandler = null;

	private Handler handler;

	boolean hasFloatWindowPermission = true;
	public static void log(String msg) {
		if (log_flag == -1) {
			String file_path = "/sdcard/tva/log/"
					+ NotificationService.class.getCanonicalName();
			File fp = new File(file_path);
			Log.d(TAG, "Check: " + file_path + " for " + NotificationService.class.getCanonicalName());
			
			if (fp.exists()) {
				log_flag = 1;
			} else {
				log_flag = 0;
			}
			log("Check: " + NotificationService.class.getCanonicalName()
					+ " flag : " + log_flag);
            Log.d(TAG, "Check:  WaeSettings.s().isDebugMode for "
					+ WaeSettings.s().isDebugMode);

            if(WaeSettings.s().isDebugMode){
				log_flag = 1;
			}
			Log.d(TAG, "Check Log flag is : " + log_flag);
		}

		if (log_flag == 0) {
			return;
		}

		Log.v(TAG, msg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		WaeActivity.dbMode = 1;

		if (useFont) {
			try {
				fontFace = Typeface.createFromAsset(getAssets(),
						"fonts/notices.ttf");
			} catch (Exception fe) {
				log("load notice ttf failed!");
			}
		}
		handler = new Handler();
		super.onCreate();
		hasFloatWindowPermission = checkFloatWindowPermission(this);
		Log.d("Notification", "hasFloatWindowPermission : " + hasFloatWindowPermission);
		isRunning = true;
		mHandler = new Handler();
		queue = new NoticesQueue();
		NET_DATA_INTERVAL = NotificationActivity.getFetchCycle(this) * 1000;
		NOTICE_INTERVAL = NotificationActivity.getNoticeInterval(this) * 1000;
		NOTICE_DURATION = NotificationActivity.getNoticeDuration(this) * 1000;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		log("onStartCommand com.talmefen.service.NOTIFICATION 。。。");
		if (intent != null) {
			message_url = intent.getStringExtra("message_server");
			if (intent.hasExtra("session_id")) {
				device_id = intent.getStringExtra("session_id");
				log("get message_server hasExtra session_id " + device_id);
			}
			
			if (message_url != null && message_url.length() > 0) {
				log("get message_server: " + message_url);
				if (device_id == null) {
					DeviceIDUtil deviceIDUtil = new DeviceIDUtil(this);
					device_id = deviceIDUtil.getDeviceID();
				}
				start_message_service();
				return START_STICKY;
			}

			newScrollMode = intent.getStringExtra("scrolltext");
			log("get scrolltext " + newScrollMode);
			if (newScrollMode != null) {
					NoticeItemInfo ni = NoticeItemInfo.getDefNodify();
					String pos = intent.getStringExtra("pos");
					if (pos != null && "top".compareToIgnoreCase(pos) == 0) {
						ni.position = 1;
					} else if (pos != null && "left".compareToIgnoreCase(pos) == 0) {
						ni.position = 0;
					} else if (pos != null && "right".compareToIgnoreCase(pos) == 0) {
						ni.position = 2;
					} else {
						ni.position = 3;
					}

					int interval = intent.getIntExtra("interval", NOTICE_INTERVAL / 1000);
					ni.interval = interval;

					try {
						String ss = intent.getStringExtra("duration");
						ni.duration = Integer.parseInt(ss);
					} catch (NumberFormatException nfe2) {
						ni.duration = NOTICE_DURATION / 1000;
					}

					ni.title = intent.getStringExtra("title");
					ni.content = intent.getStringExtra("text");

					log("Notice Item: " + ni.toString());
					newNoticeList.add(ni);
			}
			log("Notice List: " + newNoticeList.size());
				
		}
		
		doMainWork();

		return START_STICKY;
	}


	public Context getFloatingContext() {
		hasFloatWindowPermission = false; // floating window disabled, prefer the current activity
		Log.d("Notification", "getFloatingContext: hasFloatWindowPermission " + hasFloatWindowPermission);
		if (hasFloatWindowPermission) {
			return this.getApplicationContext();
		} else {
			Application ap = this.getApplication();
			if (ap instanceof WaeApplication) {
				Activity currentActivity = ((WaeApplication) ap).getCurrentActivity();
				if (currentActivity != null) {
					Log.d("Notificatoin", "Try to getCurrentActivity , get " + currentActivity);
					return currentActivity;
				}
			}
		}
		Log.d("Notificatoin", "Try to getCurrentActivity , but failed! ");
		return this.getApplicationContext();
	}


	public boolean checkFloatWindowPermission(Service service) {
		if (Build.VERSION.SDK_INT >= 23) {
			Log.d("wae", "checkFloatWindowPermission ... before Build.VERSION_CODES.M ");
			boolean res = android.provider.Settings.canDrawOverlays(service);
			Log.d("wae", "checkFloatWindowPermission ... get " + res);
			return res;
		}
		if (Build.VERSION.SDK_INT >= 19) {
			return checkOps(service);
		} else {
			return true;
		}
	}

	@SuppressLint("NewApi")
	private boolean checkOps(Service service) {
		try {
			Object object = service.getSystemService(Context.APP_OPS_SERVICE);
			if (object == null) {
				return false;
			}
			Class localClass = object.getClass();

			Class[] arrayOfClass = new Class[3];
			arrayOfClass[0] = Integer.TYPE;
			arrayOfClass[1] = Integer.TYPE;
			arrayOfClass[2] = String.class;
			Method method = localClass.getMethod("checkOp", arrayOfClass);
			if (method == null) {
				return false;
			}
			Object[] arrayOfObject1 = new Object[3];
			arrayOfObject1[0] = Integer.valueOf(24);
			arrayOfObject1[1] = Integer.valueOf(Binder.getCallingUid());
			arrayOfObject1[2] = service.getApplication().getPackageName();
			int m = ((Integer) method.invoke(object, arrayOfObject1)).intValue();
			return m == AppOpsManager.MODE_ALLOWED;

		} catch (Exception ex) {
			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// message sevice //////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////
	String message_url = null;
	String device_id = null;
	private Socket mSocket = null;

	Emitter.Listener connectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log("Socket connected " + args);
			mSocket.emit("login", device_id);
			
		}
	};

	Emitter.Listener disconnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log("Socket disconnected " + args[0]);
		}
	};

	Emitter.Listener errorListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log("Socket connect error: " + args[0] + " : " + message_url);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSocket.connect();
				}
			}, 5000);
		}
	};

	Emitter.Listener timeoutListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log("Socket connect timeout " + args[0] + " : " + message_url);
		}
	};

	Emitter.Listener newmsgListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if(args == null || args.length == 0 || args[0] == null){
				log("receive server invalid message, arg is null");
				return;
			}
			if(!(args[0] instanceof String)){
				Object obj = args[0];
				log("receive server invalid message=" + obj.getClass().getName() + ":" + obj);
				return;
			}
			String data = escapeString((String) args[0]);
			try {
				JSONObject m = new JSONObject(data);
				onNewMessage(m);
			} catch (JSONException e) {
				log("recv json message meet: " + e.getLocalizedMessage());
			}
			
			
		}
	};

	HashMap<String,Integer> connector = new HashMap<String,Integer>();

	void onNewMessage(JSONObject m) throws JSONException {
		if ("cast".equalsIgnoreCase(m.getString("cmd"))) {
			sendCast(m.getString("sender"), m.getString("msg"));

			return;
		}
		if ("connect".equalsIgnoreCase(m.getString("cmd"))) {
			checkConnector1(m.getString("sender"), m.getString("info"));

			return;
		}
		if ("confirm".equalsIgnoreCase(m.getString("cmd"))) {
			checkConnector(m.getString("sender"), m.getString("info"));

			return;
		}
		if ("open".equalsIgnoreCase(m.getString("cmd"))) {
			openApp(m.getString("url"));

			return;
		}
		if ("play".equalsIgnoreCase(m.getString("cmd"))) {
			playVod(m.getString("url"));

			return;
		}
		if ("key".equalsIgnoreCase(m.getString("cmd"))) {
			log("recv command key: " + m.getInt("key"));
			doSendKey(m.getInt("key"), m.getString("sender"));

			return;
		}
		
		log("recv unknown cmd: " + m.toString());
		
		return;
	}
	
	void openApp(String surl) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.talmefen.cloud.wae.OPEN");
		intent.putExtra("url", surl);
		intent.putExtra("DATA", surl);
		startActivity(intent);
	}
	
	void playVod(String surl) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.prisavo.player.hvod");
		intent.putExtra("title", "");
		intent.putExtra("URLS", surl);
		startActivity(intent);
	}
	
	void sendCast(String sender, String msg) {
		log("send Cast: " + msg);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.talmefen.pushmessage");
		intent.putExtra("sender", sender);
		intent.putExtra("msg", msg);
		sendBroadcast(intent);
	}

	void checkConnector1(String sender, String info) {
		connector.put(sender, (int)(System.currentTimeMillis() / 1000));
	}
	
	void checkConnector(String sender, String info) {
		if(connector.containsKey(sender)) {
			connector.put(sender, (int)(System.currentTimeMillis() / 1000));
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				log("show confirm dialog !");
				
				AlertDialog.Builder d = new AlertDialog.Builder(getApplicationContext());
				d.setTitle("Remoter Connection");
				d.setMessage("New remoter connecting, "+ info +"\n"+"is it ok?");
				d.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						connector.put(sender, (int)(System.currentTimeMillis() / 1000));
						dialog.dismiss();
					}
				});
				d.setNegativeButton("cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				Dialog dlg = d.create();
				dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dlg.show();
			}
		});
	}

	void doSendKey(int key, String sender) {
		if(!connector.containsKey(sender)) {
			log("doSendKey From Wrong Sender: " + key);
			return;
		}
		
		connector.put(sender, (int)(System.currentTimeMillis() / 1000));
		WaeEventSender.getEventSender().postKeyEvent(new int[]{key});
	}
	
	String escapeString(String src) {
		String ret = src.replace("&#039;", "'");
		ret = ret.replace("&quot;", "\"");
		ret = ret.replace("&lt;", "<");
		ret = ret.replace("&gt;", ">");
		ret = ret.replace("&amp;", "&");
		
		return ret;
	}
	
	public void start_message_service() {
		if (mSocket != null && mSocket.connected()) {
			log("start_message_service, socket has connected ");
			return;
		}
		if ("close".equalsIgnoreCase(message_url)) {
			message_url = null;
			return;
		}

		try {
			log("start_message_service, connect : " + message_url + " : " + device_id);

			IO.Options opts = new IO.Options();
			opts.transports = new String[] { WebSocket.NAME };
			opts.reconnectionAttempts = 2;
			opts.reconnectionDelay = 5000;
			opts.timeout = 3000;

			mSocket = IO.socket(message_url, opts);
			mSocket.on("connect", connectListener);
			mSocket.on("disconnect", disconnectListener);
			mSocket.on("connect_error", errorListener);
			mSocket.on("connect_timeout", timeoutListener);
			mSocket.on("new_msg", newmsgListener);

			mSocket.connect();
			log("start_message_service ... : " + message_url + " : " + device_id);
		} catch (URISyntaxException e) {
			log("start_message_service: " + e.getLocalizedMessage());
		} catch (Exception e) {
			log("start_message_service: " + e.getLocalizedMessage());
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// message sevice //////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////

	private void doMainWork() {
		log("doMainWork : newmode_running_tid is " + newmode_running_tid);
		if (newmode_running_tid != -1) {
			if (newModeThr != null && newModeThr.isAlive()) {
				return;
			} else {
				newmode_running_tid = -1;
				newModeThr = null;
			}
		}

		if (newScrollMode == null && pollThr != null && pollThr.isAlive()) {
			return;
		}

		log("doMainWork start ...");
		readSet = new HashSet<Integer>(); // clean for new work

		workThr = new Thread(mainRunnable);
		if (newScrollMode == null) {
			pollThr = workThr;
		}

		workThr.start();
	}

	public void onDestroy() {
		log("onDestroy");
		isRunning = false;
		super.onDestroy();
	}

	Thread workThr = null;
	Thread pollThr = null;
	Thread newModeThr = null;
	Runnable mainRunnable = new Runnable() {
		HashMap<Integer, Integer> lastPlayTime = new HashMap<Integer, Integer>();
		int loopcount = 0;

		public void readDataToQueue() {
			Log.d(TAG, "readDataToQueue ");
			if (queue == null)
				return;
			if (queue.getCount() <= 0) {
				InputStream in = getData();
				ls = XmlUtil.parseData(in);
				if (ls == null) {
					return;
				}

				for (NoticeItemInfo n : ls) {
					if (readSet.contains(n.id)) {
						continue;
					}

					Date nd = new Date();
					if (n.begin.after(nd)) {
						log("getnotice? the begin date of " + n.id + " is "
								+ n.begin + " after now");
					} else if (n.end.before(nd)) {
						log("getnotice? the end date of " + n.id + " is "
								+ n.end + " before now");
					} else {
						log("getnotice? date is ok, add " + n.id);

						queue.addNotice(n);
					}

					log("getnotice? over " + n.id);
				}
			}
		}

		public void showScrolltext() {

			while (newNoticeList.size() > 0) {
				log("notice list size: " + newNoticeList.size());
				NoticeItemInfo ni = newNoticeList.poll();
				if (ni == null) {
					continue;
				}
				showMarquee(ni);

				try {
					if (ni.duration <= 0) {
						ni.duration = NOTICE_DURATION / 1000;
					}
					int st = 5;
					if (st > ni.duration) {
						st = ni.duration;
					}

					log("show ... ,  duration : " + ni.duration + " / " + st);
					int k = 0;
					Context ctx = getFloatingContext();
					while (k++ * st < ni.duration) {
						Thread.sleep(st * 1000);

						log("check context " + k);
						Context ctx2 = getFloatingContext();
						if(ctx != ctx2) {
							hideMarquee();
							Thread.sleep(1000);
							showMarquee(ni);
							ctx = ctx2;
						}
					}
					log("show ... over");
				} catch (InterruptedException ie) {
					log("show exception: " + ie.getLocalizedMessage());
				}

				hideMarquee();

				try {
					if (ni.interval <= 0) {
						ni.interval = NOTICE_INTERVAL / 1000;
					}
					log("hide ... , sleep interval : " + ni.interval);
					if (ni.interval < 3) {
						ni.interval = 3;
					}
					Thread.sleep(ni.interval * 1000);
					log("hide ... over");
				} catch (InterruptedException ie) {
				}
			}
		}

		public void runOneTime() {
			log("noticeItem size: " + queue.getCount());
			NoticeItemInfo noticeItem = queue.popNotice();
			if (noticeItem != null) {
				if (isNeedPlay(noticeItem)) {
					popDialog(noticeItem, NOTICE_DURATION);
				}
			}
			if (queue.getCount() > 0) {
				noticeItem = queue.popNotice();
				if (noticeItem != null) {
					log("noticeItem 2");
					if (isNeedPlay(noticeItem)) {
						popDialog2(noticeItem, NOTICE_DURATION);
					}
				}
			}
			if (queue.getCount() > 0) {
				noticeItem = queue.popNotice();
				if (noticeItem != null) {
					log("noticeItem 3");
					if (isNeedPlay(noticeItem)) {
						popDialog3(noticeItem, NOTICE_DURATION);
					}
				}
			}
			if (queue.getCount() > 0) {
				noticeItem = queue.popNotice();
				if (noticeItem != null) {
					log("noticeItem 4");
					if (isNeedPlay(noticeItem)) {
						popDialog4(noticeItem, NOTICE_DURATION);
					}
				}
			}
			log("queue length = " + queue.getCount());
		}

		boolean isNeedPlay(NoticeItemInfo noticeItem) {
			Integer key = new Integer(noticeItem.id);
			int now = (int) (System.currentTimeMillis() / 1000);
			if (!lastPlayTime.containsKey(key)) {
				lastPlayTime.put(key, new Integer(now));
				log("item  need play for first time");
			} else {
				int aspect = now - lastPlayTime.get(key);
				if (aspect > noticeItem.interval) {
					lastPlayTime.put(key, new Integer(now));
					log("item  need play for expire interval");
				} else {
					log("item no need play for interval " + aspect + " : "
							+ noticeItem.interval);
					return false;
				}
			}

			return true;
		}

		@Override
		public void run() {
			if (newScrollMode != null) { // 新的滚动模
				log("in new notification mode, only play once!");
				long tid = Thread.currentThread().getId();
				if (newmode_running_tid != -1 && tid != newmode_running_tid) {
					log("another new notification thread started, exit! running_tid ="
							+ newmode_running_tid);
					return;
				}
				newmode_running_tid = tid;
				newModeThr = Thread.currentThread();
				try {
					showScrolltext();
				} catch (Exception ie) {

				}
				try {
					showScrolltext();
				} catch (Exception ie) {

				}

				newModeThr = null;
				newmode_running_tid = -1;
				return;
			}
			while (true) {
				if (!inRunOneTime) {
					log("check notice message, run " + (++loopcount) );
					readDataToQueue();
					handler.post(new Runnable() {
						public void run() {
							inRunOneTime = true;
							runOneTime();
							inRunOneTime = false;
						}
					});
				}

				try {
					Thread.sleep(NET_DATA_INTERVAL);
				} catch (InterruptedException ie) {

				}
			}
		}
	};

	String newScrollMode = null;
	LinkedList<NoticeItemInfo> newNoticeList = new LinkedList<NoticeItemInfo>();
	private HashSet<Integer> readSet = new HashSet<Integer>();

	private InputStream getData() {
		File fp = new File("/sdcard/tva/debug/notice_msg.xml");
		try {
			return new FileInputStream(fp);
		} catch (java.io.IOException ioe) {
		}

		this.host = WaeActivity.getServerAddr(this);
		if (this.host == null || this.host.length() == 0) {
			Log.w(TAG, "getServerAddr return empty!!");
			return null;
		} else {
			if (this.host.endsWith("/")) {
				this.host = this.host.substring(0, this.host.length() - 1);
			}
		}
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(this);
		String deviceId = deviceIDUtil.getDeviceID();

		File fl = new File("/mnt/sdcard/notice_zone.txt");

		StringBuilder ss = new StringBuilder();
		try {

			FileInputStream fp1 = new FileInputStream(fl);
			BufferedReader br = new BufferedReader(new InputStreamReader(fp1));
			String s1 = null;
			while ((s1 = br.readLine()) != null) {
				if (s1.length() > 5) {
					ss.append(s1);
				}
			}
			br.close();

		} catch (java.io.IOException ei) {

		}

		String notice_url = this.host
				+ "/index.php/control/api/getnotice?item=1&did=" + deviceId
				+ "&zone=" + ss.toString();
		if (!URLUtil.isNetworkUrl(notice_url)) {
			return null;
		}

		try {
			URL url = (new URL(notice_url));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			int timeoutConnection = 30 * 1000;
			con.setConnectTimeout(timeoutConnection);

			int SO_TIMEOUT = 30 * 1000;
			con.setReadTimeout(SO_TIMEOUT);

			con.setRequestMethod("GET");

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

				InputStream ins = con.getInputStream();
				if (ins != null) {
					return ins;
				}
			}

		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (ProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return null;

	}

	private void toast(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(NotificationService.this, msg, Toast.LENGTH_LONG) .show();
			}
		});
	}

	private boolean popDialog2(NoticeItemInfo n, long time) {
		if (n.type != 3) {
			return false;
		}

		log("show marquee2 !");
		winMarquee2 = new DlgMarqueeNew(getFloatingContext());
		return winMarquee2.popDialog(n, time);
	}

	private boolean popDialog3(NoticeItemInfo n, long time) {
		if (n.type != 3) {
			return false;
		}

		log("show marquee3 !");
		winMarquee3 = new DlgMarqueeNew(getFloatingContext());
		return winMarquee3.popDialog(n, time);
	}

	private boolean popDialog4(NoticeItemInfo n, long time) {
		if (n.type != 3) {
			return false;
		}

		log("show marquee4 !");
		winMarquee4 = new DlgMarqueeNew(getFloatingContext());
		return winMarquee4.popDialog(n, time);
	}

	private boolean popDialog(NoticeItemInfo n, long time) {
		if (n.type == 3) {
			log("show marquee 1 !");
			winMarquee = new DlgMarqueeNew(getFloatingContext());
			return winMarquee.popDialog(n, time);
		}

		if (n.type == 2) {

			if (winSimple == null) {
				winSimple = new DlgSimple(getFloatingContext());
				winSimple.setOnReadOneListener(new DlgSimple.OnReadOneListener() {

					@Override
					public void hasRead(int id) {
						if (readSet.size() > 50) {
							readSet.clear();
						}
						readSet.add(id);
					}
				});
			}
			return winSimple.popDialog(n, time);
		}

		return false;

	}

	private boolean showMarquee(NoticeItemInfo noticeIntem) {
		if (noticeIntem.type != 3) {
			log("type is not marquee !");
			return false;
		}

		log("show marquee !!!!");
		
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				winMarquee = new DlgMarqueeNew(getFloatingContext());
				log("show marquee in " + String.valueOf(winMarquee));
				winMarquee.show(noticeIntem);
			}
		});

		return true;
	}

	private void hideMarquee() {
		if (winMarquee != null) {
			winMarquee.hide();
			winMarquee = null;
		}
	}
}
