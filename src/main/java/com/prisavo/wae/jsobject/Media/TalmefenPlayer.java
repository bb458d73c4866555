/*
 * Exposes a media player to the page's script engine as a persistent JS object, forwarding each
 * playback call to one BasePrisavoPlayer held in a static field shared by all instances. Most
 * public methods go through getBasePrisavoPlayer, which starts creation when
 * BasePrisavoPlayer.isCreated() is false and records the caller's name and stringified arguments
 * so the creation callback can replay that call by reflection. Creation results, player events and
 * service connection changes go back to the engine as messages tagged with this object's id
 * through MessageManager. The listener setters need a player to exist already, and destory()
 * releases the shared player for every instance.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.player.service.OnCompletionListener;
import com.prisavo.player.service.OnDestroyPlayListener;
import com.prisavo.player.service.OnErrorListener;
import com.prisavo.player.service.OnPreparedListener;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 瓦塔播放器
 *
 * <p>TalmefenPlayer 的初始化（包括创建）工作是由 getBasePrisavoPlayer 方法来完成的
 */
public class TalmefenPlayer extends WaePersistentJsObject
{
    private static final String TAG = "wae_TalmefenPlayer";

    /**
     * Shared by every TalmefenPlayer instance because it is static. Whichever instance calls
     * destory() releases it and sets it to null for all of them.
     */
    protected static BasePrisavoPlayer mediaPlayer;
    /**
     * Per-instance flag, unlike the shared player: set by pause() and checked and cleared by
     * resume(), so resume() on an instance that never paused does nothing but log a warning.
     */
    private boolean isPaused =false;

    /**
     * 开始播放
     * @param playerList 播放列表  
     */
    public void start(String playerList)
    {
    	// A null index reaches the replay as methodParas {playerList, null}; the null goes through
    	// the String branch there unchanged.
    	start(playerList, null);
    }
    /**
     * index may be null; start(String) passes null here. The name and both arguments go to
     * getBasePrisavoPlayer so the call can be replayed once creation succeeds.
     */
    public void start(String playerList, String index)
    {
        System.out.println("--------------------------------------------->" + mediaPlayer);
        // While the service is still connecting, the call fails here, and the replay in
        // onCreateSuccess runs it once the service is connected.
        if (getBasePrisavoPlayer("start", playerList, index) != null)
        {
			Log.d(TAG, "In start :will call start ");
            mediaPlayer.start(playerList, index);
        } else
        {
			Log.w(TAG, "In start :create BasePrisavoPlayer occur Error ");
        }
    }

