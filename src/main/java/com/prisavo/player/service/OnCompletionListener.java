package com.prisavo.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the player service uses to report that playback completed. Receivers extend Stub, and
 * the service holds a Proxy.
 */
public interface OnCompletionListener extends IInterface
{
  public void onCompletion()
    throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder
    implements OnCompletionListener
  {
    /**
     * Must match on both sides; it is the interface token and the queryLocalInterface key.
     */
    private static final String DESCRIPTOR = "com.prisavo.player.service.OnCompletionListener";
    static final int TRANSACTION_onCompletion = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * In the same process the Stub itself is returned without parceling. A null binder gives null.
     */
    public static OnCompletionListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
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
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      // Falls out of the switch into the call below. No reply is written, because the Proxy sends
      // it one-way.
      case TRANSACTION_onCompletion:
      }
      data.enforceInterface(DESCRIPTOR);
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
        return DESCRIPTOR;
      }

      public void onCompletion()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // One-way: returns without waiting for the receiver and passes no reply parcel.
          // Exceptions thrown in the receiver do not reach this caller.
          this.mRemote.transact(TRANSACTION_onCompletion, data, null, IBinder.FLAG_ONEWAY);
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
