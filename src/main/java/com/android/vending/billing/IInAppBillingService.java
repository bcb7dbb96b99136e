/*
 * Defines a Binder IPC contract with four billing calls: the Proxy writes each call's arguments
 * into a Parcel and sends it through a remote binder, and the Stub's onTransact reads them back
 * and dispatches to the implementing subclass. asInterface chooses between an implementation
 * living in the caller's process and a Proxy around a remote binder. Both sides must write and
 * read fields in the same order, under the same transaction code and DESCRIPTOR, or the receiving
 * end misreads every value. A Bundle that may be null travels as a 0/1 presence int, followed by
 * the Bundle's contents when the int is 1.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callers obtain an implementation through Stub.asInterface, never by building a Proxy themselves.
 */
public interface IInAppBillingService extends IInterface {
    public static abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Written as the interface token at the start of every Proxy call and checked by
         * enforceInterface in onTransact; attachInterface and queryLocalInterface also use it as
         * their key, so a change made on one side alone makes every call fail.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        // Numbered as the billing service numbers them; 1 (isBillingSupported) is not called here.
        static final int TRANSACTION_getSkuDetails = 2;
        /**
         * Each code selects one case in onTransact, so Proxy and Stub must agree on it; a shifted
         * value would run a different method and read its arguments from the wrong fields.
         */
        static final int TRANSACTION_getBuyIntent = 3;
        static final int TRANSACTION_getPurchases = 4;
        static final int TRANSACTION_consumePurchase = 5;

        /**
         * Client side used when the binder belongs to another process: each method turns a Java
         * call into one synchronous transaction on mRemote.
         */
        private static class Proxy implements IInAppBillingService {
            /**
             * The binder that all transactions go through; asBinder hands it back so the remote
             * object can be identified.
             */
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
             * Writes the token, apiVersion, packageName and type, then skusBundle behind a
             * presence flag, and blocks until the reply arrives; the result is null when the
             * service answers with a 0 flag.
             */
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // 1 followed by the Bundle's contents, or 0 alone for null; onTransact reads
                    // this same int to decide whether to build a Bundle.
                    if (skusBundle != null) {
                        data.writeInt(1);
                        skusBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call, so the thread waits here until the service
                    // has written its reply.
                    this.mRemote.transact(Stub.TRANSACTION_getSkuDetails, data, reply, 0);
                    // Has to be read first: it rethrows an exception the service wrote into the
                    // reply, so the presence int below is never read from an error reply.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    // Both Parcels come from a shared pool and go back to it in finally, even when
                    // transact throws RemoteException.
                    reply.recycle();
                    data.recycle();
                }
                return bundle;
            }

            /**
             * Takes no Bundle argument: the five plain values go out in the order apiVersion,
             * packageName, sku, type, developerPayload, and onTransact reads them back by
             * position.
             */
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    this.mRemote.transact(Stub.TRANSACTION_getBuyIntent, data, reply, 0);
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
             * continuationToken is written last; the reply is handled as in getSkuDetails, giving
             * null when the service sends no Bundle.
             */
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Bundle bundle = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);
                    this.mRemote.transact(Stub.TRANSACTION_getPurchases, data, reply, 0);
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
             * The result is a bare int with no presence flag; the return inside try still runs the
             * finally block before the value leaves.
             */
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    this.mRemote.transact(Stub.TRANSACTION_consumePurchase, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * attachInterface records this object as the local implementation under DESCRIPTOR, which
         * lets asInterface return it directly to callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder whose local interface is registered under DESCRIPTOR
         * is cast and called as plain Java; any other binder, such as one connected from another
         * process, for which queryLocalInterface returns null, is wrapped in a new Proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IInAppBillingService)) {
                return new Proxy(obj);
            }
            return (IInAppBillingService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Server side: each case checks the token, reads the arguments in the order the Proxy
         * wrote them, calls the subclass's method, then writes writeNoException followed by the
         * result, and returns true because the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg3;
            Bundle _result;
            switch (code) {
                case TRANSACTION_getSkuDetails:
                    // Throws SecurityException when the caller's token differs, before any
                    // argument has been read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    if (data.readInt() != 0) {
                        _arg3 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    _result = getSkuDetails(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // The flag marks the Bundle as a return value being written into a reply.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getBuyIntent:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so these calls consume the Parcel in
                    // the Proxy's write order: the int, then the four strings.
                    _result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getPurchases:
                    data.enforceInterface(DESCRIPTOR);
                    _result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_consumePurchase:
                    data.enforceInterface(DESCRIPTOR);
                    // Written as a bare int, matching the Proxy's single readInt after
                    // readException.
                    int _result2 = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                // Answers a query for the interface name with DESCRIPTOR alone; no token is
                // checked here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes handled by no case above, 1 among them, go to Binder's own handler,
                    // which returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Each Bundle result may be null: the Proxy returns null when the service answers without a
     * Bundle.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