    @Deprecated
    private void start(String playerList, String index, String point)
    {
        if (getBasePrisavoPlayer("start", playerList, index, point) != null)
            mediaPlayer.start(playerList, index, point);
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }
    }

    public void stop()
    {
        // No method name is recorded, so a stop issued while the player is still being created is
        // not replayed after onCreateSuccess.
        if (getBasePrisavoPlayer() != null)
            mediaPlayer.stop();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }
    
    
    protected BasePrisavoPlayer  getBasePrisavoPlayer ()
    {
    	// The second null binds to the String[] parameter itself, giving a null methodParas; it is
    	// never read because the replay is guarded by methodName != null.
    	return getBasePrisavoPlayer(null,null);
    }
    /**
     * 播放器尚未创建时创建播放器；创建成功后通过反射以 methodParas 重新调用名为 methodName 的方法
     */
    protected BasePrisavoPlayer  getBasePrisavoPlayer (final String methodName,final String ...methodParas)
    {
        // Creation starts only when the library reports no player; otherwise the field is returned
        // as it stands, which callers still null-check.
        if (!BasePrisavoPlayer.isCreated())
        {

            // The value returned here is what callers null-check right away. The callback below
            // assigns the field again before the replay runs.
            mediaPlayer = BasePrisavoPlayer.create(view.activity, BasePrisavoPlayer.IntentType.ApplicationIntent,
                    new ICreatePlayerServiceResult()
                    {

                        @Override
                        public void onCreateSuccess(BasePrisavoPlayer mediaPlayer)
                        {
							Log.d(TAG, "onCreateSuccess");
                            // Assigned before the replay, so the replayed method finds the connected
                            // player even if the field was cleared meanwhile.
                            TalmefenPlayer.mediaPlayer = mediaPlayer;
                            // The engine learns of success before the replayed call runs.
                            MessageManager.sendMessage(view, objectId, "CreateSuccess");
                            try
                            {
                                // Fixed 200 ms pause on the callback's thread before the replay;
                                // an interrupt is only printed and the replay still goes ahead.
                                Thread.sleep( 200 );
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                           if(methodName !=null )
                           {
                               // getDeclaredMethods covers methods declared on the runtime class,
                               // private ones included, but not inherited ones; every method whose
                               // name and parameter count both match is invoked, so several
                               // overloads with the same count would all run.
                               Method mds[] = TalmefenPlayer.this.getClass().getDeclaredMethods();
                               for (int i=0;i< mds.length;i++)
                               {
                                   if(mds[i].getName().equals(methodName))
                                   {
                                       int paraLeng=mds[i].getParameterTypes().length;
                                       // Example: start(String) replays with methodParas
                                       // {playerList, null}, length 2, which matches start(String,
                                       // String) but not the three-parameter start.
                                       if(paraLeng==methodParas.length )
                                       {
                                           // Left null for a no-argument replay such as pause();
                                           // invoke accepts null as an empty argument list.
                                           Object[] args=null ;
                                           if(methodParas.length>0)
                                           {
                                               args = new Object[methodParas.length];
                                               for(int j=0;j< args.length;j++)
                                               {
                                                   Class<?> par = mds[i].getParameterTypes()[j];
                                                   String parName= par.getName();
                                                   // The test is on the type name: java.lang.String
                                                   // contains "String", so text is passed through as
                                                   // stored, null included.
                                                   if(parName.contains("String"))
                                                   {
                                                       args[j]=methodParas[j];
                                                   }else if (parName.equals("int") || parName.contains("Integer"))
                                                   {
                                                       // Example: seekto(30) stored "30", which parses back
                                                       // to 30 and is boxed to an Integer for the
                                                       // parameter.
                                                       args[j] = Integer.parseInt(methodParas[j]);
                                                   }else if (parName.equals("float") || parName.contains("Float"))
                                                   {
                                                       args[j] = Float.parseFloat(methodParas[j]);
                                                   }else if (parName.equals("boolean") || parName.contains("Boolean"))
                                                   {
                                                       // setSoundOnOrOff stores "true" or "false";
                                                       // parseBoolean maps any other text to false.
                                                       args[j] = Boolean.parseBoolean(methodParas[j]);
                                                   }else 
                                                   {
                                                       // Any other type gets null; for a primitive
                                                       // parameter invoke then throws
                                                       // IllegalArgumentException, which the catch below
                                                       // prints.
                                                       args[j] = null;
													   Log.w("wae", "args[j] is null" + par.getName());
                                                   }
                                               }
                                           }
                                               
                                           // Exceptions raised by reflection or wrapped from the
                                           // replayed method itself are printed, and the loop goes
                                           // on to the next method.
                                           try
                                           {
                                               mds[i].invoke( TalmefenPlayer.this, args );
                                           } catch (IllegalArgumentException e)
                                           {
                                               e.printStackTrace();
                                           } catch (IllegalAccessException e)
                                           {
                                               e.printStackTrace();
                                           } catch (InvocationTargetException e)
                                           {
                                               e.printStackTrace();
                                           }
                                           
                                       }
                                   }
                               }
                        }
                            
                }

                        @Override
                        public void onCreateFailure()
                        {
						Log.w(TAG, "onCreateFailure");
                            // Only reports the failure; the original call is not replayed and the
                            // field keeps whatever create() returned.
                            MessageManager.sendMessage(view, objectId, "CreateFailure");

                        }

                        @Override
                        public void onCanCreateNow()
                        {
						Log.d(TAG, "onCanCreateNow");
                            // Forwarded to the engine as a message only; nothing is created or
                            // replayed here.
                            MessageManager.sendMessage(view, objectId, "CanCreateNow");
                            
                        }

              });

        }
        return mediaPlayer;
    }
    
    /**
     * 使用此方法更新播放列表
     */
    public void updatePlayerList(String list, String seek)
    {
    	// The seek string is stored as given and replayed to updatePlayerList(String, String)
    	// unchanged.
    	if (getBasePrisavoPlayer("updatePlayerList", list, seek) != null)
    		mediaPlayer.updatePlayPath(list, seek);
    	else{
    		Log.w(TAG, "create BasePrisavoPlayer occur Error ");
    	}

    }

    

    public void seekto(Integer position)
    {
        // position+"" turns the Integer into its decimal text for the replay, where it is parsed
        // back.
        if (getBasePrisavoPlayer("seekto", position+"") != null)
            mediaPlayer.seekTo(position);
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void setVolumeDown()
    {
        if (getBasePrisavoPlayer("setVolumeDown") != null)
            mediaPlayer.setVolumeDown();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void setVolumeUp()
    {
        if (getBasePrisavoPlayer("setVolumeUp") != null)
            mediaPlayer.setVolumeUp();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void volumeSeekto(Integer value)
    {
        // Unboxed before conversion, so the replay text is the plain number.
        if (getBasePrisavoPlayer("volumeSeekto", String.valueOf(value.intValue())) != null)
            mediaPlayer.volumeSeekto(value);
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void fastForward()
    {
        if (getBasePrisavoPlayer("fastForward") != null)
            mediaPlayer.fastForward();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void fastReverse()
    {
        if (getBasePrisavoPlayer("fastReverse") != null)
            mediaPlayer.fastReverse();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void prev()
    {
        if (getBasePrisavoPlayer("prev") != null)
            mediaPlayer.prev();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void next()
    {
        if (getBasePrisavoPlayer("next") != null)
            mediaPlayer.next();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void showPlayLists()
    {
        if (getBasePrisavoPlayer("showPlayLists") != null)
            mediaPlayer.showPlayLists();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void about()
    {
        if (getBasePrisavoPlayer("about") != null)
            mediaPlayer.about();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void switchScale()
    {
        if (getBasePrisavoPlayer("switchScale") != null)
            mediaPlayer.switchScale();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void setSoundOnOrOff(Boolean soundOn)
    {
        // Converted to text for the replay and parsed back to a boolean there.
        if (getBasePrisavoPlayer("setSoundOnOrOff", soundOn ? "true":"false") != null)
            mediaPlayer.setSoundOnOrOff(soundOn);
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void pressSoundOff()
    {
        if (getBasePrisavoPlayer("pressSoundOff") != null)
            mediaPlayer.pressSoundOff();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    public void pause()
    {
        // isPaused is set only when a player is returned, so a pause issued during creation leaves
        // it false until the replayed pause() runs.
        if (getBasePrisavoPlayer("pause") != null)
        {
            System.out.println("In pause mediaPlayer is : " + mediaPlayer);
            isPaused =true;
            mediaPlayer.pause();
        }
            
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }
    }

    public void resume()
    {
        // The flag is tested first, so an instance that is not paused skips getBasePrisavoPlayer
        // entirely and never triggers creation; the warning below also covers that case.
        if (isPaused &&( getBasePrisavoPlayer("resume") != null))
        {
            System.out.println("In pause mediaPlayer is : " + mediaPlayer);
            isPaused =false;
            mediaPlayer.pause();
        }
            
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }
    }

    public void pauseLevel2()
    {
        if (getBasePrisavoPlayer("pauseLevel2") != null)
            mediaPlayer.pauseLevel2();
        else
        {
			Log.w(TAG, "create BasePrisavoPlayer occur Error ");
        }

    }

    /**
     * @param tag 随消息一并返回给引擎，指明调用来源
     */

    public void setOnPreparedListener(final String tag)
    {
        // The listener setters register only on an existing player and never start creation, so
        // they take effect only after creation succeeded; otherwise they log and return.
        if (mediaPlayer == null)
        {
			Log.e("wae", "Media player  setOnPreparedListener occur");
            return;
        }
        mediaPlayer.setOnPreparedListener(new OnPreparedListener.Stub() {

            @Override
            public void onPrepared() throws RemoteException
            {
                MessageManager.sendMessage(view, objectId,
                        "Prepared", tag);

            }
        });
    }

    public void setOnCompletionListener(final String tag)
    {
        if (mediaPlayer == null)
        {
			Log.e("wae", "Media player  setOnCompletionListener occur");
            return;
        }
        // Completion is reported to the engine under the name "CompletionSuccess", with the tag.
        mediaPlayer.setOnCompletionListener(new OnCompletionListener.Stub() {

            @Override
            public void onCompletion() throws RemoteException
            {
                MessageManager.sendMessage(view, objectId,
                        "CompletionSuccess", tag);

            }
        });

    }

    public void setOnErrorListener(final String tag)
    {
        if (mediaPlayer == null)
        {
			Log.e("wae", "Media player  setOnErrorListener occur");
            return;
        }
        mediaPlayer.setOnErrorListener(new OnErrorListener.Stub() {

            @Override
            public void onError() throws RemoteException
            {
                MessageManager.sendMessage(view, objectId,
                        "Error", tag);
            }
        });

    }

    public void setOnPlayerExitListener(final String tag)
    {
        if (mediaPlayer == null)
        {
			Log.e("wae", "Media player  setOnPlayerExitListener occur");
            return;
        }
        // Player exit arrives through the library's OnDestroyPlay callback and is reported as
        // "PlayerExit".
        mediaPlayer.setOnDestoryPlayerListener(
                new OnDestroyPlayListener.Stub() {

            @Override
            public void OnDestroyPlay() throws RemoteException
            {
                MessageManager.sendMessage(view, objectId,
                        "PlayerExit", tag);
            }
        });

    }

    public void setPlayerServiceDestoryListener (final String tag)
    {
        if (mediaPlayer == null)
        {
			Log.e("wae", "Media player  setOnPlayerServiceDestory Listener occur");
            return;
        }
        
        // A static registration on BasePrisavoPlayer rather than on the shared player. It still
        // requires a player to exist first.
        BasePrisavoPlayer.setExtraServiceConnection(new ServiceConnection() {


            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                System.out.println("Listener-->onServiceConnected");
                MessageManager.sendMessage(view, objectId,
                        "PlayerServiceConnected", tag);

            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                System.out.println("Listener-->onServiceDisconnected");
                MessageManager.sendMessage(view, objectId,
                        "PlayerServiceDisconnected", tag);

            }
        });

    }

    @Override
    public void destory()
    {
        System.out.println("TalmefenPlayer destory ");
        // Releases the shared player and sets it to null. A later call through getBasePrisavoPlayer
        // then creates a new one, provided isCreated() reports false.
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        } else
            Log.w(TAG, "create BasePrisavoPlayer occur Error ");

        // Base-class teardown runs whether or not a player existed.
        super.destory();
    }

	/**
	 * Empty: player setup waits for the first call that reaches getBasePrisavoPlayer.
	 */
	@Override
	protected void init() {
		
	}
}
