package com.prisavo.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the player service uses to report a playback error. It carries no error code. Receivers
 * extend Stub.
 */
public interface OnErrorListener extends IInterface
{
  public void onError()
    throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder
    implements OnErrorListener
  {
    /**
     * Must match on both sides; it is the interface token and the queryLocalInterface key.
     */
    private static final String DESCRIPTOR = "com.prisavo.player.service.OnErrorListener";
    static final int TRANSACTION_onError = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * In the same process the Stub itself is returned without parceling. A null binder gives null.
     */
    public static OnErrorListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof OnErrorListener)))
        return (OnErrorListener)localInterface;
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
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      // Falls out of the switch into the call below. No reply is written, because the Proxy sends
      // it one-way.
      case TRANSACTION_onError:
      }
      data.enforceInterface(DESCRIPTOR);
      onError();
      return true;
    }

    private static class Proxy
      implements OnErrorListener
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

      public void onError()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // One-way: returns without waiting and passes no reply parcel. The receiver's exceptions
          // never come back here.
          this.mRemote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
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
