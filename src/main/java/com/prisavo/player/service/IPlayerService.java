package com.prisavo.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote control of the Prisavo player's service (action com.prisavo.aidl.PLAYERSERVICE):
 * play a url, press the player's buttons (stop, pause, sound, fast forward/rewind, previous/next,
 * play list, about, aspect ratio), move its play and sound bars, and register the callbacks.
 */
public interface IPlayerService extends IInterface
{
  /**
   * Each method's call index is its place in this list: start is 0 and setOnDestroyPlayListener is
   * 20. The Stub's switch and the Proxy's transact calls must keep the same numbers, or calls
   * reach the wrong method.
   */
  public void start(String playUrl, String playFromName, String playTitle)
    throws RemoteException;

  public void mImBtnStop()
    throws RemoteException;

  public void mPgbPlay(int msec)
    throws RemoteException;

  public void mImBtnSoundSub()
    throws RemoteException;

  public void mImBtnSoundAdd()
    throws RemoteException;

  public void mPgbSound(int scale)
    throws RemoteException;

  public void mImBtnFfwd()
    throws RemoteException;

  public void mImBtnRew()
    throws RemoteException;

  public void mImBtnPrev()
    throws RemoteException;

  public void mImBtnNext()
    throws RemoteException;

  public void mBtnEpgList()
    throws RemoteException;

  public void mImBtnAbout()
    throws RemoteException;

  public void mImBtnSwitchAspectRatio()
    throws RemoteException;

  public void mImBtnSoundYes()
    throws RemoteException;

  public void mImBtnPause()
    throws RemoteException;

  public void mImBtnPauseSecond()
    throws RemoteException;

  public void updatePlayPath(String oldSymbol, String newSymbol)
    throws RemoteException;

  /**
   * A null listener is sent as a null binder and reaches the service as null.
   */
  public void setOnPreparedListener(OnPreparedListener l)
    throws RemoteException;

  public void setOnCompletionListener(OnCompletionListener l)
    throws RemoteException;

  public void setOnErrorListener(OnErrorListener l)
    throws RemoteException;

