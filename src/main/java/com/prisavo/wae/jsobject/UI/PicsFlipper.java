/*
 * Shows pictures fetched by URL in a box on the activity's absolute layout, flipping between two
 * stacked panes, each with an optional caption bar. init builds both panes on the UI thread and
 * then sets isInitReady. showPicOnUrl waits for that flag, takes the image from the pics_catch map
 * or downloads it into the app's flipper_pic directory, decodes it, and swaps the front and back
 * panes on the UI thread. release waits until no show call is running, then removes the box and
 * can delete the cached files. The three methods block their caller in 200 ms sleep loops and
 * coordinate through isInitReady, isRealeased and showThreadCount.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.prisavo.wae.WaeSingletonJsObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

public class PicsFlipper extends WaeSingletonJsObject {

	/**
	 * Animation ids accepted by switchAnimation; any id outside 0..9 makes it return null.
	 */
	private static final int AINIMATION_TRANSLATE_LEFT_IN = 0;
	private static final int AINIMATION_TRANSLATE_LEFT_OUT = 1;
	private static final int AINIMATION_TRANSLATE_RIGHT_IN = 2;
	private static final int AINIMATION_TRANSLATE_RIGHT_OUT = 3;
	private static final int AINIMATION_TRANSLATE_TOP_IN = 4;
	private static final int AINIMATION_TRANSLATE_TOP_OUT = 5;
	private static final int AINIMATION_TRANSLATE_BOTTOM_IN = 6;
	private static final int AINIMATION_TRANSLATE_BOTTOM_OUT = 7;
	private static final int AINIMATION_ALPHA_IN = 8;
	private static final int AINIMATION_ALPHA_OUT = 9;

	/**
	 * The front fields name the pane currently shown and the back fields the hidden one. Every
	 * show swaps each pair, so a field holds a role, not a fixed view.
	 */
	ImageView iv_front;
	ImageView iv_back;
	RelativeLayout rl_front;
	RelativeLayout rl_back;
	TextView tv_front;
	TextView tv_back;
	/**
	 * Starts true so the first init does not wait. The init runnable clears it, and the release
	 * runnable sets it again.
	 */
	boolean isRealeased = true;
	/**
	 * Maps each URL to the absolute path of its downloaded file. Entries outlive release unless it
	 * is asked to clear the cache.
	 */
	HashMap<String, String> pics_catch = new HashMap<String, String>();
	File pic_dir;
	boolean isInitReady;
	/**
	 * Counts showPicOnUrl calls that got past the init wait; release polls until it is zero.
	 */
	int showThreadCount;
	/**
	 * Poll counter for the wait in showPicOnUrl, reset to 0 on both of its exits.
	 */
	int time_out;

	@Override
	protected void init() {
	}

	public void init(final int widths, final int height, final int x,
			final int y) {
		pic_dir = new File(view.activity.getFilesDir().getAbsolutePath(),
				"flipper_pic");
		// Returns at once if the panes already exist. It sleeps while the flipper is neither
		// released nor ready, and continues once it is released.
		while (!isRealeased || isInitReady) {
			if (isInitReady) {
				return;
			} else {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// init returns before this runnable runs, so the panes and isInitReady appear later; the
		// polling in showPicOnUrl covers that gap.
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.activity.pic_flipper_layout = null;
				// A LinearLayout placed at (x, y) with size widths by height inside abs_layout
				// holds both panes.
				view.activity.pic_flipper_layout = new LinearLayout(
						view.activity.getApplicationContext());
				view.activity.abs_layout.addView(
						view.activity.pic_flipper_layout,
						new AbsoluteLayout.LayoutParams(widths, height, x, y));
				// Front pane: a full-size FIT_XY image with a single-line caption bar aligned to
				// the bottom, ellipsized at the end.
				RelativeLayout rl_first = new RelativeLayout(
						view.activity.getApplicationContext());
				ImageView imageView = new ImageView(
						view.activity.getApplicationContext());
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ScaleType.FIT_XY);
				PicsFlipper.this.iv_front = imageView;
				TextView tView = new TextView(
						view.activity.getApplicationContext());
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				tView.setLayoutParams(params);
				tView.setBackgroundColor(Color.argb(
						Integer.valueOf("BF", 16).intValue(),
						Integer.valueOf("3A", 16).intValue(),
						Integer.valueOf("3A", 16).intValue(),
						Integer.valueOf("3A", 16).intValue()));
				tView.setGravity(Gravity.CENTER_VERTICAL);
				tView.setTextSize(25f);
				tView.setTextColor(Color.WHITE);
				tView.setSingleLine(true);
				tView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				PicsFlipper.this.tv_front = tView;
				rl_first.addView(imageView);
				rl_first.addView(tView);
				PicsFlipper.this.rl_front = rl_first;
				view.activity.pic_flipper_layout.addView(
						rl_first,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				// The caption stays hidden until a show call supplies non-blank text.
				tView.setVisibility(View.GONE);
				RelativeLayout rl_second = new RelativeLayout(
						view.activity.getApplicationContext());
				ImageView imageView2 = new ImageView(
						view.activity.getApplicationContext());
				imageView2.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				imageView2.setScaleType(ScaleType.FIT_XY);
				PicsFlipper.this.iv_back = imageView2;
				TextView tView2 = new TextView(
						view.activity.getApplicationContext());
				LayoutParams params2 = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				tView2.setLayoutParams(params2);
				tView2.setBackgroundColor(Color.argb(
						Integer.valueOf("BF", 16).intValue(),
						Integer.valueOf("3A", 16).intValue(),
						Integer.valueOf("3A", 16).intValue(),
						Integer.valueOf("3A", 16).intValue()));
				tView2.setGravity(Gravity.CENTER_VERTICAL);
				tView2.setTextSize(25f);
				tView2.setTextColor(Color.WHITE);
				tView2.setSingleLine(true);
				tView2.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				PicsFlipper.this.tv_back = tView2;
				rl_second.addView(imageView2);
				rl_second.addView(tView2);
				PicsFlipper.this.rl_back = rl_second;
				view.activity.pic_flipper_layout.addView(rl_second,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				// Only the visible pane takes space in the LinearLayout, and each show leaves
				// exactly one pane visible.
				rl_second.setVisibility(View.GONE);
				// Both flags are set only after all views exist, so waiters never see a ready
				// flipper without panes.
				isInitReady = true;
				isRealeased = false;
			}
		});
		return;
	}

	public void release(final boolean isClearCachePics) {
		// Returns at once if already released. Otherwise it sleeps until init has finished and no
		// show call is in progress.
		while (showThreadCount != 0 || !isInitReady) {
			if (isRealeased) {
				return;
			} else {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				view.activity.abs_layout
						.removeView(view.activity.pic_flipper_layout);
				view.activity.pic_flipper_layout = null;
				// Clears both bitmaps before dropping the image views; later show runnables see
				// iv_back as null and skip their swap.
				iv_front.setImageBitmap(null);
				iv_front = null;
				iv_back.setImageBitmap(null);
				iv_back = null;
				// Deletes each cached file and then empties the map, so later shows download
				// again.
				if (isClearCachePics) {
					for (String path : pics_catch.values()) {
						File file = new File(path);
						file.delete();
					}
					pics_catch.clear();
				}
				// Flipping both flags in the same runnable lets the next init pass its wait loop.
				isRealeased = true;
				isInitReady = false;
			}

		});

	}

	public void showPicOnUrl(final String url, final String msg,
			final int inType, final int inDuration, final int outType,
			final int outDuration) {
		// wait up to 26 polls of 200 ms for init to finish
		while (true) {
			// The sleep comes before the first check, so even a ready flipper delays every call by
			// at least 200 ms.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isInitReady) {
				time_out = 0;
				break;
			} else if (++time_out > 25) {
				time_out = 0;
				return;
			}
		}
		// The counter is raised only after the wait succeeds, so a timed-out call never holds up
		// release.
		showThreadCount++;
		// Serialises concurrent show calls, so cache lookups, downloads and swap scheduling run
		// one call at a time. The swaps themselves still run later on the UI thread.
		synchronized (PicsFlipper.this) {
			try {

				String path = pics_catch.get(url);
				File file = null;
				if (path != null) {
					file = new File(path);
				}

				// Downloads on a cache miss or when the cached file has been deleted; downloadpic
				// also stores the new map entry.
				if (path == null || !file.exists()) {
					path = downloadpic(url);
					// On download failure it overwrites a marker file in external storage, lowers
					// the counter itself and returns without touching the display.
					if (path == null) {

						File errorFile = new File(
								Environment.getExternalStorageDirectory()
										.getAbsolutePath(),
								"ziphtmllogPicfilenot.txt");
						try {
							if (!errorFile.exists())
								errorFile.createNewFile();
							FileOutputStream out = new FileOutputStream(
									errorFile);
							byte[] bytes = "path is null".getBytes();
							out.write(bytes);
							out.flush();
							out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						showThreadCount--;
						return;
					}
					file = new File(path);
				}
				// With both types at 0 or above, the new picture animates in and the old pane
				// animates out. A negative inType matches neither branch, so nothing is shown.
				if (inType > -1 && outType > -1) {
					final Bitmap bitmap = decodeFile(path);
					Animation in_a = PicsFlipper.this.switchAnimation(inType,
							inDuration);
					Animation out_a = PicsFlipper.this.switchAnimation(outType,
							outDuration);
					final Animation finalIn_a = in_a;
					final Animation finalout_a = out_a;
					view.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Released in the meantime; the panes are gone.
							if (iv_back == null) {
								return;
							}

							// The caption is trimmed; a null or blank message hides the caption
							// bar.
							final String target = msg != null ? msg.trim() : null;
							// Trace: front=A is shown and back=B. The bitmap goes into B, then
							// front=B and back=A. B becomes visible with the in-animation, and A
							// gets the out-animation and is set GONE.
							iv_back.setImageBitmap(bitmap);
							ImageView tempImageView = iv_front;
							PicsFlipper.this.iv_front = iv_back;
							iv_back = tempImageView;
							RelativeLayout rl_temp = rl_front;
							PicsFlipper.this.rl_front = rl_back;
							rl_back = rl_temp;
							TextView tView_temp = tv_front;

							tv_front = tv_back;
							tv_back = tView_temp;							if (target != null && !"".equals(target)) {
								tv_front.setText(target);
								tv_front.setVisibility(View.VISIBLE);
							} else {
								tv_front.setVisibility(View.GONE);
							}
							rl_front.setVisibility(View.VISIBLE);
							rl_front.startAnimation(finalIn_a);
							rl_back.startAnimation(finalout_a);
							rl_back.setVisibility(View.GONE);
						}
					});

				} else if (inType > -1 && outType < 0) {
					log2file("path:" + path + "--------------");
					final Bitmap bitmap = decodeFile(path);
					// A null bitmap only writes a marker file; the swap below still runs and shows
					// the pane with a null bitmap.
					if (bitmap == null) {
						File errorFile = new File(
								Environment.getExternalStorageDirectory()
										.getAbsolutePath(),
								"ziphtmllogBitmap.txt");
						try {
							if (!errorFile.exists())
								errorFile.createNewFile();
							FileOutputStream out = new FileOutputStream(
									errorFile);
							byte[] bytes = "bitmap is null".getBytes();
							out.write(bytes);
							out.flush();
							out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Animation in_a = PicsFlipper.this.switchAnimation(inType,
							inDuration);
					final Animation finalIn_a = in_a;
					view.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Released in the meantime; the panes are gone.
							if (iv_back == null) {
								return;
							}
							final String target = msg != null ? msg.trim() : null;
							iv_back.setImageBitmap(bitmap);
							ImageView tempImageView = iv_front;
							PicsFlipper.this.iv_front = iv_back;
							iv_back = tempImageView;
							RelativeLayout rl_temp = rl_front;
							PicsFlipper.this.rl_front = rl_back;
							rl_back = rl_temp;
							TextView tView_temp = tv_front;
							tv_front = tv_back;
							tv_back = tView_temp;
							if (target != null && !"".equals(target)) {
								tv_front.setText(target);
								tv_front.setVisibility(View.VISIBLE);
							} else {
								tv_front.setVisibility(View.GONE);
							}
							rl_front.setVisibility(View.VISIBLE);
							rl_front.startAnimation(finalIn_a);
							rl_back.setVisibility(View.GONE);
						}
					});
					log2file("run over");
				}
			} catch (Exception e) {
				File errorFile = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath(),
						"ziphtmlloginPicFlipper.txt");
				try {
					if (!errorFile.exists())
						errorFile.createNewFile();
					PrintWriter writer = new PrintWriter(errorFile);
					writer.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		}
		showThreadCount--;
	}

	/** Decodes the image file, closing it afterwards. */
	private static Bitmap decodeFile(String path) throws IOException {
		// BitmapFactory returns null for data it cannot decode, which the second show branch
		// checks.
		FileInputStream fis = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * Translate values are fractions of the pane's own size. For example, LEFT_IN moves from -1
	 * (one full width to the left) to 0, and TOP_OUT from 0 to -1 height.
	 */
	private Animation switchAnimation(int animationId, int animationDuration) {
		Animation animation = null;
		switch (animationId) {
		case AINIMATION_TRANSLATE_LEFT_IN:
			animation = getTranslateAnimation(-1f, 0f, 0f, 0f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_LEFT_OUT:
			animation = getTranslateAnimation(0f, -1f, 0f, 0f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_RIGHT_IN:
			animation = getTranslateAnimation(1f, 0f, 0f, 0f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_RIGHT_OUT:
			animation = getTranslateAnimation(0f, 1f, 0f, 0f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_TOP_IN:
			animation = getTranslateAnimation(0f, 0f, -1f, 0f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_TOP_OUT:
			animation = getTranslateAnimation(0f, 0f, 0f, -1f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_BOTTOM_IN:
			animation = getTranslateAnimation(0f, 0f, 1f, 0f, animationDuration);
			break;

		case AINIMATION_TRANSLATE_BOTTOM_OUT:
			animation = getTranslateAnimation(0f, 0f, 0f, 1f, animationDuration);
			break;

		case AINIMATION_ALPHA_IN:
			animation = getAlphaAnimation(0.0f, 1.0f, animationDuration);
			break;

		case AINIMATION_ALPHA_OUT:
			animation = getAlphaAnimation(1.0f, 0.0f, animationDuration);
			break;
		}
		return animation;
	}

	private Animation getTranslateAnimation(float xi, float x, float yi,
			float y, long duration) {
		// The arguments map to fromX, toX, fromY and toY, each RELATIVE_TO_SELF.
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, xi,
				TranslateAnimation.RELATIVE_TO_SELF, x,
				TranslateAnimation.RELATIVE_TO_SELF, yi,
				TranslateAnimation.RELATIVE_TO_SELF, y);
		animation.setDuration(duration);
		return animation;
	}

	private Animation getAlphaAnimation(float ai, float a, long duration) {
		AlphaAnimation animation = new AlphaAnimation(ai, a);
		animation.setDuration(duration);
		return animation;
	}

	private Animation getAnimationSet(Animation... animations) {
		// With false, each child animation keeps its own interpolator instead of sharing the
		// set's.
		AnimationSet animationSet = new AnimationSet(false);
		if (animations != null) {
			for (Animation temp : animations) {
				animationSet.addAnimation(temp);
			}
		}
		return animationSet;
	}

	/**
	 * Sends a GET with a 5 s connect timeout and saves the body only on a 200 response. It returns
	 * the saved path, or null on any other status or on an I/O error.
	 */
	private String downloadpic(String urlAddress) {
		URL url = null;
		String path = null;
		HttpURLConnection conn = null;
		FileOutputStream out = null;
		try {
			url = new URL(urlAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				if (!pic_dir.exists()) {
					pic_dir.mkdirs();
				}
				// The file name is the URL text after its last slash; for example,
				// ".../img/cat.png" becomes "cat.png". Two URLs with the same last segment
				// therefore write to one file.
				File file = new File(pic_dir.getAbsolutePath(),
						urlAddress.substring(urlAddress.lastIndexOf("/") + 1));
				if (!file.exists()) {
					file.createNewFile();
				}
				out = new FileOutputStream(file);
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[1024 * 2];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					out.flush();
				}
				// The cache entry is added only after the whole body has been copied, so a failed
				// transfer leaves no map entry.
				pics_catch.put(urlAddress, file.getAbsolutePath());
				path = file.getAbsolutePath();
				log2file("pic down load over--------------");
			}
		} catch (MalformedURLException e) {
			log2file(e.getMessage() + "---------------------------");
			e.printStackTrace();
		} catch (ProtocolException e) {
			log2file(e.getMessage() + "---------------------------");
			e.printStackTrace();
		} catch (IOException e) {
			log2file(e.getMessage() + "---------------------------");
			e.printStackTrace();
		} finally {
			// The connection and output stream are closed in finally whether the copy finished or
			// failed.
			if (conn != null) {
				conn.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}

	private void log2file(String info) {
		// Writes only when external storage is mounted. Text is appended with no separator or
		// newline, so consecutive entries run together.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), "zipHtmllog2file.txt");
			try {
				if (!file.exists())
					file.createNewFile();
				FileOutputStream out = new FileOutputStream(file, true);
				out.write(info.toString().getBytes());
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
