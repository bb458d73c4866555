/*
 * Lists the device's shared pictures, videos and audio for scripts, and rescans storage on
 * request. Each list getter queries one external media table and builds a JavaScript-style string
 * wrapped as {JsArray:[...]}. Image and video rows each run a second query for their thumbnail
 * path. A rescan registers ScanSdFilesReceiver. When the scan finishes, calcCountOfMedia stores
 * per-type counts in the shared count fields and builds a summary string. The receiver then sends
 * both to scripts as a ScanFinished message.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.List;

public class MediaService extends WaeSingletonJsObject {

	/**
	 * Receiver registered by the latest scanMedias call; finalize unregisters it if it is still
	 * set.
	 */
	private ScanSdFilesReceiver scanReceiver;
	/**
	 * Row counts written by calcCountOfMedia; the receiver reads them right after that call
	 * returns, to send them as separate message arguments.
	 */
	private int countVideo;
	private int countImage;
	private int countSound;

	private static final String EventScanFinished = "ScanFinished";
	/**
	 * Same text convertJsArray produces for an empty list, so callers see one shape whether a
	 * query fails or finds nothing.
	 */
	private static final String NullJsArray = "{JsArray:[]}";

	/** 扫描媒体文件 */
	public void scanMedias() {
		// The path is built as a file URI because the pre-KitKat broadcast needs file-scheme data
		// to match the filter; removeFilePrefix strips it again for the scanner call.
		String sdcard = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
		scanMedias(sdcard);
	}

	/**
	 * 扫描指定 目录下的媒体文件
	 * 
	 * @param path
	 *            目录路径
	 */
	public void scanMedias(String path) {

		// Every call registers a fresh receiver after unregistering the previous one, so at most one
		// receiver is registered and fires ScanFinished.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner broadcasts carry a file: data URI, and a filter without a data scheme would
		// match none of them.
		filter.addDataScheme("file");

		if (scanReceiver != null) {
			try {
				// The activity throws IllegalArgumentException for a receiver it no longer holds;
				// that is logged and the new receiver is still registered.
				view.activity.unregisterReceiver(scanReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		scanReceiver = new ScanSdFilesReceiver();

		view.activity.registerReceiver(scanReceiver, filter); // 注册监听函数

		// Broadcasting MEDIA_MOUNTED for the path is what asks the media scanner to rescan it; the
		// counts are only computed when the FINISHED broadcast arrives. From KitKat on only the system
		// may send it, so the path goes to the scanner and its completion counts as FINISHED.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(path)));
		} else {
			// Copied to a final local so the callback fires the receiver created by this call,
			// even if a later call replaces scanReceiver.
			final ScanSdFilesReceiver receiver = scanReceiver;
			// A null MIME type array lets the scanner infer each file's type from its extension.
			MediaScannerConnection.scanFile(view.activity, new String[] { removeFilePrefix(path) }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String scanned, Uri uri) {
							// The synthetic intent carries only the FINISHED action, which is all
							// the receiver reads before counting and sending ScanFinished.
							receiver.onReceive(view.activity, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
						}
					});
		}
	}

	/**
	 * 获取全部图片信息
	 * 
	 * @return
	 */
	public String getPictures() {
		// 首先,取得相关的内容提供者
		ContentResolver resolver = view.activity.getContentResolver();
		// 设置查询的数据库表的字段
		String[] projection = { MediaStore.Images.Media.TITLE, MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
		// 确定查询的地址
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		cursor = resolver.query(uri, projection, null, null, null);
		// The cursor is closed on both result paths of this method.
		if (cursor != null && cursor.getCount() > 0) {
			List<MediaInfo> mImageList = new ArrayList<MediaService.MediaInfo>();
			// getCount() > 0 guarantees moveToFirst lands on a row, so the do-while reads at least
			// one row before moveToNext returns false.
			cursor.moveToFirst();
			do {
				MediaInfo info = new MediaInfo();
				info.Name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
				info.Path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				// SIZE is read as a long because a media file can exceed the int range.
				info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
				// Looks up the thumbnail of the image _ID, one extra query per row.
				info.ThumbPath = getImageThumb(resolver,
						cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
				mImageList.add(info);
			} while (cursor.moveToNext());
			cursor.close();
			// Values are escaped, so a title or path containing a double quote stays well formed.
			return convertJsArray(mImageList);
		} else {
			if (cursor != null)
				cursor.close();
			return NullJsArray;
		}
	}

	/**
	 * 获取全部视频信息
	 * 
	 * @return
	 */
	public String getVideos() {
		// 首先,取得相关的内容提供者
		ContentResolver resolver = view.activity.getContentResolver();
		// 设置查询的数据库表的字段
		String[] projection = { MediaStore.Video.Media.TITLE, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.SIZE };
		// 确定查询的地址
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		cursor = resolver.query(uri, projection, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			List<MediaInfo> mImageList = new ArrayList<MediaService.MediaInfo>();
			cursor.moveToFirst();
			do {
				MediaInfo info = new MediaInfo();
				info.Name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
				info.Path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
				info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
				// Same per-row lookup as for pictures, but against the video thumbnail table
				// matched on VIDEO_ID.
				info.ThumbPath = getVideoThumb(resolver,
						cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
				mImageList.add(info);
			} while (cursor.moveToNext());
			cursor.close();
			return convertJsArray(mImageList);
		} else {
			if (cursor != null)
				cursor.close();
			return NullJsArray;
		}
	}

	/**
	 * 获取全部音乐
	 * 
	 * @return
	 */
	public String getSounds() {
		// 首先,取得相关的内容提供者
		ContentResolver resolver = view.activity.getContentResolver();
		// 设置查询的数据库表的字段
		String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE };
		// 确定查询的地址
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		cursor = resolver.query(uri, projection, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			List<MediaInfo> mImageList = new ArrayList<MediaService.MediaInfo>();
			cursor.moveToFirst();
			do {
				MediaInfo info = new MediaInfo();
				info.Name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				info.Path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
				mImageList.add(info);
			} while (cursor.moveToNext());
			cursor.close();
			return convertJsArray(mImageList);
		} else {
			if (cursor != null)
				cursor.close();
			return NullJsArray;
		}

	}

	/**
	 * Returns the DATA path of the first thumbnail row whose IMAGE_ID equals id, or an empty
	 * string if there is none; the id is passed as a selection argument.
	 */
	private String getImageThumb(ContentResolver resolver, int id) {
		String thumbPath = "";
		String[] thumbColumns = new String[] { MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails._ID };
		Cursor thumbCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
				MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[] { String.valueOf(id) }, null);

		if (thumbCursor.getCount() > 0) {
			thumbCursor.moveToFirst();
			thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
		}
		thumbCursor.close();
		return thumbPath;
	}

	/**
	 * Video counterpart of getImageThumb, matching thumbnail rows on VIDEO_ID.
	 */
	private String getVideoThumb(ContentResolver resolver, int id) {
		String thumbPath = "";
		String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails._ID };
		Cursor thumbCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
				MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] { String.valueOf(id) }, null);

		if (thumbCursor.getCount() > 0) {
			thumbCursor.moveToFirst();
			thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		}
		thumbCursor.close();
		return thumbPath;
	}

	/**
	 * Nothing to set up, since every method reads the activity from view at call time.
	 */
	@Override
	protected void init() {
	}

	class MediaInfo {
		public String Name = "";
		public String Path = "";
		public String ThumbPath = "";
		public long size;

		@Override
		public String toString() {
			// Debug text only; the output scripts receive comes from convertJsArray.
			return "MediaInfo [Name=" + Name + ", Path=" + Path + ", ThumbPath=" + ThumbPath + ", size=" + size + "]";
		}

	}

	private String convertJsArray(List<MediaInfo> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("{JsArray:[");
		int n = 0;
		for (MediaInfo info : list) {
			// n counts the objects already written, so a comma goes before every object except the
			// first.
			if (n != 0) {
				sb.append(",");
			}
			sb.append("{name:\"" + escapeJs(info.Name) + "\"");
			sb.append(",path:\"" + escapeJs(addFilePrefix(info.Path)) + "\"");
			sb.append(",thumb_path:\"" + escapeJs(addFilePrefix(info.ThumbPath)) + "\"");
			sb.append(",size:" + info.size + "}");
			n++;
		}
		sb.append("]}");
		return sb.toString();
	}

	private String calcCountOfMedia() {
		ContentResolver resolver = view.activity.getContentResolver();
		// 设置查询的数据库表的字段
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
		// 确定查询的地址
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;

		long videoSize = 0 , imageSize = 0 ,soundSize = 0;

		cursor = resolver.query(uri, projection, null, null, null);
		// Assigned before the size loop, so a table with no rows leaves both its count and its
		// size at 0.
		countVideo = cursor.getCount();
		if (countVideo > 0) {
			videoSize = 0;
			cursor.moveToFirst();
			do {
				videoSize += cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
			} while (cursor.moveToNext());
		}
		cursor.close();

		uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		cursor = resolver.query(uri, projection, null, null, null);
		countImage = cursor.getCount();
		if (countImage > 0) {
			imageSize = 0;
			cursor.moveToFirst();
			do {
				imageSize += cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
			} while (cursor.moveToNext());
		}
		cursor.close();

		uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		cursor = resolver.query(uri, projection, null, null, null);
		countSound = cursor.getCount();
		if (countSound > 0) {
			soundSize = 0;
			cursor.moveToFirst();
			do {
				soundSize += cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
			} while (cursor.moveToNext());
		}
		cursor.close();

		// For example, two videos of 100 and 50 bytes give {media_type:"video",count:2,size:150}.
		// The leading commas on the next two entries join all three into one array, always in
		// video, image, sound order.
		String videoDesc = "{media_type:\"video\",count:" + countVideo + ",size:" + videoSize + "}";
		String imageDesc = ",{media_type:\"image\",count:" + countImage + ",size:" + imageSize + "}";
		String soundDesc = ",{media_type:\"sound\",count:" + countSound + ",size:" + soundSize + "}";
		return "{JsArray:[" + videoDesc + imageDesc + soundDesc + "]}";
	}

	/**
	 * The filter also matches STARTED, but that branch does nothing. Only FINISHED triggers
	 * counting, whether the system broadcasts it or scanMedias builds it.
	 */
	private class ScanSdFilesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				String msg = calcCountOfMedia();
				// The counts are passed in image, video, sound order, while the summary string
				// lists video first.
				MessageManager.sendMessage(view, objectId, EventScanFinished, countImage, countVideo, countSound, msg);
			}
		}
	}

	private static String removeFilePrefix(String path) {
		String result = path;
		if (path.toLowerCase().startsWith("file://")) {
			Uri uri = Uri.parse(path);
			result = uri.getPath();
		}
		return result;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
	 * not doubled again; for example, a"b becomes a\"b.
	 */
	private static String escapeJs(String s) {
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String addFilePrefix(String path) {
		String result = path;
		if (!path.toLowerCase().startsWith("file://")) {
			result = "file://" + path;
		}
		return result;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs only when the object is garbage collected. It unregisters only if a scan was
		// started and the activity is still reachable.
		if (view != null && view.activity != null && scanReceiver != null) {
			try {
				view.activity.unregisterReceiver(scanReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finalize();

	}

	// 按大小自动换算单位的文件大小字符串

	private String size2Text(long fileS) {

		float kbtime = 1024;
		String fileSizeString = "";
		String wrongSize = "";
		// The integer divisions pick the unit: for example, 1572864 bytes gives GBTime 0 and
		// MBTime 1, so the MB branch divides in float and returns 1.5MB.
		int GBTime = (int) (((fileS / 1024l) / 1024l) / 1024l);
		int MBTime = (int) ((fileS / 1024l) / 1024l);
		int KBTime = (int) (fileS / 1024);
		Log.i("*****", fileS + "---->");
		if (GBTime > 0) {

			fileSizeString = (fileS / kbtime / kbtime / kbtime) + "GB";
		} else {

			if (MBTime > 0) {

				fileSizeString = (fileS / kbtime / kbtime) + "MB";
			} else {

				if (wrongSize == "" || KBTime > 0) {

					fileSizeString = (fileS / kbtime) + "kB";
				} else {

					fileSizeString = wrongSize;
				}

			}
		}

		return fileSizeString;
	}

	public String getThumbnail(String path) {
		return "";
	}

}