  public void setOnDestroyPlayListener(OnDestroyPlayListener l)
    throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder
    implements IPlayerService
  {
    /**
     * Both sides must use this exact string. It is the token checked by enforceInterface and the
     * key for queryLocalInterface.
     */
    private static final String DESCRIPTOR = "com.prisavo.player.service.IPlayerService";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * In the same process the Stub itself is returned and calls are plain Java calls. A binder
     * from another process gets a Proxy, and a null binder gives null.
     */
    public static IPlayerService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IPlayerService)))
        return (IPlayerService)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // The descriptor query carries no interface token, so it is answered before
      // enforceInterface.
      if (code == INTERFACE_TRANSACTION)
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // 20 is the highest call index, and other codes go to Binder's own handling. Adding a method
      // means raising this bound.
      if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 20)
        return super.onTransact(code, data, reply, flags);
      // Throws SecurityException when the caller's token is not this descriptor.
      data.enforceInterface(DESCRIPTOR);
      switch (code - FIRST_CALL_TRANSACTION)
      {
      case 0:
        // Read in the order the Proxy wrote them: url, from-name, title.
        start(data.readString(), data.readString(), data.readString());
        break;
      case 1:
        mImBtnStop();
        break;
      case 2:
        mPgbPlay(data.readInt());
        break;
      case 3:
        mImBtnSoundSub();
        break;
      case 4:
        mImBtnSoundAdd();
        break;
      case 5:
        mPgbSound(data.readInt());
        break;
      case 6:
        mImBtnFfwd();
        break;
      case 7:
        mImBtnRew();
        break;
      case 8:
        mImBtnPrev();
        break;
      case 9:
        mImBtnNext();
        break;
      case 10:
        mBtnEpgList();
        break;
      case 11:
        mImBtnAbout();
        break;
      case 12:
        mImBtnSwitchAspectRatio();
        break;
      case 13:
        mImBtnSoundYes();
        break;
      case 14:
        mImBtnPause();
        break;
      case 15:
        mImBtnPauseSecond();
        break;
      case 16:
        // Old symbol first, then new, matching the Proxy's write order.
        updatePlayPath(data.readString(), data.readString());
        break;
      case 17:
        // asInterface wraps the caller's binder in a Proxy, so calls on the listener go back to
        // the caller's process.
        setOnPreparedListener(OnPreparedListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case 18:
        setOnCompletionListener(OnCompletionListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case 19:
        setOnErrorListener(OnErrorListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case 20:
        setOnDestroyPlayListener(OnDestroyPlayListener.Stub.asInterface(data.readStrongBinder()));
        break;
      }
      // Every call here is two-way, and the Proxy's readException reads this marker first.
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IPlayerService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      /**
       * The token goes first so the Stub's enforceInterface can check it.
       */
      private static Parcel obtain()
      {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      /**
       * Flag 0 makes the call wait until the service has run the method. readException rethrows an
       * exception the service reported. Both parcels are recycled here, so callers must not touch
       * data after the call.
       */
      private void transact(int callIndex, Parcel data)
        throws RemoteException
      {
        Parcel reply = Parcel.obtain();
        try
        {
          this.mRemote.transact(FIRST_CALL_TRANSACTION + callIndex, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void start(String playUrl, String playFromName, String playTitle)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(playUrl);
        data.writeString(playFromName);
        data.writeString(playTitle);
        transact(0, data);
      }

      public void mImBtnStop()
        throws RemoteException
      {
        transact(1, obtain());
      }

      public void mPgbPlay(int msec)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(msec);
        transact(2, data);
      }

      public void mImBtnSoundSub()
        throws RemoteException
      {
        transact(3, obtain());
      }

      public void mImBtnSoundAdd()
        throws RemoteException
      {
        transact(4, obtain());
      }

      public void mPgbSound(int scale)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(scale);
        transact(5, data);
      }

      public void mImBtnFfwd()
        throws RemoteException
      {
        transact(6, obtain());
      }

      public void mImBtnRew()
        throws RemoteException
      {
        transact(7, obtain());
      }

      public void mImBtnPrev()
        throws RemoteException
      {
        transact(8, obtain());
      }

      public void mImBtnNext()
        throws RemoteException
      {
        transact(9, obtain());
      }

      public void mBtnEpgList()
        throws RemoteException
      {
        transact(10, obtain());
      }

      public void mImBtnAbout()
        throws RemoteException
      {
        transact(11, obtain());
      }

      public void mImBtnSwitchAspectRatio()
        throws RemoteException
      {
        transact(12, obtain());
      }

      public void mImBtnSoundYes()
        throws RemoteException
      {
        transact(13, obtain());
      }

      public void mImBtnPause()
        throws RemoteException
      {
        transact(14, obtain());
      }

      public void mImBtnPauseSecond()
        throws RemoteException
      {
        transact(15, obtain());
      }

      public void updatePlayPath(String oldSymbol, String newSymbol)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeString(oldSymbol);
        data.writeString(newSymbol);
        transact(16, data);
      }

      public void setOnPreparedListener(OnPreparedListener l)
        throws RemoteException
      {
        Parcel data = obtain();
        // Sends the listener's binder, through which the service calls back into this process.
        data.writeStrongBinder(l == null ? null : l.asBinder());
        transact(17, data);
      }

      public void setOnCompletionListener(OnCompletionListener l)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeStrongBinder(l == null ? null : l.asBinder());
        transact(18, data);
      }

      public void setOnErrorListener(OnErrorListener l)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeStrongBinder(l == null ? null : l.asBinder());
        transact(19, data);
      }

      public void setOnDestroyPlayListener(OnDestroyPlayListener l)
        throws RemoteException
      {
        Parcel data = obtain();
        data.writeStrongBinder(l == null ? null : l.asBinder());
        transact(20, data);
      }

    }
  }
}
