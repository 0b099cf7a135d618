package com.dornero.uvs.core.remote;

/**
 * The binder interface of the engine service in the UVS package (action com.dornero.uvs.core.remote.IEngine),
 * written as the aidl tool would generate it: the interface, its Stub for the service side and the
 * Proxy that a bound client gets from Stub.asInterface.
 */
public interface IEngine extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements IEngine {
		private static final java.lang.String DESCRIPTOR = "com.dornero.uvs.core.remote.IEngine";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IEngine asInterface(android.os.IBinder obj) {
			if (obj == null) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IEngine) {
				return (IEngine) iin;
			}
			return new IEngine.Stub.Proxy(obj);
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
			case TRANSACTION_setState: {
				data.enforceInterface(DESCRIPTOR);
				this.setState(data.readInt());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEngine {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void setState(int state) throws android.os.RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(state);
					mRemote.transact(Stub.TRANSACTION_setState, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		static final int TRANSACTION_setState = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
	}

	public void setState(int state) throws android.os.RemoteException;
}
