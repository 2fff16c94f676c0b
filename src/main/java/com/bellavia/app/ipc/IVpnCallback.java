/*
 * Defines a Binder interface for one-way status events, with a Stub that decodes incoming
 * transactions and calls the matching method, and a Proxy that encodes calls to a remote binder.
 * Callers get an instance through Stub.asInterface, which hands back the object itself inside the
 * same process and a Proxy otherwise. Each Proxy call writes the interface token and then its
 * arguments in a fixed order, and the Stub reads them back in exactly that order, so both sides
 * must change together. Every Proxy transaction is FLAG_ONEWAY with no reply parcel, so calls do
 * not wait for the receiver and nothing comes back.
 */
package com.bellavia.app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVpnCallback extends IInterface {
  /**
   * This is the token each Proxy call writes first and the Stub checks with enforceInterface.
   * asInterface also looks it up, so both processes must use the same string.
   */
  String DESCRIPTOR = "com.bellavia.app.ipc.IVpnCallback";

  void onError(String code, String message, boolean fatal) throws RemoteException;

  void onLatency(String nodeId, int rttMs, boolean ok) throws RemoteException;

  void onNetworkChange(String network, boolean connected) throws RemoteException;

  void onRevoked() throws RemoteException;

  void onStage(int stage, String nodeId, String country, String protocol, int core, long sinceEpochMs) throws RemoteException;

  void onTraffic(long txBytes, long rxBytes, long txRate, long rxRate) throws RemoteException;

  public abstract static class Stub extends Binder implements IVpnCallback {
    /**
     * These codes are wire identifiers shared by the Stub and the Proxy, so a peer built with
     * other numbers would dispatch to the wrong method. All of them are at or above
     * FIRST_CALL_TRANSACTION (1), so every call is token-checked.
     */
    static final int TRANSACTION_onError = 5;

    static final int TRANSACTION_onLatency = 3;

    static final int TRANSACTION_onNetworkChange = 4;

    static final int TRANSACTION_onRevoked = 6;

    static final int TRANSACTION_onStage = 1;

    static final int TRANSACTION_onTraffic = 2;

    public Stub() {
      // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder returns it
      // and asInterface can skip the Proxy within the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IVpnCallback asInterface(final IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        // A matching local interface means the binder lives in this process and is called
        // directly; otherwise a Proxy marshals each call. A null binder yields null.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        return iin instanceof IVpnCallback ? (IVpnCallback) iin : new IVpnCallback.Stub.Proxy(obj);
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

      // INTERFACE_TRANSACTION asks for the descriptor, which is answered below by writing
      // DESCRIPTOR into the reply instead of dispatching.
      if (code != INTERFACE_TRANSACTION) {
        switch (code) {
          case TRANSACTION_onStage:
            // Java evaluates arguments left to right, so the reads happen in parameter order: int
            // stage, three strings, int core, then the long time. This matches the write order in
            // Proxy.onStage.
            this.onStage(data.readInt(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readLong());
            break;
          case TRANSACTION_onTraffic:
            this.onTraffic(data.readLong(), data.readLong(), data.readLong(), data.readLong());
            break;
          case TRANSACTION_onLatency:
            String nodeId = data.readString();
            int rttMs = data.readInt();
            // Booleans travel as ints: any non-zero value is true, and the Proxy writes 1 or 0.
            boolean ok = data.readInt() != 0;
            this.onLatency(nodeId, rttMs, ok);
            break;
          case TRANSACTION_onNetworkChange:
            String network = data.readString();
            boolean connected = data.readInt() != 0;
            this.onNetworkChange(network, connected);
            break;
          case TRANSACTION_onError:
            String errorCode = data.readString();
            String message = data.readString();
            boolean fatal = data.readInt() != 0;
            this.onError(errorCode, message, fatal);
            break;
          case TRANSACTION_onRevoked:
            this.onRevoked();
            break;
          default:
            // Unknown codes fall back to Binder's own handling, whose return value tells the
            // caller whether the code was recognised.
            return super.onTransact(code, data, reply, flags);
        }

        // No reply is written, because each Proxy call is one-way and passes no reply parcel.
        return true;
      } else {
        reply.writeString(DESCRIPTOR);
        return true;
      }
    }

    public static class Proxy implements IVpnCallback {
      /**
       * This is the remote binder that every call is sent through; it is set once in the
       * constructor.
       */
      private IBinder mRemote;

      public Proxy(final IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onError(final String code, final String message, final boolean fatal) throws RemoteException {
        // The parcel comes from a pool, and recycling it in finally returns it even when transact
        // throws.
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(code);
          data.writeString(message);
          data.writeInt(fatal ? 1 : 0);
          // With FLAG_ONEWAY and a null reply, transact returns without waiting for the receiver's
          // onError to run.
          this.mRemote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onLatency(final String nodeId, final int rttMs, final boolean ok) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(nodeId);
          data.writeInt(rttMs);
          data.writeInt(ok ? 1 : 0);
          this.mRemote.transact(TRANSACTION_onLatency, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onNetworkChange(final String network, final boolean connected) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(network);
          data.writeInt(connected ? 1 : 0);
          this.mRemote.transact(TRANSACTION_onNetworkChange, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onRevoked() throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent, because the transaction code alone identifies this event.
          this.mRemote.transact(TRANSACTION_onRevoked, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onStage(final int stage, final String nodeId, final String country, final String protocol, final int core, final long sinceEpochMs) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(stage);
          data.writeString(nodeId);
          data.writeString(country);
          data.writeString(protocol);
          data.writeInt(core);
          data.writeLong(sinceEpochMs);
          this.mRemote.transact(TRANSACTION_onStage, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onTraffic(final long txBytes, final long rxBytes, final long txRate, final long rxRate) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(txBytes);
          data.writeLong(rxBytes);
          data.writeLong(txRate);
          data.writeLong(rxRate);
          this.mRemote.transact(TRANSACTION_onTraffic, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }

  /**
   * A no-op implementation: each callback does nothing and asBinder returns null, so it is not
   * tied to any binder.
   */
  public static class Default implements IVpnCallback {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void onError(String code, String message, boolean fatal) {
    }

    @Override
    public void onLatency(String nodeId, int rttMs, boolean ok) {
    }

    @Override
    public void onNetworkChange(String network, boolean connected) {
    }

    @Override
    public void onRevoked() {
    }

    @Override
    public void onStage(int stage, String nodeId, String country, String protocol, int core, long sinceEpochMs) {
    }

    @Override
    public void onTraffic(long txBytes, long rxBytes, long txRate, long rxRate) {
    }
  }
}
