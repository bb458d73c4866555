package com.prisavo.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnCompletionListener extends IInterface
{
  public void onCompletion()
    throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder
    implements OnCompletionListener
  {
    private static final String DESCRIPTOR = "com.prisavo.player.service.OnCompletionListener";
    static final int TRANSACTION_onCompletion = 1;

    public Stub()
    {
      attachInterface(this, "com.prisavo.player.service.OnCompletionListener");
    }

    public static OnCompletionListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.prisavo.player.service.OnCompletionListener");
      if ((localInterface != null) && ((localInterface instanceof OnCompletionListener)))
        return (OnCompletionListener)localInterface;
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
        reply.writeString("com.prisavo.player.service.OnCompletionListener");
        return true;
      case 1:
      }
      data.enforceInterface("com.prisavo.player.service.OnCompletionListener");
      onCompletion();
      return true;
    }

    private static class Proxy
      implements OnCompletionListener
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
        return "com.prisavo.player.service.OnCompletionListener";
      }

      public void onCompletion()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.prisavo.player.service.OnCompletionListener");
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
