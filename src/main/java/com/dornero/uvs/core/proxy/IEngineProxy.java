package com.dornero.uvs.core.proxy;

/**
 * The binder interface of the companion proxy service (action com.dornero.uvs.core.proxy.IEngineProxy),
 * written as the aidl tool would generate it: the interface, its Stub for the service side and the
 * Proxy that a bound client gets from Stub.asInterface.
 */
public interface IEngineProxy extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements IEngineProxy {
		private static final java.lang.String DESCRIPTOR = "com.dornero.uvs.core.proxy.IEngineProxy";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IEngineProxy asInterface(android.os.IBinder obj) {
			if (obj == null) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IEngineProxy) {
				return (IEngineProxy) iin;
			}
			return new IEngineProxy.Stub.Proxy(obj);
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
			case TRANSACTION_setDisplayId: {
				data.enforceInterface(DESCRIPTOR);
				this.setDisplayId(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.registerCallback(IEngineProxyCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isRunning: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isRunning();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_injectMotionEvent: {
				data.enforceInterface(DESCRIPTOR);
				android.view.MotionEvent event = data.readInt() != 0 ? android.view.MotionEvent.CREATOR.createFromParcel(data) : null;
				this.injectMotionEvent(event);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_injectKeyEvent: {
				data.enforceInterface(DESCRIPTOR);
				android.view.KeyEvent event = data.readInt() != 0 ? android.view.KeyEvent.CREATOR.createFromParcel(data) : null;
				this.injectKeyEvent(event);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_query: {
				data.enforceInterface(DESCRIPTOR);
				int result = this.query(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEngineProxy {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void setDisplayId(int id) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_setDisplayId, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void registerCallback(IEngineProxyCallback callback) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isRunning() throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isRunning, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void injectMotionEvent(android.view.MotionEvent event) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (event != null) {
						data.writeInt(1);
						event.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_injectMotionEvent, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void injectKeyEvent(android.view.KeyEvent event) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (event != null) {
						data.writeInt(1);
						event.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_injectKeyEvent, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int query(java.lang.String packageKey, java.lang.String nativeKey) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageKey);
					data.writeString(nativeKey);
					mRemote.transact(Stub.TRANSACTION_query, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		static final int TRANSACTION_setDisplayId = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_registerCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isRunning = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_injectMotionEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_injectKeyEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_query = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
	}

	public void setDisplayId(int id) throws android.os.RemoteException;

	public void registerCallback(IEngineProxyCallback callback) throws android.os.RemoteException;

	public boolean isRunning() throws android.os.RemoteException;

	public void injectMotionEvent(android.view.MotionEvent event) throws android.os.RemoteException;

	public void injectKeyEvent(android.view.KeyEvent event) throws android.os.RemoteException;

	public int query(java.lang.String packageKey, java.lang.String nativeKey) throws android.os.RemoteException;
}
