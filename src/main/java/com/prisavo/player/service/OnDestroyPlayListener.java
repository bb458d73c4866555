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

    public static OnDestroyPlayListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.prisavo.player.service.OnDestroyPlayListener");
      if ((localInterface != null) && ((localInterface instanceof OnDestroyPlayListener)))
        return (OnDestroyPlayListener)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case 1598968902:
        reply.writeString("com.prisavo.player.service.OnDestroyPlayListener");
        return true;
      case 1:
      }
      data.enforceInterface("com.prisavo.player.service.OnDestroyPlayListener");
      OnDestroyPlay();
      return true;
    }

    private static class Proxy
      implements OnDestroyPlayListener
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
        return "com.prisavo.player.service.OnDestroyPlayListener";
      }

      public void OnDestroyPlay()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.prisavo.player.service.OnDestroyPlayListener");
          this.mRemote.transact(1, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
