/*
 * Exposes background music playback backed by an Android MediaPlayer to script callers. Each
 * public command removes the pending commands and queues a message to a handler running on its own
 * HandlerThread, so every player call happens one at a time on that thread. The inner class stores
 * the position, duration and playing flag, which the getters read directly. init must run before
 * any other method, because it creates the inner player. After setUrl, playback starts by itself
 * once the media is prepared, unless the timeout fires first.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

public class MusicPlayer2 extends WaeAbstractJsObject {
	
	/**
	 * Stays null until init runs, and every public method dereferences it.
	 */
	MusicPlayerInner playerInner = null;
	
	public MusicPlayer2(){

	}
	
	/**
	 * Owns the MediaPlayer, the handler thread and the state that the outer getters read.
	 */
	static class MusicPlayerInner {
		/**
		 * Message codes for the handler. The outer command methods never clear F_TIMEOUT or
		 * F_RELEASE.
		 */
		public static final int F_SETURL = 4;
		public static final int F_PAUSE = 5;
		public static final int F_START = 6;
		public static final int F_SEEK = 7;
		public static final int F_STOP = 8;
		public static final int F_UPDATE = 9;
		public static final int F_RELEASE = 10;
		public static final int F_TIMEOUT = 11;
		/**
		 * Static, so one value is shared by every instance, and it is read each time a URL is set:
		 * the default 3 arms the timeout at 3000 ms.
		 */
		public static int PlayTimeoutSeconds = 3;
		
		MusicPlayer2 player2Obj = null;
		
		HandlerThread hthr = null;
		Handler handler = null;
		MediaPlayer mMediaPlayer = null;
		/**
		 * Both stay -1 until onPrepared records the duration and the first poll records the
		 * position, in milliseconds.
		 */
		int duration = -1; 
		int playtime = -1; 
		boolean isPlaying = false;
		boolean isPaused = false;
		String murl = null; 
		/**
		 * Holds the time in milliseconds at which the current message started, and -1 while the
		 * thread is idle.
		 */
		long busyTime = -1;
		

		public MusicPlayerInner(MusicPlayer2 obj){
			player2Obj = obj;
			
			hthr = new HandlerThread("MusicHandlerThread");
			hthr.start();
			
			handler = new Handler(hthr.getLooper()) {
				@Override
				public void handleMessage(final Message msg) {
					// Any exception is logged and swallowed, so the looper keeps serving later
					// messages and busyTime is still reset.
					try {
						busyTime = System.currentTimeMillis();
						switch (msg.what) {
							case F_SETURL:
								if(msg.obj != null && msg.obj instanceof String) {
									setUrl(msg.obj.toString());
								}
								break;
							case F_START:
								start();
								break;
							case F_PAUSE:
								pause();
								break;
							case F_SEEK:
								seek(msg.arg1);
								break;
							case F_UPDATE:
								// The position is only read while playing, so after a pause
								// playtime keeps its last value.
								if(mMediaPlayer.isPlaying()) {
									playtime = mMediaPlayer.getCurrentPosition();
								}
								// udpate play time, every second
								Message msg1 = new Message();
								msg1.what = F_UPDATE;
								// The chain reschedules itself every time, so it runs until
								// removeMessages(F_UPDATE) clears it.
								sendMessageDelayed(msg1, 1000);
								break;
							case F_STOP:
								stop();
								break;
							// Fires only if onPrepared has not removed this message within
							// PlayTimeoutSeconds of prepareAsync.
							case F_TIMEOUT:
								Log.d("MusicPlayer2", "MusicPlayer2 meet timeout!");
								stop();
								MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error", "Timeout");
								break;
							case F_RELEASE:
								release();
								break;
							default:
								break;
						}
					}catch(Exception e){
						Log.d("MusicPlayer2", "MusicPlayer2 meet Excettion on Internval Thread: "+e.getLocalizedMessage());
						e.printStackTrace();
					}
					busyTime = -1;
				}
			};
			
			initMP();
		}
		
		private void initMP(){
			// create it.
			mMediaPlayer = new MediaPlayer();
			// Cancels the timeout, records the duration, starts the one-second polling and then
			// starts playback, so setUrl alone makes the player play.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("MusicPlayer2", "MusicPlayer2 onPrepared ");
					handler.removeMessages(F_TIMEOUT);
					duration = mp.getDuration();
					Message message = new Message();
					message.what = F_UPDATE;
					handler.removeMessages(message.what);
					handler.sendMessageDelayed(message, 1000);
					mMediaPlayer.start();
					isPlaying = true;
				}
			});
			
		}
		
		private void start(){
			mMediaPlayer.start();
			isPlaying = true;
			restartUpdate();
		}
		/**
		 * Removing the code first leaves a single polling chain whose next poll comes 1000 ms
		 * later.
		 */
		private void restartUpdate(){
			handler.removeMessages(F_UPDATE);
			handler.sendEmptyMessageDelayed(F_UPDATE, 1000);
		}
		private void setUrl(String url){
			if(mMediaPlayer==null){
				MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error");
				return;
			}
			// Stop (only while started) and reset return the player to the idle state, which
			// setDataSource requires when a URL was already loaded.
			if(isPlaying) {
				mMediaPlayer.stop();
			}
			isPlaying = false;
			mMediaPlayer.reset();
			
			try {
				mMediaPlayer.setDataSource(player2Obj.view.activity, Uri.parse(url));
				Log.d("MusicPlayer2", "MusicPlayer2 setDataSource Over ");
				// prepareAsync returns at once. The timeout is armed after it, and any earlier
				// timeout is removed so that one from a previous URL cannot stop this one.
				mMediaPlayer.prepareAsync();
				Log.d("MusicPlayer2", "MusicPlayer2 setDataSource, wait prepared");
				Message message = new Message();
				message.what = F_TIMEOUT; 
				handler.removeMessages(message.what);
				handler.sendMessageDelayed(message,  PlayTimeoutSeconds*1000);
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
			// Reached only when one of the caught exceptions was thrown before prepareAsync
			// completed.
			MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error");
		}
		
		private void pause(){
			mMediaPlayer.pause();
			isPlaying = false;
			restartUpdate();
		}
		private void seek(int msec){
			mMediaPlayer.seekTo(msec);
			restartUpdate();
		}
		
		/**
		 * Does not restart polling, and the outer stop has already removed F_UPDATE, so position
		 * updates end here.
		 */
		private void stop(){
			mMediaPlayer.stop();
			isPlaying = false;
		}
		
		private void release(){
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			// After the looper quits, the handler no longer runs messages, so release has to be
			// the last thing queued.
			hthr.getLooper().quit();
		}
	}
	
	/**
	 * set music url , start a player, auto play
	 * @param url
	 */
	public void setUrl(String url){
		Message message = new Message();
		message.what = MusicPlayerInner.F_SETURL;
		message.obj = url;
		// Removing every pending command leaves only the newest request queued, so an old seek or
		// start cannot run against the new URL.
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(message);
	}
	/**
	 * whether playing
	 * @return
	 */
	public boolean isPlaying(){
		// True from playing's start until pause, stop, completion or error.
		return playerInner.isPlaying;
	}
	/**
	 * for start
	 */
	public void start(){
		Message message = new Message();
		message.what = MusicPlayerInner.F_START;
		// Same queue pruning as setUrl. The start then resumes polling through restartUpdate.
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(message);
	}
	/**
	 * for stop
	 */
	public void stop(){
		Message message = new Message();
		message.what = MusicPlayerInner.F_STOP;
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(message);
	}
	/**
	 * for pause
	 */
	public void pause(){
		Message message = new Message();
		message.what = MusicPlayerInner.F_PAUSE;
		// Pause also restarts polling, but positions are only recorded again once playback runs.
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(message);
	}
	/**
	 * get current player time, play progres 
	 * @return  ms
	 */
	public int getPlaytime(){
		return playerInner.playtime;
	}
	/**
	 * get total time, get media length
	 * @return ms
	 */
	public int getDuration() {
		return playerInner.duration;
	}
	/**
	 * seek to msec
	 * @param msec
	 */
	public void seekTo(int msec){
		Message message = new Message();
		message.what = MusicPlayerInner.F_SEEK;
		// The offset in milliseconds travels in arg1 to the handler's seekTo.
		message.arg1 = msec;
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		playerInner.handler.sendMessage(message);
	}
	
	/**
	 * set timeout for SetUrl
	 * @param tm
	 */
	public void setTimeout(int tm){
		// The value is in seconds and applies to every instance, but only to the next URL that is
		// set.
		MusicPlayerInner.PlayTimeoutSeconds = tm;
	}
	
	@Override
	public void destory() {
		super.destory();
		// Pending commands are cleared, but a running command finishes first, because the release
		// message is queued behind it.
		playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
		playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
		playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
		playerInner.handler.removeMessages(MusicPlayerInner.F_START);
		playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
		playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
		Message message = new Message();
		message.what = MusicPlayerInner.F_RELEASE;
		playerInner.handler.sendMessage(message);
	}
	
	@Override
	protected void init() {
		// create it.
		playerInner = new MusicPlayerInner(this);
							
		// The listeners are attached after the inner constructor, which creates the MediaPlayer.
		// Completion clears the flag and notifies script with "Completion".
		playerInner.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playerInner.isPlaying = false;
				MessageManager.sendMessage(MusicPlayer2.this.view, MusicPlayer2.this.objectId, "Completion");
			}
		});
		playerInner.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("MusicPlayer2", "MusicPlayer2 onError: "+what+" : "+extra);
				playerInner.isPlaying = false;
				MessageManager.sendMessage(MusicPlayer2.this.view, MusicPlayer2.this.objectId, "Error");
				// Returning false makes MediaPlayer call the completion listener as well, so
				// script receives "Error" and then "Completion".
				return false;
			}
		});
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Ensures the player is released and its thread quit even if destory was never called.
		destory();
		super.finalize();
	}
}
