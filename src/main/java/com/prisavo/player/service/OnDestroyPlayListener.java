package com.prisavo.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the player service uses to report that playing was torn down. Receivers extend Stub,
 * and the service holds a Proxy.
 */
public interface OnDestroyPlayListener extends IInterface
{
  public void OnDestroyPlay()
    throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder
    implements OnDestroyPlayListener
  {
    /**
     * Must match on both sides; it is the interface token and the queryLocalInterface key.
     */
    private static final String DESCRIPTOR = "com.prisavo.player.service.OnDestroyPlayListener";
    static final int TRANSACTION_OnDestroyPlay = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * In the same process the Stub itself is returned without parceling. A null binder gives null.
     */
    public static OnDestroyPlayListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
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
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      // Falls out of the switch into the call below. No reply is written, because the Proxy sends
      // it one-way.
      case TRANSACTION_OnDestroyPlay:
      }
      data.enforceInterface(DESCRIPTOR);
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
        return DESCRIPTOR;
      }

      public void OnDestroyPlay()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // One-way: returns without waiting for the receiver and passes no reply parcel.
          // Exceptions thrown in the receiver do not reach this caller.
          this.mRemote.transact(TRANSACTION_OnDestroyPlay, data, null, IBinder.FLAG_ONEWAY);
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
