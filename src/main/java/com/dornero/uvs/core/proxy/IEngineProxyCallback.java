package com.dornero.uvs.core.proxy;

/**
 * The callback that the proxy service calls when its capture starts and stops, written as the aidl
 * tool would generate it (one-way calls).
 */
public interface IEngineProxyCallback extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements IEngineProxyCallback {
		private static final java.lang.String DESCRIPTOR = "com.dornero.uvs.core.proxy.IEngineProxyCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IEngineProxyCallback asInterface(android.os.IBinder obj) {
			if (obj == null) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IEngineProxyCallback) {
				return (IEngineProxyCallback) iin;
			}
			return new IEngineProxyCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onCaptureStarted: {
				data.enforceInterface(DESCRIPTOR);
				this.onCaptureStarted();
				return true;
			}
			case TRANSACTION_onCaptureStopped: {
				data.enforceInterface(DESCRIPTOR);
				this.onCaptureStopped();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEngineProxyCallback {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onCaptureStarted() throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onCaptureStarted, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCaptureStopped() throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onCaptureStopped, data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}

		static final int TRANSACTION_onCaptureStarted = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onCaptureStopped = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
	}

	public void onCaptureStarted() throws android.os.RemoteException;

	public void onCaptureStopped() throws android.os.RemoteException;
}
