/*
 * Defines the Binder control interface for a tunnel service, covering starting, switching and
 * stopping, status and latency queries, kill switch and split tunnel settings, and callback
 * registration. Stub.onTransact unpacks each request, calls the method, and writes a reply that
 * starts with writeNoException. Proxy sends the matching request with flags 0 and reads the reply
 * through readException, so the caller blocks until the service returns and a reported exception
 * is rethrown locally. _Parcel holds the null-aware object and list encoding used on both sides.
 * Five Proxy methods declare no RemoteException and pass failures through rethrowUnchecked.
 */
package com.bellavia.app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IVpnControl extends IInterface {
  /**
   * The Proxy writes this token first in every request and onTransact checks it, so client and
   * service must agree on the string.
   */
  String DESCRIPTOR = "com.bellavia.app.ipc.IVpnControl";

  void applySplitTunnel(int mode, List<String> packages);

  VpnStatusParcel getStatus() throws RemoteException;

  void registerCallback(IVpnCallback callback) throws RemoteException;

  void setKillSwitch(boolean enabled);

  void start(TunnelConfigParcel config);

  void stop();

  void switchNode(TunnelConfigParcel config);

  void unregisterCallback(IVpnCallback callback) throws RemoteException;

  List<LatencyResultParcel> urlTest(List<String> nodeIds) throws RemoteException;

  /**
   * Holds null-aware encoders shared by Stub replies and Proxy requests: each object is preceded
   * by a 1/0 presence flag, and each list by its size, or -1 for null.
   */
  public static class _Parcel {
    // A leading non-zero int marks a present object
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      if (parcel.readInt() != 0) {
        // The creator reads the object's fields right after the flag. A 0 flag consumes nothing
        // more, so the next value follows immediately.
        return creator.createFromParcel(parcel);
      }
      return null;
    }

    // A null list is written as size -1
    private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int flags) {
      if (list == null) {
        parcel.writeInt(-1);
      } else {
        int size = list.size();
        // For example, the list [a, null] writes 2, then 1 and a's fields, then 0. Because each
        // element carries its own flag, null entries survive the trip.
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
          writeTypedObject(parcel, list.get(index), flags);
        }
      }
    }

    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
      // This is the inverse of readTypedObject; the flags value is passed to writeToParcel
      // unchanged.
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  public abstract static class Stub extends Binder implements IVpnControl {
    /**
     * These wire codes are shared by Stub and Proxy and must be unique and identical on both
     * sides. All are at or above FIRST_CALL_TRANSACTION (1), so the token is enforced for each of
     * them.
     */
    static final int TRANSACTION_applySplitTunnel = 9;

    static final int TRANSACTION_getStatus = 6;

    static final int TRANSACTION_registerCallback = 1;

    static final int TRANSACTION_setKillSwitch = 8;

    static final int TRANSACTION_start = 3;

    static final int TRANSACTION_stop = 5;

    static final int TRANSACTION_switchNode = 4;

    static final int TRANSACTION_unregisterCallback = 2;

    static final int TRANSACTION_urlTest = 7;

    public Stub() {
      // Lets queryLocalInterface return this object, so callers in the same process skip
      // marshalling.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IVpnControl asInterface(final IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // A local match means the service is in this process and is called directly; otherwise a
        // Proxy is used. A null binder gives null.
        return iin instanceof IVpnControl ? (IVpnControl) iin : new IVpnControl.Stub.Proxy(obj);
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(final int code, Parcel data, final Parcel reply, final int flags) throws RemoteException {
      // Calls between FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION carry the interface token
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }

      if (code != INTERFACE_TRANSACTION) {
        switch (code) {
          case TRANSACTION_registerCallback:
            // The callback arrives as a binder. asInterface turns a remote one into an
            // IVpnCallback.Stub.Proxy, and a null binder becomes a null callback.
            this.registerCallback(IVpnCallback.Stub.asInterface(data.readStrongBinder()));
            // writeNoException puts the success header first in the reply, and the Proxy's
            // readException consumes it before reading any result.
            reply.writeNoException();
            break;
          case TRANSACTION_unregisterCallback:
            this.unregisterCallback(IVpnCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            break;
          case TRANSACTION_start:
            // A presence flag of 0 delivers a null config to start.
            this.start(IVpnControl._Parcel.readTypedObject(data, TunnelConfigParcel.CREATOR));
            reply.writeNoException();
            break;
          case TRANSACTION_switchNode:
            this.switchNode(IVpnControl._Parcel.readTypedObject(data, TunnelConfigParcel.CREATOR));
            reply.writeNoException();
            break;
          case TRANSACTION_stop:
            this.stop();
            reply.writeNoException();
            break;
          case TRANSACTION_getStatus:
            VpnStatusParcel status = this.getStatus();
            reply.writeNoException();
            // The status follows the success header behind a presence flag, so a null status
            // reaches the Proxy as null.
            IVpnControl._Parcel.writeTypedObject(reply, status, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            break;
          case TRANSACTION_urlTest:
            // A null node list arrives as null, since a size of -1 reads back as null.
            List<LatencyResultParcel> results = this.urlTest(data.createStringArrayList());
            reply.writeNoException();
            // Writes the size (or -1 for null) and then one flagged entry per result, which is the
            // layout the Proxy's createTypedArrayList reads back.
            IVpnControl._Parcel.writeTypedList(reply, results, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            break;
          case TRANSACTION_setKillSwitch:
            this.setKillSwitch(data.readInt() != 0);
            reply.writeNoException();
            break;
          case TRANSACTION_applySplitTunnel:
            // The mode int is read before the package list, matching the order the Proxy writes
            // them.
            this.applySplitTunnel(data.readInt(), data.createStringArrayList());
            reply.writeNoException();
            break;
          default:
            return super.onTransact(code, data, reply, flags);
        }

        return true;
      } else {
        // The descriptor query is answered here without calling any interface method.
        reply.writeString(DESCRIPTOR);
        return true;
      }
    }

    public static class Proxy implements IVpnControl {
      /**
       * This is the service binder that every request goes to; it is set once in the constructor.
       */
      private IBinder mRemote;

      public Proxy(final IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public void applySplitTunnel(final int mode, final List<String> packages) {
        // applySplitTunnel declares no RemoteException, so the outer catch rethrows any failure
        // unchanged through rethrowUnchecked. By then the inner finally has already recycled both
        // parcels.
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(mode);
            // A null list is written as size -1 and read back as null by createStringArrayList on
            // the Stub side.
            data.writeStringList(packages);
            this.mRemote.transact(TRANSACTION_applySplitTunnel, data, reply, 0);
            // If the service reported an exception in the reply header, it is rethrown here;
            // otherwise the header is just consumed.
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
        }
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public VpnStatusParcel getStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        VpnStatusParcel status;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a blocking call: transact returns after the service has written the
          // reply.
          this.mRemote.transact(TRANSACTION_getStatus, data, reply, 0);
          reply.readException();
          // The status is null when the reply's presence flag is 0.
          status = IVpnControl._Parcel.readTypedObject(reply, VpnStatusParcel.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }

        return status;
      }

      @Override
      public void registerCallback(final IVpnCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Writes the callback's binder so the service can call back into this process. A null
          // callback is sent as a null binder.
          data.writeStrongInterface(callback);
          this.mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void setKillSwitch(final boolean enabled) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(enabled ? 1 : 0);
            this.mRemote.transact(TRANSACTION_setKillSwitch, data, reply, 0);
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
        }
      }

      @Override
      public void start(final TunnelConfigParcel config) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Writes a flag of 1 followed by the config's fields, or just 0 when config is null.
            IVpnControl._Parcel.writeTypedObject(data, config, 0);
            this.mRemote.transact(TRANSACTION_start, data, reply, 0);
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
        }
      }

      @Override
      public void stop() {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            this.mRemote.transact(TRANSACTION_stop, data, reply, 0);
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
        }
      }

      @Override
      public void switchNode(final TunnelConfigParcel config) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken(DESCRIPTOR);
            IVpnControl._Parcel.writeTypedObject(data, config, 0);
            this.mRemote.transact(TRANSACTION_switchNode, data, reply, 0);
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          }
        } catch (Throwable thrown) {
          throw rethrowUnchecked(thrown);
        }
      }

      @Override
      public void unregisterCallback(final IVpnCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongInterface(callback);
          this.mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public List<LatencyResultParcel> urlTest(final List<String> nodeIds) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        List<LatencyResultParcel> results;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStringList(nodeIds);
          this.mRemote.transact(TRANSACTION_urlTest, data, reply, 0);
          reply.readException();
          // The result is null when the service returned a null list (size -1), and entries whose
          // flag is 0 come back as null.
          results = reply.createTypedArrayList(LatencyResultParcel.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }

        return results;
      }

      // Rethrows any throwable, checked ones included, without declaring it
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the compiler accepts a checked
        // throwable, and the erased cast throws the original object unchanged. The method never
        // returns. Its RuntimeException return type lets callers write throw
        // rethrowUnchecked(...), which the compiler treats as ending the method.
        throw (T) thrown;
      }
    }
  }

  /**
   * Does nothing: the void methods are no-ops, and getStatus, urlTest and asBinder return null, so
   * code using a Default must handle null.
   */
  public static class Default implements IVpnControl {
    @Override
    public void applySplitTunnel(int mode, List<String> packages) {
    }

    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public VpnStatusParcel getStatus() {
      return null;
    }

    @Override
    public void registerCallback(IVpnCallback callback) {
    }

    @Override
    public void setKillSwitch(boolean enabled) {
    }

    @Override
    public void start(TunnelConfigParcel config) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void switchNode(TunnelConfigParcel config) {
    }

    @Override
    public void unregisterCallback(IVpnCallback callback) {
    }

    @Override
    public List<LatencyResultParcel> urlTest(List<String> nodeIds) {
      return null;
    }
  }
}
