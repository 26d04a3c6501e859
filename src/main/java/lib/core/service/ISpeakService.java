/*
 * Defines the binder contract with the speech service: speak and isSpeaking. Stub is the receiving
 * side: it unpacks each incoming transaction and calls the matching method. Proxy is the calling
 * side: it packs the arguments, sends them and reads the reply. asInterface returns the local
 * object when the binder lives in this process, and a Proxy otherwise. Both sides must agree on
 * the descriptor, the transaction numbers and the order in which values are written.
 */
package lib.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The phone app's speech service (com.elvator.phoneapp.SpeakServiceForApp), in the shape the AIDL
 * compiler gives it. Only the calls SpeakManager makes are declared.
 */
public interface ISpeakService extends IInterface {

    /**
     * Mode 0 interrupts what is being said, 1 queues after it. The text may carry the engine's
     * marks ([pN] [sN] [vN] [tN] [rNAME]).
     */
    void speak(String text, int mode) throws RemoteException;

    /**
     * Whether the service is saying something at the moment of the call.
     */
    boolean isSpeaking() throws RemoteException;

    abstract class Stub extends Binder implements ISpeakService {
        /**
         * Sent as the interface token with every call and checked by enforceInterface; it must
         * equal the service's own descriptor, or the call is refused.
         */
        private static final String DESCRIPTOR = "lib.core.service.ISpeakService";
        /**
         * Numbered from FIRST_CALL_TRANSACTION in declaration order; both sides must use the same
         * numbers, so any change here must be made on both sides.
         */
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isSpeaking = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it was created in this process,
         * and otherwise a Proxy that sends each call across processes.
         */
        public static ISpeakService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISpeakService) {
                return (ISpeakService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's query for this interface's descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_speak:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the text and then the mode, the same order in which Proxy.speak writes
                    // them.
                    speak(data.readString(), data.readInt());
                    // The no-exception marker goes first, so the caller's readException finds no
                    // error before it reads any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isSpeaking:
                    data.enforceInterface(DESCRIPTOR);
                    boolean speaking = isSpeaking();
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(speaking ? 1 : 0);
                    return true;
                default:
                    // Codes not listed here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISpeakService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void speak(String text, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    data.writeInt(mode);
                    // Flag 0 makes a two-way call that waits for the reply.
                    remote.transact(TRANSACTION_speak, data, reply, 0);
                    // Rethrows on this side any exception the service reported.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are returned in finally, even when
                    // the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSpeaking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isSpeaking, data, reply, 0);
                    reply.readException();
                    // Any nonzero int is read as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
