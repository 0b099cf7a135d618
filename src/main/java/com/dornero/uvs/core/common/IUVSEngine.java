/*
 * Defines a Binder interface for a UVS engine, together with the marshalling that carries each
 * call between processes. A caller gets an IUVSEngine from Stub.asInterface. Inside the service's
 * own process that is the Stub subclass itself; anywhere else it is a Proxy, which writes the
 * interface token and arguments into a Parcel, sends them with a transaction code and reads the
 * reply. On the receiving side Stub.onTransact switches on that code, reads the arguments in the
 * same order, calls the service's implementation and writes the result back. DESCRIPTOR, the
 * TRANSACTION_ numbers and each method's field order are shared by both sides, so they must change
 * together.
 */
package com.dornero.uvs.core.common;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException, because a call through a Proxy may fail if the remote
 * process dies or the transaction fails.
 */
public interface IUVSEngine extends IInterface {
    boolean connectTo(String id) throws RemoteException;
    boolean requestTransition(int event) throws RemoteException;
    UVSEngineState getState() throws RemoteException;
    /**
     * Although it returns nothing, the call is still sent synchronously (flags 0), so the caller
     * blocks until the service has handled it and can receive any exception it throws.
     */
    void dispatchIntent(int what, Intent intent, int sinkId) throws RemoteException;
    boolean setScenarioState(UVSScenarioState uvsScenarioState) throws RemoteException;
    UVSScenarioState getScenarioState() throws RemoteException;
    boolean isActive() throws RemoteException;
    int getSinkCount() throws RemoteException;
    boolean isSinkConnected() throws RemoteException;
    boolean isAllowed(int event) throws RemoteException;

    /**
     * Server-side base class: a service extends Stub, implements the interface methods and returns
     * the Stub as its IBinder so clients can reach it.
     */
    public static abstract class Stub extends android.os.Binder implements IUVSEngine {

        /**
         * The Stub is itself the Binder, so the local object and its binder are the same instance.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation used when the binder lives in another process; each method
         * packs its arguments, performs one transaction and unpacks the reply.
         */
        private static class Proxy implements IUVSEngine {
            private IBinder remote;
            /**
             * Holds the remote binder that asInterface was given; every call goes through it.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public UVSEngineState getState() throws RemoteException {
                // Parcels come from a shared pool, so both are recycled in the finally block even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UVSEngineState state = null;
                try {
                    // The token must be written first; the receiving side checks it with
                    // enforceInterface before it reads anything else.
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Flags 0 makes this a blocking two-way call, so the reply is filled in before
                    // transact returns.
                    remote.transact(TRANSACTION_getState, data, reply, 0);

                    // Rethrows any exception the service recorded with writeNoException's
                    // counterpart, so it must be read before the result fields that follow it.
                    reply.readException();
                    // A leading int of 0 means the service returned null; only a non-zero marker
                    // is followed by the UVSEngineState fields.
                    if (reply.readInt() != 0) {
                        state = UVSEngineState.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return state;
            }

            @Override
            public boolean requestTransition(int event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Written after the token, in the order onTransact reads it back with readInt.
                    data.writeInt(event);

                    remote.transact(TRANSACTION_requestTransition, data, reply, 0);

                    reply.readException();
                    // Booleans travel as ints: the service writes 1 or 0, and any non-zero value
                    // is read as true.
                    result = (reply.readInt()!=0);

                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean connectTo(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // The string is written as is; onTransact reads it with readString, so a null
                    // id reaches connectTo as null.
                    data.writeString(id);
                    remote.transact(TRANSACTION_connectTo, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt()!=0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return  result;
            }


            @Override
            public boolean isActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_isActive, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt()!=0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return  result;
            }

            @Override
            public int getSinkCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_getSinkCount, data, reply, 0);
                    reply.readException();
                    // The count is returned unchanged as an int, with no boolean conversion.
                    result = (reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return  result;
            }

            @Override
            public boolean isAllowed(int event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(event);
                    remote.transact(TRANSACTION_isAllowed, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt()!=0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return  result;
            }

            @Override
            public boolean setScenarioState(UVSScenarioState uvsScenarioState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // A 1/0 presence flag comes before the object so that a null state can be
                    // sent; onTransact reads the flag before deciding whether to build a
                    // UVSScenarioState.
                    if(uvsScenarioState!=null) {
                        data.writeInt(1);
                        uvsScenarioState.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setScenarioState, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt()!=0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return  result;
            }

            @Override
            public UVSScenarioState getScenarioState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UVSScenarioState state = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_getScenarioState, data, reply, 0);
                    reply.readException();
                    // Same null marker as getState: 0 yields null, otherwise the fields are read
                    // through UVSScenarioState.CREATOR.
                    if (reply.readInt() != 0) {
                        state = UVSScenarioState.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return state;
            }

            @Override
            public boolean isSinkConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_isSinkConnected, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt()!=0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return  result;
            }

            @Override
            public void dispatchIntent(int what, Intent intent, int sinkId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // The field order is what, then the intent presence flag and intent, then
                    // sinkId; onTransact reads them back in exactly this order.
                    data.writeInt(what);
                    if(intent!=null) {
                        data.writeInt(1);
                        intent.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(sinkId);
                    remote.transact(TRANSACTION_dispatchIntent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registering the Stub under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * return this object instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Interface name written as the token by Proxy and checked by onTransact; both processes
         * must use the same string.
         */
        final static String DESCRIPTOR = "com.dornero.uvs.core.common.IUVSEngine";
        /**
         * Transaction codes count up from FIRST_CALL_TRANSACTION, so, for example, dispatchIntent
         * is FIRST_CALL_TRANSACTION+9. Proxy and Stub must agree on every number, or a call lands
         * in the wrong case.
         */
        final static int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION);
        final static int TRANSACTION_requestTransition = (IBinder.FIRST_CALL_TRANSACTION+1);
        final static int TRANSACTION_connectTo = (IBinder.FIRST_CALL_TRANSACTION+2);
        final static int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION+3);
        final static int TRANSACTION_getSinkCount = (IBinder.FIRST_CALL_TRANSACTION+4);
        final static int TRANSACTION_isAllowed = (IBinder.FIRST_CALL_TRANSACTION+5);
        final static int TRANSACTION_setScenarioState = (IBinder.FIRST_CALL_TRANSACTION+6);
        final static int TRANSACTION_getScenarioState = (IBinder.FIRST_CALL_TRANSACTION+7);
        final static int TRANSACTION_isSinkConnected = (IBinder.FIRST_CALL_TRANSACTION+8);
        final static int TRANSACTION_dispatchIntent = (IBinder.FIRST_CALL_TRANSACTION+9);


