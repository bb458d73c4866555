package com.prisavo.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnDestroyPlayListener extends IInterface
{
  public void OnDestroyPlay()
    throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder
    implements OnDestroyPlayListener
  {
    private static final String DESCRIPTOR = "com.prisavo.player.service.OnDestroyPlayListener";
    static final int TRANSACTION_OnDestroyPlay = 1;

    public Stub()
    {
      attachInterface(this, "com.prisavo.player.service.OnDestroyPlayListener");
    }

    public static OnDestroyPlayListener asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.prisavo.player.service.OnDestroyPlayListener");
      if ((localIInterface != null) && ((localIInterface instanceof OnDestroyPlayListener)))
        return (OnDestroyPlayListener)localIInterface;
      return new Proxy(paramIBinder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default:
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      case 1598968902:
        paramParcel2.writeString("com.prisavo.player.service.OnDestroyPlayListener");
        return true;
      case 1:
      }
      paramParcel1.enforceInterface("com.prisavo.player.service.OnDestroyPlayListener");
      OnDestroyPlay();
      return true;
    }

    private static class Proxy
      implements OnDestroyPlayListener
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
        return "com.prisavo.player.service.OnDestroyPlayListener";
      }

      public void OnDestroyPlay()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.prisavo.player.service.OnDestroyPlayListener");
          this.mRemote.transact(1, localParcel1, null, 1);
          return;
        }
        finally
        {
          localParcel1.recycle();
        }
      }
    }
  }
}
