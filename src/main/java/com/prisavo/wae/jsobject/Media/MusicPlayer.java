/*
 * Wraps one lazily created MediaPlayer for scripts. setDataSource, also reached through play,
 * creates or reuses the player, loads the URI, prepares it asynchronously and starts playback once
 * prepared. It reports Completion, or Error on a failed setup, through MessageManager. The other
 * player methods forward to the player, but until setDataSource has built it they log a warning
 * and return a neutral value. The listener setters add Prepared, SeekComplete and Error messages.
 * release and destory drop the player, so the next setDataSource builds a new one.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

/**
 * 提供本地播放接口
 */
public class MusicPlayer extends WaeAbstractJsObject {

	/**
	 * Null until the first setDataSource and again after release or destory; each forwarding
	 * method checks it before use.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Taken from the hosting activity in init and used to resolve the URI in setDataSource.
	 */
	private Context context = null;

	/**
	 * Holds the URL last given to create or setDataSource.
	 */
	String url = "";

	@Override
	protected void init() {
		context = view.activity;
	}

	/** 根据url播放音乐 */
	public void play(String url) {
		// Plays by loading the source; playback starts by itself once async preparation finishes.
		setDataSource(url);
	}

	/** 根据url创建播放 */
	public void create(String url) {
		// Only records the URL and builds no player, so after create alone the guarded methods
		// still return early.
		this.url = url;
	}

	/** 设置数据源 */
	public void setDataSource(String url) {
		this.url = url;

		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			// stop is called before reset so an existing player can be reused; on a new, idle
			// player stop throws IllegalStateException, which is ignored because reset follows.
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// reset puts the player in the idle state, the only state in which setDataSource is
			// accepted.
			mMediaPlayer.reset();
			// A URI that cannot be opened throws IOException or IllegalArgumentException, which
			// jumps past the return to the Error message.
			mMediaPlayer.setDataSource(context, Uri.parse(url));
			// Reinstalled on every call, so Completion is sent even if setOnCompletionListener is
			// never called.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					MessageManager.sendMessage(view, objectId, "Completion");
				}
			});
			mMediaPlayer.prepareAsync();

			// This listener starts playback. A later setOnPreparedListener replaces it, and from
			// then on preparing sends Prepared instead of starting.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mMediaPlayer.start();
				}
			});

			// Returning here skips the Error message, which is reached only when one of the caught
			// exceptions interrupts the setup.
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		MessageManager.sendMessage(view, objectId, "Error");
	}

	/** 加载 */
	public void prepare() {
		try {
			if (mMediaPlayer == null) {
				Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
				return;
			}
			// Blocks the calling thread until the source is loaded. It throws
			// IllegalStateException if called while the async preparation started by setDataSource
			// is still running.
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 异步加载 */
	public void prepareAsync() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 是否在播放 */
	public boolean isPlaying() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return false;
		}
		// Reports false rather than failing when no player exists.
		return mMediaPlayer.isPlaying();
	}

	/** 开始播放 */
	public void start() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 停止 */
	public void stop() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 暂停 */
	public void pause() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.pause();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 获取当前时间 */
	public int getCurrentPosition() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return 0;
		}
		// Returns 0 without a player, the same value as a real position of zero.
		return mMediaPlayer.getCurrentPosition();
	}

	/** 获取总时长 */
	public int getDuration() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return 0;
		}
		return mMediaPlayer.getDuration();
	}

	/** 播放指定位置 */
	public void seekTo(int msec) {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		try {
			mMediaPlayer.seekTo(msec);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 释放 */
	public void release() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		// A released player cannot be reused, so the field is cleared and the next setDataSource
		// builds a fresh one.
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	/** 重置 */
	public void reset() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		// After reset the player is idle, and setDataSource must run again before playback.
		mMediaPlayer.reset();
	}

	/** 设置播放时是否保持屏幕常亮 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	/*
	 * 设置音量的流类型 STREAM_ALARM 警报 STREAM_MUSIC 音乐回放即媒体音量 STREAM_NOTIFICATION 窗口顶部状态栏通知声 STREAM_RING 铃声 STREAM_SYSTEM 系统
	 * STREAM_VOICE_CALL 通话
	 * 
	 * @param stream_type 类型
	 */
	public void setAudioStreamType(int stream_type) {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		// Takes AudioManager stream constants, and must be called before the player is prepared to
		// take effect.
		mMediaPlayer.setAudioStreamType(stream_type);
	}

	/** 是否循环 */
	public boolean isLooping() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return false;
		}
		return mMediaPlayer.isLooping();
	}

	/** 设置是否循环 */
	public void setLooping(boolean looping) {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setLooping(looping);
	}

	/** 设置音量 */
	public void setVolume(float leftVolume, float rightVolume) {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setVolume(leftVolume, rightVolume);
	}

	/**
	 * Takes no callback: the event always reaches scripts as a Prepared message for this object.
	 */
	public void setOnPreparedListener() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				MessageManager.sendMessage(view, objectId, "Prepared");
			}
		});
	}

	public void setOnCompletionListener() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				MessageManager.sendMessage(view, objectId, "Completion");
			}
		});
	}

	public void setOnSeekCompleteListener() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				MessageManager.sendMessage(view, objectId, "SeekComplete");
			}
		});
	}

	public void setOnErrorListener() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return;
		}
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false marks the error as unhandled, so MediaPlayer then calls the
				// completion listener, which also sends Completion.
				MessageManager.sendMessage(view, objectId, "Error", what, extra);

				return false;
			}
		});
	}

	@Override
	public void destory() {
		super.destory();

		if (null != mMediaPlayer) {
			try {
				// stop is called only while playing. Any exception is caught so that release is
				// attempted and the field is still cleared.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mMediaPlayer = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Garbage collection also stops and releases the player's native resources through
		// destory.
		destory();
		super.finalize();
	}

}
