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
    private static final String DESCRIPTOR = "com.prisavo.player.service.IPlayerService";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPlayerService asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
      if ((localIInterface != null) && ((localIInterface instanceof IPlayerService)))
        return (IPlayerService)localIInterface;
      return new Proxy(paramIBinder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      if (paramInt1 == INTERFACE_TRANSACTION)
      {
        paramParcel2.writeString(DESCRIPTOR);
        return true;
      }
      if (paramInt1 < FIRST_CALL_TRANSACTION || paramInt1 > FIRST_CALL_TRANSACTION + 20)
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      paramParcel1.enforceInterface(DESCRIPTOR);
      switch (paramInt1 - FIRST_CALL_TRANSACTION)
      {
      case 0:
        start(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString());
        break;
      case 1:
        mImBtnStop();
        break;
      case 2:
        mPgbPlay(paramParcel1.readInt());
        break;
      case 3:
        mImBtnSoundSub();
        break;
      case 4:
        mImBtnSoundAdd();
        break;
      case 5:
        mPgbSound(paramParcel1.readInt());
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
        updatePlayPath(paramParcel1.readString(), paramParcel1.readString());
        break;
      case 17:
        setOnPreparedListener(OnPreparedListener.Stub.asInterface(paramParcel1.readStrongBinder()));
        break;
      case 18:
        setOnCompletionListener(OnCompletionListener.Stub.asInterface(paramParcel1.readStrongBinder()));
        break;
      case 19:
        setOnErrorListener(OnErrorListener.Stub.asInterface(paramParcel1.readStrongBinder()));
        break;
      case 20:
        setOnDestroyPlayListener(OnDestroyPlayListener.Stub.asInterface(paramParcel1.readStrongBinder()));
        break;
      }
      paramParcel2.writeNoException();
      return true;
    }

    private static class Proxy
      implements IPlayerService
    {
      private IBinder mRemote;

      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      private static Parcel obtain()
      {
        Parcel localParcel = Parcel.obtain();
        localParcel.writeInterfaceToken(DESCRIPTOR);
        return localParcel;
      }

      private void transact(int paramInt, Parcel localParcel1)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          this.mRemote.transact(FIRST_CALL_TRANSACTION + paramInt, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public void start(String playUrl, String playFromName, String playTitle)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeString(playUrl);
        localParcel1.writeString(playFromName);
        localParcel1.writeString(playTitle);
        transact(0, localParcel1);
      }

      public void mImBtnStop()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(1, localParcel1);
      }

      public void mPgbPlay(int msec)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeInt(msec);
        transact(2, localParcel1);
      }

      public void mImBtnSoundSub()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(3, localParcel1);
      }

      public void mImBtnSoundAdd()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(4, localParcel1);
      }

      public void mPgbSound(int scale)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeInt(scale);
        transact(5, localParcel1);
      }

      public void mImBtnFfwd()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(6, localParcel1);
      }

      public void mImBtnRew()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(7, localParcel1);
      }

      public void mImBtnPrev()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(8, localParcel1);
      }

      public void mImBtnNext()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(9, localParcel1);
      }

      public void mBtnEpgList()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(10, localParcel1);
      }

      public void mImBtnAbout()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(11, localParcel1);
      }

      public void mImBtnSwitchAspectRatio()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(12, localParcel1);
      }

      public void mImBtnSoundYes()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(13, localParcel1);
      }

      public void mImBtnPause()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(14, localParcel1);
      }

      public void mImBtnPauseSecond()
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        transact(15, localParcel1);
      }

      public void updatePlayPath(String oldSymbol, String newSymbol)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeString(oldSymbol);
        localParcel1.writeString(newSymbol);
        transact(16, localParcel1);
      }

      public void setOnPreparedListener(OnPreparedListener l)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeStrongBinder(l == null ? null : l.asBinder());
        transact(17, localParcel1);
      }

      public void setOnCompletionListener(OnCompletionListener l)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeStrongBinder(l == null ? null : l.asBinder());
        transact(18, localParcel1);
      }

      public void setOnErrorListener(OnErrorListener l)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeStrongBinder(l == null ? null : l.asBinder());
        transact(19, localParcel1);
      }

      public void setOnDestroyPlayListener(OnDestroyPlayListener l)
        throws RemoteException
      {
        Parcel localParcel1 = obtain();
        localParcel1.writeStrongBinder(l == null ? null : l.asBinder());
        transact(20, localParcel1);
      }

    }
  }
}
