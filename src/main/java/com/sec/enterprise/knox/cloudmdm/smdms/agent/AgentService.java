/*
 * Defines a binder interface with two calls, unenroll and getLoc, together with the Stub and Proxy
 * that carry them between processes. A client gets an AgentService from asInterface, which returns
 * the Stub itself when the binder is local and otherwise returns a Proxy. The Proxy writes the
 * interface token and the arguments into a Parcel, transacts with a numeric code, and then reads
 * an exception marker and the result. onTransact checks the token, reads the arguments in the same
 * order, calls the implementation and writes the reply. Proxy and Stub must agree on the codes,
 * the argument order and the reply layout.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface AgentService
  extends IInterface
{
  public abstract boolean unenroll(String smdmsCode, String deviceID)
    throws RemoteException;
  
  public abstract Location getLoc(String provider)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements AgentService
  {
    /**
     * The same descriptor text is also written out literally at every later use. Changing it here
     * alone would leave the token checks and the asInterface lookup unchanged.
     */
    private static final String DESCRIPTOR = "com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService";
    /**
     * The codes start at 1, the value of FIRST_CALL_TRANSACTION, and must match the codes the
     * Proxy passes to transact.
     */
    static final int TRANSACTION_unenroll = 1;
    static final int TRANSACTION_getLoc = 2;
    
    public Stub()
    {
      // Registering this object under the descriptor is what lets queryLocalInterface find it in
      // asInterface.
      attachInterface(this, "com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
    }
    
    public static AgentService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
      // A binder in the same process yields the local object, so its calls skip parceling. Any
      // other binder is wrapped in a Proxy.
      if ((iin != null) && ((iin instanceof AgentService))) {
        return (AgentService)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Answers callers that ask which interface this binder serves.
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
        return true;
      case TRANSACTION_unenroll: 
      {
        // enforceInterface rejects a parcel whose leading token differs from this descriptor,
        // which is the token the Proxy writes first.
        data.enforceInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        boolean _result = unenroll(_arg0, _arg1);
        reply.writeNoException();
        // A boolean travels as an int: 1 for true and 0 for false. The Proxy treats any nonzero
        // value as true.
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getLoc: 
      {
        data.enforceInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
        String _arg0 = data.readString();
        Location _result = getLoc(_arg0);
        reply.writeNoException();
        // A leading int says whether a Location follows: 1 is followed by its parceled fields, and
        // 0 means null. The Proxy reads this flag before calling Location.CREATOR.
        if (_result != null)
        {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      }
      // Codes not handled above go to the default Binder handling.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class Proxy
      implements AgentService
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService";
      }
      
      public boolean unenroll(String smdmsCode, String deviceID)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
          _data.writeString(smdmsCode);
          _data.writeString(deviceID);
          this.mRemote.transact(Stub.TRANSACTION_unenroll, _data, _reply, 0);
          // readException rethrows an exception that the server wrote in place of
          // writeNoException, before any result is read.
          _reply.readException();
          int _result = _reply.readInt();
          return _result != 0;
        }
        finally
        {
          // Both parcels come from the pool via obtain and are returned here even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public Location getLoc(String provider)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
          _data.writeString(provider);
          this.mRemote.transact(Stub.TRANSACTION_getLoc, _data, _reply, 0);
          _reply.readException();
          Location _result;
          if (0 != _reply.readInt()) {
            _result = Location.CREATOR.createFromParcel(_reply);
          } else {
            _result = null;
          }
          return _result;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
