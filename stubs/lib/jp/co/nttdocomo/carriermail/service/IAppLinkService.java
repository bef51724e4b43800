/*
 * Stand-in for jp.co.nttdocomo.carriermail.service.IAppLinkService, the bound-service interface of
 * the carrier's mail app (an AIDL interface, not in any registry). Written as AIDL would generate
 * it, with the one call the app makes; only the client half (asInterface and its proxy), as the
 * app binds to the carrier's service and never serves it.
 */
package jp.co.nttdocomo.carriermail.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppLinkService extends IInterface {

    void attachCertificate(String aCertificateXml) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "jp.co.nttdocomo.carriermail.service.IAppLinkService";
        static final int TRANSACTION_attachCertificate = IBinder.FIRST_CALL_TRANSACTION;

        public static IAppLinkService asInterface(IBinder aBinder) {
            if (aBinder == null) {
                return null;
            }
            IInterface local = aBinder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAppLinkService) {
                return (IAppLinkService) local;
            }
            return new Proxy(aBinder);
        }

        private static final class Proxy implements IAppLinkService {
            private final IBinder mRemote;

            Proxy(IBinder aRemote) {
                mRemote = aRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void attachCertificate(String aCertificateXml) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(aCertificateXml);
                    mRemote.transact(TRANSACTION_attachCertificate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
