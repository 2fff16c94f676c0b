package com.bellavia.app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every call made through the proxy is one-way, so the sender never waits, gets no reply and never
 * sees an exception thrown by the receiver.
 */
public interface IVpnCallback extends IInterface {
  String DESCRIPTOR = "com.bellavia.app.ipc.IVpnCallback";

  void onError(String type, String message, boolean fatal) throws RemoteException;

  void onLatency(String nodeId, int ms, boolean byTunnel) throws RemoteException;

  void onNetworkChange(String type, boolean isVpn) throws RemoteException;

  void onRevoked() throws RemoteException;

  /**
   * Argument order here must match the write order in the proxy and the read order in onTransact.
   */
  void onStage(int level, String tag, String title, String detail, int durationSec, long egressBytes) throws RemoteException;

  void onTraffic(long uplinkInterval, long downlinkInterval, long uplinkTotal, long downlinkTotal) throws RemoteException;

  public abstract static class Stub extends Binder implements IVpnCallback {
    /**
     * Each code is used by both the Proxy transact call and the onTransact switch, so the two
     * sides must keep the same numbers.
     */
    static final int TRANSACTION_onError = 5;

    static final int TRANSACTION_onLatency = 3;

    static final int TRANSACTION_onNetworkChange = 4;

    static final int TRANSACTION_onRevoked = 6;

    static final int TRANSACTION_onStage = 1;

    static final int TRANSACTION_onTraffic = 2;

    public Stub() {
      // Registers the descriptor so that queryLocalInterface in the same process returns this
      // object instead of a proxy.
      this.attachInterface(this, "com.bellavia.app.ipc.IVpnCallback");
    }

    /**
     * A null binder gives null. A local binder is returned as is and called directly without
     * parceling; a remote one gets a new Proxy on every call.
     */
    public static IVpnCallback asInterface(final IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iin = obj.queryLocalInterface("com.bellavia.app.ipc.IVpnCallback");
        return (IVpnCallback)(iin != null && iin instanceof IVpnCallback ? (IVpnCallback)iin : new IVpnCallback.Stub.Proxy(obj));
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(final int code, Parcel data, final Parcel reply, final int flags) throws RemoteException {
      // Calls between FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION carry the interface token
      if (code >= 1 && code <= 16777215) {
        data.enforceInterface("com.bellavia.app.ipc.IVpnCallback");
      }

      // 1598968902 is INTERFACE_TRANSACTION
      if (code != 1598968902) {
        switch (code) {
          case 1:
            // Reads must follow the exact write order of the matching Proxy method. Nothing is
            // written to reply because the calls are one-way.
            this.onStage(data.readInt(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readLong());
            break;
          case 2:
            this.onTraffic(data.readLong(), data.readLong(), data.readLong(), data.readLong());
            break;
          case 3:
            String nodeId = data.readString();
            int ms = data.readInt();
            boolean byTunnel = false;
            // Booleans travel as an int, and any non-zero value reads as true.
            if (data.readInt() != 0) {
              byTunnel = true;
            }

            this.onLatency(nodeId, ms, byTunnel);
            break;
          case 4:
            String networkType = data.readString();
            boolean isVpn = false;
            if (data.readInt() != 0) {
              isVpn = true;
            }

            this.onNetworkChange(networkType, isVpn);
            break;
          case 5:
            String errorType = data.readString();
            String message = data.readString();
            boolean fatal = false;
            if (data.readInt() != 0) {
              fatal = true;
            }

            this.onError(errorType, message, fatal);
            break;
          case 6:
            this.onRevoked();
            break;
          default:
            // Codes not in the switch go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        return true;
      } else {
        reply.writeString("com.bellavia.app.ipc.IVpnCallback");
        return true;
      }
    }

    public static class Proxy implements IVpnCallback {
      private IBinder mRemote;

      public Proxy(final IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return "com.bellavia.app.ipc.IVpnCallback";
      }

      @Override
      public void onError(final String kind, final String message, final boolean recoverable) throws RemoteException {
        // The parcel is recycled in finally, so it returns to the pool even when transact throws.
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.bellavia.app.ipc.IVpnCallback");
          data.writeString(kind);
          data.writeString(message);
          // Written as 1 or 0 to match the non-zero check in onTransact.
          byte flag = 0;
          if (recoverable) {
            flag = 1;
          }

          data.writeInt(flag);
          // With FLAG_ONEWAY, transact returns without waiting and produces no reply, so no reply
          // parcel is passed.
          this.mRemote.transact(5, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onLatency(final String nodeId, final int delayMs, final boolean pingTunnel) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.bellavia.app.ipc.IVpnCallback");
          data.writeString(nodeId);
          data.writeInt(delayMs);
          byte flag = 0;
          if (pingTunnel) {
            flag = 1;
          }

          data.writeInt(flag);
          this.mRemote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onNetworkChange(final String typeLabel, final boolean hasInternet) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.bellavia.app.ipc.IVpnCallback");
          data.writeString(typeLabel);
          byte flag = 0;
          if (hasInternet) {
            flag = 1;
          }

          data.writeInt(flag);
          this.mRemote.transact(4, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onRevoked() throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.bellavia.app.ipc.IVpnCallback");
          this.mRemote.transact(6, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onStage(final int severity, final String code, final String title, final String subtitle, final int attempt, final long txBytes) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.bellavia.app.ipc.IVpnCallback");
          data.writeInt(severity);
          data.writeString(code);
          data.writeString(title);
          data.writeString(subtitle);
          data.writeInt(attempt);
          data.writeLong(txBytes);
          this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onTraffic(final long speedTxBps, final long speedRxBps, final long sessionTxBytes, final long sessionRxBytes) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.bellavia.app.ipc.IVpnCallback");
          data.writeLong(speedTxBps);
          data.writeLong(speedRxBps);
          data.writeLong(sessionTxBytes);
          data.writeLong(sessionRxBytes);
          this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }

  /**
   * No-op implementation. Because asBinder returns null, passing it as a callback sends a null
   * binder.
   */
  public static class Default implements IVpnCallback {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void onError(String type, String message, boolean recoverable) {
    }

    @Override
    public void onLatency(String nodeId, int delayMs, boolean pingTunnel) {
    }

    @Override
    public void onNetworkChange(String typeLabel, boolean hasInternet) {
    }

    @Override
    public void onRevoked() {
    }

    @Override
    public void onStage(int severity, String code, String title, String subtitle, int attempt, long txBytes) {
    }

    @Override
    public void onTraffic(long speedTxBps, long speedRxBps, long sessionTxBytes, long sessionRxBytes) {
    }
  }
}