        /**
         * Returns null for a null binder, the local implementation when the binder belongs to this
         * process, and a new Proxy otherwise.
         */
        public static IUVSEngine asInterface(IBinder remote) {
            if (remote == null) {
                return null;
            }
            IInterface in = remote.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps an object registered under the same descriptor but of
            // another type from being cast and used directly.
            if (in != null && in instanceof IUVSEngine) {
                return (IUVSEngine) in;
            }
            return new Proxy(remote);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // Answers the framework's descriptor query with the interface name; no token check
                // is done for this code.
                case INTERFACE_TRANSACTION : {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getState: {
                    // Rejects a parcel whose token is not DESCRIPTOR before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    UVSEngineState state =getState();
                    reply.writeNoException();
                    if(state!=null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this as a return value being written
                        // into a reply.
                        state.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_requestTransition: {
                    data.enforceInterface(DESCRIPTOR);
                    int event = data.readInt();
                    boolean result = requestTransition(event);
                    reply.writeNoException();
                    reply.writeInt(result? 1:0);
                    return true;
                }
                case TRANSACTION_connectTo: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    boolean result = connectTo(id);
                    reply.writeNoException();
                    reply.writeInt(result? 1:0);
                    return true;
                }

                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isActive();
                    reply.writeNoException();
                    reply.writeInt(result? 1:0);
                    return true;
                }
                case TRANSACTION_getSinkCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getSinkCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isAllowed: {
                    data.enforceInterface(DESCRIPTOR);
                    int event = data.readInt();
                    boolean result =isAllowed(event);
                    reply.writeNoException();
                    reply.writeInt(result? 1:0);
                    return true;
                }
                case TRANSACTION_setScenarioState: {
                    data.enforceInterface(DESCRIPTOR);
                    UVSScenarioState state = null;
                    // Mirrors the Proxy's presence flag: 0 passes null to setScenarioState,
                    // otherwise the state is rebuilt from the parcel.
                    if (0 != data.readInt()) {
                        state = UVSScenarioState.CREATOR.createFromParcel(data);
                    }
                    boolean result = setScenarioState(state);
                    reply.writeNoException();
                    reply.writeInt(result? 1:0);
                    return true;
                }
                case TRANSACTION_getScenarioState: {
                    data.enforceInterface(DESCRIPTOR);
                    UVSScenarioState state = getScenarioState();
                    reply.writeNoException();
                    if(state!=null) {
                        reply.writeInt(1);
                        state.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isSinkConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isSinkConnected();
                    reply.writeNoException();
                    reply.writeInt(result? 1:0);
                    return true;
                }
                case TRANSACTION_dispatchIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    Intent intent = null;
                    // Reads the intent presence flag, so dispatchIntent can receive a null Intent.
                    if (0 != data.readInt()) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    int sinkId = data.readInt();
                    dispatchIntent(what,intent,sinkId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code,data,reply,flags);
        }
    }
}
