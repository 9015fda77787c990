/*
 * Declares a Binder interface with one call, a(bk), that returns a bm or null. The stub's static
 * a(IBinder) returns the local implementation when the binder lives in this process, and otherwise
 * wraps it in the proxy a_3. The proxy writes the interface token, a presence int, then the
 * request, and transacts code 1. It then reads any exception and an optional result. The stub's
 * onTransact mirrors that order exactly, so both sides must change together.
 */
package com.google.android.gms.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to GASS service.
 */
public interface bo extends IInterface {

  public static abstract class a_2 extends Binder implements bo {

    public static bo a(IBinder binder) {
      bo r;
      if (binder == null) {
        r = null;
      } else {
        // A non-null result means the binder is in this process, so calls go straight to it
        // without parceling.
        IInterface iface = binder.queryLocalInterface("com.google.android.gms.gass.internal.IGassService");
        if (iface != null && iface instanceof bo)
          r = (bo)iface;
        else
          r = new a_3(binder);
      }
      return r;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean r = true;
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("com.google.android.gms.gass.internal.IGassService");
          break;
        case 1:
          data.enforceInterface("com.google.android.gms.gass.internal.IGassService");
          // The leading int is a null marker: 0 means no request was sent.
          bk request = data.readInt() != 0 ? bk.CREATOR.createFromParcel(data) : null;
          bm message = a(request);
          reply.writeNoException();
          if (message != null) {
            reply.writeInt(1);
            // bm.writeToParcel ignores the flags argument, so passing FLAG_ONEWAY here has no
            // effect on the output.
            message.writeToParcel(reply, IBinder.FLAG_ONEWAY);
          } else {
            reply.writeInt(0);
          }
          break;
        default:
          r = super.onTransact(code, data, reply, flags);
      }
      return r;
    }
    
    private static final class a_3 implements bo {
      private IBinder a;
      
      a_3(IBinder remote) {
        this.a = remote;
      }
      
      @Override
      public final bm a(bk request) throws RemoteException {
        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          send.writeInterfaceToken("com.google.android.gms.gass.internal.IGassService");
          if (request != null) {
            send.writeInt(1);
            request.writeToParcel(send, 0);
          } else {
            send.writeInt(0);
          }
          // Code 1 must match the case 1 branch in onTransact.
          a.transact(1, send, reply, 0);
          reply.readException();
          bm r = null;
          if (reply.readInt() != 0) {
            r = bm.CREATOR.createFromParcel(reply);
          }
          return r;
        } finally {
          // Recycling in finally returns both parcels to the pool even when the transaction
          // throws.
          reply.recycle();
          send.recycle();
        }
      }
      
      @Override
      public final IBinder asBinder() {
        return a;
      }
    }
  }

  abstract bm a(bk request) throws RemoteException;

}
