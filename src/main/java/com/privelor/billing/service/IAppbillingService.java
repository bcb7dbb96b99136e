/*
 * Defines a Binder interface with three billing calls, in the usual AIDL shape. Proxy runs in the
 * client and writes each call's arguments into a Parcel, and Stub.onTransact reads them back in
 * the same order on the service side. Both sides must agree on the descriptor, the transaction
 * codes and the field order. A Bundle that may be null goes after an int flag, 1 for present and 0
 * for absent. asInterface picks between the local object and a Proxy.
 */
package com.privelor.billing.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAppbillingService extends IInterface {
    public static abstract class Stub extends Binder implements IAppbillingService {
        /**
         * Written first into every request by Proxy and checked by enforceInterface in onTransact,
         * so a mismatch makes the call fail.
         */
        private static final String DESCRIPTOR = "com.privelor.billing.service.IAppbillingService";
        /**
         * Transaction codes; Proxy and onTransact must use the same numbers.
         */
        static final int TRANSACTION_getInventory = 1;
        static final int TRANSACTION_getPurchaseIntent = 2;
        static final int TRANSACTION_isBillingSupported = 3;

        /**
         * Client-side wrapper around a remote IBinder; each method fills a request Parcel, calls
         * transact, then reads the reply.
         */
        private static class Proxy implements IAppbillingService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * A null skus is sent as flag 0 with no Bundle data. The reply gives null when the
             * service writes flag 0.
             */
            public Bundle getInventory(String version, String packageName, Bundle skus, String type, String pageToken) throws RemoteException {
                Bundle bundle;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(version);
                    data.writeString(packageName);
                    if (skus != null) {
                        data.writeInt(1);
                        skus.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(type);
                    data.writeString(pageToken);
                    this.mRemote.transact(TRANSACTION_getInventory, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply before the result is
                    // read.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        bundle = null;
                    }
                    return bundle;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends six strings in the order onTransact reads them; returns null if the service
             * replies with flag 0.
             */
            public Bundle getPurchaseIntent(String version, String packageName, String sku, String type, String extraData1, String extraData2) throws RemoteException {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(version);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(extraData1);
                    data.writeString(extraData2);
                    this.mRemote.transact(Stub.TRANSACTION_getPurchaseIntent, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return bundle;
            }

            /**
             * The service writes 1 for true and 0 for false, so any nonzero int reads as
             * supported.
             */
            public boolean isBillingSupported(int version, String packageName, String type, String extraData1, String extraData2) throws RemoteException {
                boolean supported = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(version);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(extraData1);
                    data.writeString(extraData2);
                    this.mRemote.transact(Stub.TRANSACTION_isBillingSupported, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        supported = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return supported;
            }
        }

        /**
         * attachInterface lets queryLocalInterface return this object to callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process it returns the real object so calls
         * skip marshalling; otherwise it wraps the binder in a Proxy.
         */
        public static IAppbillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAppbillingService)) {
                return new Proxy(obj);
            }
            return (IAppbillingService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Handles one incoming call: it checks the descriptor, reads the arguments in Proxy's
         * order, runs the implementation and writes the result after writeNoException.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int i = 0;
            Bundle _arg2;
            Bundle _result;
            boolean _result2;
            switch (code) {
                case TRANSACTION_getInventory:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    if (data.readInt() != 0) {
                        _arg2 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    _result = getInventory(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value, not an
                        // argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getPurchaseIntent:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so these six reads line up with the
                    // six strings Proxy writes.
                    _result = getPurchaseIntent(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_isBillingSupported:
                    data.enforceInterface(DESCRIPTOR);
                    _result2 = isBillingSupported(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result2) {
                        i = 1;
                    }
                    reply.writeInt(i);
                    return true;
                // Answers the standard descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any code not listed here is left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    Bundle getInventory(String version, String packageName, Bundle skus, String type, String pageToken) throws RemoteException;

    Bundle getPurchaseIntent(String version, String packageName, String sku, String type, String extraData1, String extraData2) throws RemoteException;

    boolean isBillingSupported(int version, String packageName, String type, String extraData1, String extraData2) throws RemoteException;
}
