/*
 * Binder contract for controlling SIP calls and audio from another process. Callers get an
 * ISipService from Stub.asInterface: in the same process the service object itself, elsewhere a
 * Proxy. The Proxy writes the interface token and then each argument with Parcel.writeValue in
 * parameter order and sends the method's transaction code; onTransact checks the token, reads the
 * values back in that same order, calls the implementation and replies with no exception and one
 * result value. Proxy and Stub must therefore agree on both the codes and the argument order of
 * every method.
 */
package zentera.sip.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of SipService, written as aidl generates it: Stub on the service side, a
 * Parcel Proxy for another process.
 */
public interface ISipService extends IInterface {

    /**
     * Proxy rebuilds the typed array from the values sent back.
     */
    SipCallSession[] getCalls() throws RemoteException;

    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

    /**
     * renew 0 unregisters the account, any other value registers it.
     */
    void setAccountRegistration(int accountId, int renew) throws RemoteException;

    void reAddAllAccounts() throws RemoteException;

    MediaState getCurrentMediaState() throws RemoteException;

    void answer(int callId, int status) throws RemoteException;

    void hangup(int callId, int status) throws RemoteException;

    void hold(int callId, boolean hold) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setBluetoothOn(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "zentera.sip.api.ISipService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION; onTransact's range check takes
         * getCalls as the first and setBluetoothOn as the last, so a new method needs a code after
         * the last and the range end moved with it.
         */
        static final int TRANSACTION_getCalls = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_makeCallWithOptions = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setAccountRegistration = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_reAddAllAccounts = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCurrentMediaState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_answer = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_hangup = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_hold = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setMicrophoneMute = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setSpeakerphoneOn = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setBluetoothOn = IBinder.FIRST_CALL_TRANSACTION + 10;

        /**
         * Registers this object under the descriptor so queryLocalInterface in the same process
         * returns it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub itself when the binder lives in this process, else a Proxy.
         */
        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process calls go straight to the object, without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISipService) {
                return (ISipService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and is answered without checking a
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling.
            if (code < TRANSACTION_getCalls || code > TRANSACTION_setBluetoothOn) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws when the caller wrote another interface token.
            data.enforceInterface(DESCRIPTOR);
            // readValue needs a class loader that knows the app's classes to rebuild Bundles and
            // Parcelables.
            ClassLoader cl = Stub.class.getClassLoader();
            Object result = null;
            switch (code) {
                case TRANSACTION_getCalls:
                    result = getCalls();
                    break;
                case TRANSACTION_makeCallWithOptions:
                    // Reads must follow the Proxy's write order: callee, accountId, then options.
                    makeCallWithOptions((String) data.readValue(cl), (Integer) data.readValue(cl), (Bundle) data.readValue(cl));
                    break;
                case TRANSACTION_setAccountRegistration:
                    setAccountRegistration((Integer) data.readValue(cl), (Integer) data.readValue(cl));
                    break;
                case TRANSACTION_reAddAllAccounts:
                    reAddAllAccounts();
                    break;
                case TRANSACTION_getCurrentMediaState:
                    result = getCurrentMediaState();
                    break;
                case TRANSACTION_answer:
                    answer((Integer) data.readValue(cl), (Integer) data.readValue(cl));
                    break;
                case TRANSACTION_hangup:
                    hangup((Integer) data.readValue(cl), (Integer) data.readValue(cl));
                    break;
                case TRANSACTION_hold:
                    hold((Integer) data.readValue(cl), (Boolean) data.readValue(cl));
                    break;
                case TRANSACTION_setMicrophoneMute:
                    setMicrophoneMute((Boolean) data.readValue(cl));
                    break;
                case TRANSACTION_setSpeakerphoneOn:
                    setSpeakerphoneOn((Boolean) data.readValue(cl));
                    break;
                // Only setBluetoothOn's code can reach here, since the range check above leaves no
                // other.
                default:
                    setBluetoothOn((Boolean) data.readValue(cl));
                    break;
            }
            // Void methods reply with a null value, which their Proxy reads and ignores.
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }

        private static class Proxy implements ISipService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes the token and each argument, boxing ints and booleans through the varargs,
             * makes a blocking call (flags 0), rethrows any exception recorded in the reply and
             * recycles both parcels in finally.
             */
            private Object transact(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        data.writeValue(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readValue(Stub.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SipCallSession[] getCalls() throws RemoteException {
                // The array read back does not have SipCallSession as its element type, so it is
                // copied element by element; a null reply gives an empty array.
                Object[] calls = (Object[]) transact(TRANSACTION_getCalls);
                SipCallSession[] result = new SipCallSession[calls == null ? 0 : calls.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (SipCallSession) calls[i];
                }
                return result;
            }

            @Override
            public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException {
                transact(TRANSACTION_makeCallWithOptions, callee, accountId, options);
            }

            @Override
            public void setAccountRegistration(int accountId, int renew) throws RemoteException {
                transact(TRANSACTION_setAccountRegistration, accountId, renew);
            }

            @Override
            public void reAddAllAccounts() throws RemoteException {
                transact(TRANSACTION_reAddAllAccounts);
            }

            @Override
            public MediaState getCurrentMediaState() throws RemoteException {
                return (MediaState) transact(TRANSACTION_getCurrentMediaState);
            }

            @Override
            public void answer(int callId, int status) throws RemoteException {
                transact(TRANSACTION_answer, callId, status);
            }

            @Override
            public void hangup(int callId, int status) throws RemoteException {
                transact(TRANSACTION_hangup, callId, status);
            }

            @Override
            public void hold(int callId, boolean hold) throws RemoteException {
                // The boolean travels boxed and onTransact reads it back as a Boolean after the
                // Integer call id.
                transact(TRANSACTION_hold, callId, hold);
            }

            @Override
            public void setMicrophoneMute(boolean on) throws RemoteException {
                transact(TRANSACTION_setMicrophoneMute, on);
            }

            @Override
            public void setSpeakerphoneOn(boolean on) throws RemoteException {
                transact(TRANSACTION_setSpeakerphoneOn, on);
            }

            @Override
            public void setBluetoothOn(boolean on) throws RemoteException {
                transact(TRANSACTION_setBluetoothOn, on);
            }
        }
    }
}
