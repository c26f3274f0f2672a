/*
 * Defines a Binder IPC contract for four remote requests: unenroll by two identifiers, fetch a
 * device Location, install from an APK URL, and uninstall by package name. The service side
 * extends Stub and implements the four methods, and a client obtains a handle through
 * Stub.asInterface. That handle is either the service object itself when it lives in the same
 * process, or a Proxy that marshals each call into a Parcel. The Proxy writes the interface token
 * and the arguments, sends them under a fixed transaction code, then reads an exception header and
 * the result. Stub.onTransact does the reverse, so both sides must agree on the codes, the
 * argument order and the result encoding.
 */
package com.sec.enterprise.knox.express.contract;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the MyKnox manager gateway
*/

public interface MyKnoxManagerGateway extends IInterface{
    
    /**
     * Requests an unenrollment
     ** @param appSecret This is one of the identifier
     ** @param deviceID This is one of the identifier
     ** @return True if the request has been accepted
     */
    public boolean unenroll(String appSecret, String deviceID) throws RemoteException;
    
    /**
     * Gives the location info of a device
     ** @param mode Passed on to the service
     ** @return A Location object, or null if none is available
    */
    public Location getLoc(String mode) throws RemoteException;
    
   /**
    * Requests a remote installation.
    ** @param apkUrl Tells where the APK is taken from
    ** @return True if request is submitted
   */
    public boolean remoteInstall(String apkUrl) throws RemoteException;
    
   /**
    * Requests a remote uninstallation.
    ** @param packageName This dictates which APP to be removed
    ** @return True if request is submitted
   */
    public boolean remoteUninstall(String packageName) throws RemoteException;
    
    
    /**
     * Base class for the service implementation; a subclass supplies the four methods, and this
     * class turns incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements MyKnoxManagerGateway {
        /**
         * Token the Proxy writes first in every request and onTransact checks before reading
         * arguments; it is also the reply to INTERFACE_TRANSACTION, so both sides must carry the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.sec.enterprise.knox.express.contract.MyKnoxManagerGateway";

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION (unenroll +0 through remoteUninstall
         * +3); renumbering them breaks any peer built against the old numbering.
         */
        static final int TRANSACTION_unenroll = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getLoc = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_remoteInstall = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_remoteUninstall = (IBinder.FIRST_CALL_TRANSACTION + 3);
        
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so an
            // in-process caller of asInterface gets the object directly and skips Parcel
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }        
       
        /**
         * Returns null for a null binder, the local implementation when the binder belongs to this
         * process, and otherwise a new Proxy that forwards each call across processes.
         */
        public static MyKnoxManagerGateway asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // The type check keeps a local interface registered under the same descriptor but of
            // another type from being cast and returned.
            if (iface != null && iface instanceof MyKnoxManagerGateway) {
                return (MyKnoxManagerGateway)iface;
            }
            return new MyKnoxManagerGateway.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_unenroll: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.unenroll(_arg0,_arg1);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0; the Proxy treats any non-zero value as
                    // true.
                    reply.writeInt( ((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getLoc: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Location _result = this.getLoc(_arg0);
                    reply.writeNoException();
                    // A presence flag precedes the Location: 1 followed by the parcelled object,
                    // or just 0 for null, so the Proxy knows whether to read a Location at all.
                    if((_result != null)){
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    }
                    else{
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_remoteInstall: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _res = this.remoteInstall(_arg0);
                    reply.writeNoException();
                    reply.writeInt( ((_res) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_remoteUninstall: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _res = this.remoteUninstall(_arg0);
                    reply.writeNoException();
                    reply.writeInt( ((_res) ? 1 : 0));
                    return true;
                }
            }
            // Codes not listed above go to Binder, which handles the standard system codes and
            // returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side forwarder holding the remote binder; each method obtains two Parcels and
         * recycles both in finally, even when transact or readException throws.
         */
        private static class Proxy implements MyKnoxManagerGateway {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            @Override
            public boolean unenroll(String appSecret, String deviceID) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appSecret);
                    _data.writeString(deviceID);
                    // Flags 0 makes this a synchronous call that blocks until the service has
                    // written its reply.
                    mRemote.transact(MyKnoxManagerGateway.Stub.TRANSACTION_unenroll, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply; it must be read
                    // before the result because the header comes first.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public Location getLoc(String mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Location _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mode);
                    mRemote.transact(MyKnoxManagerGateway.Stub.TRANSACTION_getLoc, _data, _reply, 0);
                    _reply.readException();
                    if((0 != _reply.readInt())) {
                        // Rebuilds the Location from the bytes that writeToParcel produced on the
                        // service side.
                        _result = Location.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public boolean remoteInstall(String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _rep = Parcel.obtain();
                // The initial false is never returned after a failure, because any exception from
                // transact or readException leaves the method after the Parcels are recycled.
                boolean _res = false;
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(MyKnoxManagerGateway.Stub.TRANSACTION_remoteInstall, _data, _rep, 0);
                    _rep.readException();
                    _res = 0 != _rep.readInt();       

                }finally {
                    _rep.recycle();
                    _data.recycle();
                }
                return _res;
            }

            @Override
            public boolean remoteUninstall(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _rep = Parcel.obtain();
                boolean _res = false;
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(MyKnoxManagerGateway.Stub.TRANSACTION_remoteUninstall, _data, _rep, 0);
                    _rep.readException();
                    _res = 0 != _rep.readInt();       

                }finally {
                    _rep.recycle();
                    _data.recycle();
                }
                return _res;
            }
        }
    }
}
