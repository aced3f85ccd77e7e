/*
 * Defines a cross-process Binder interface in two halves. A client's Proxy packs each call's
 * arguments into a Parcel and sends them with a numeric transaction code to a remote IBinder. The
 * service extends Stub, whose onTransact reads the same fields back in the same order and calls
 * the matching abstract method. Because a Stub registers itself under DESCRIPTOR, asInterface
 * returns the local object directly when client and service share a process, and wraps the binder
 * in a Proxy otherwise. Callbacks cross as strong binders, and configs and requests cross as
 * flattened Parcelables behind a presence flag. A process-wide default, set once through
 * Stub.setDefaultImpl, takes a Proxy call whenever the remote side reports its code as unknown;
 * Default gives bodies that do nothing and return 0 or null.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

import xmg.mobilebase.basiccomponent.titan.MultiConnectStatusListener;
import xmg.mobilebase.basiccomponent.titan.api.ITitanApiIPCCallBack;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiRequest;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;

/**
 * When called through a Proxy, any method can throw RemoteException, for instance
 * DeadObjectException once the service process has died. When called on a Stub in the same
 * process, the body runs directly on the caller's thread with no marshalling.
 */
public interface TitanService extends IInterface {
    /**
     * The result comes back as a Parcel string after the exception header, so null is a possible
     * value; Default returns null.
     */
    String GetDowngradeKeyList() throws RemoteException;

    /**
     * push crosses as the int 1 or 0, and the service rebuilds it with a non-zero test, so
     * groupId, groupName and push arrive in exactly this order.
     */
    void MulticastEnterGroup(int groupId, String groupName, boolean push) throws RemoteException;

    void MulticastLeaveGroup(int groupId, String groupName) throws RemoteException;

    void NotifyHostCnameChange() throws RemoteException;

    /**
     * timestamp crosses as a full 64-bit long through writeLong and readLong, so every long value
     * arrives unchanged.
     */
    void OnSuspendWake(long timestamp) throws RemoteException;

    void SetDowngradeConfig(TitanDowngradeConfig titanDowngradeConfig) throws RemoteException;

    void SetForceIpv6(boolean enable) throws RemoteException;

    /**
     * The wire layout is identical to SetHostIpConfig: host, the int array, the string array, then
     * autoEncrypt as 1 or 0. Only the transaction code, 21 instead of 20, tells the service which
     * method to run.
     */
    void SetPriroRaIpConfig(String host, int[] ipType, String[] ipList, boolean autoEncrypt) throws RemoteException;

    /**
     * ipType and ipList travel as two independent length-prefixed arrays, and nothing in the
     * transport ties their lengths together; a null array arrives as null.
     */
    void SetHostIpConfig(String host, int[] ipType, String[] ipList, boolean autoEncrypt) throws RemoteException;

    /**
     * groups crosses as a typed array: a null array arrives as null, and a null element arrives as
     * a null entry in the same position.
     */
    void SetMulticastGroupList(MulticastGroupInfo[] groups) throws RemoteException;

    void cancelTask(long id) throws RemoteException;

    void confirmPush(int pushId, String msgBox, String confirmInfo) throws RemoteException;

    /**
     * Either config may be null. Each crosses behind its own presence flag, and the service
     * receives null for any config the caller left out.
     */
    void initConfig(TitanNetworkConfig titanNetworkConfig, TitanDowngradeConfig titanDowngradeConfig) throws RemoteException;

    void makesureLongLinkConnected() throws RemoteException;

    void onAppInfoChange() throws RemoteException;

    /**
     * The map crosses through Parcel.writeMap and readHashMap, so the service always receives a
     * HashMap (or null). Every key and value must be a type Parcel.writeValue can marshal, or the
     * client throws before anything is sent.
     */
    void onChangeCustomHeaders(Map map) throws RemoteException;

    /**
     * The listener crosses as a binder together with a key string; the unregister counterpart
     * sends only a key string.
     */
    void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String key) throws RemoteException;

    void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String key) throws RemoteException;

    void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String key) throws RemoteException;

    void registerMultiMessageFilter(TitanMulticastMsgFilter filter, String key) throws RemoteException;

    void registerPushMessageFilter(TitanPushMessageFilter filter, String key) throws RemoteException;

    void registerTaskInfoHandler(TitanTaskInfoHandler handler, String key) throws RemoteException;

    void reportAppEvent(int event, int event_ext, String event_info) throws RemoteException;

    void setForeground(int flag) throws RemoteException;

    void setGetDowngradeConfigInterface(GetDowngradeConfigInterface i) throws RemoteException;

    void setOnRefreshGroupInfoList(OnRefreshGroupInfoList list) throws RemoteException;

    void setPushLogOpen(boolean open) throws RemoteException;

    /**
     * Besides GetDowngradeKeyList, this is the only method that returns a value. The long is read
     * after the exception header; Default returns 0 and never contacts any service.
     */
    long startApi(TitanApiRequest titanApiRequest, ITitanApiIPCCallBack titanApiCallBack, String key) throws RemoteException;

    void unRegisterMultiConnectStatusListener(String key) throws RemoteException;

    void unregisterConnectionStatusChangeListener(String key) throws RemoteException;

    void unregisterCustomHeaderFilter(String key) throws RemoteException;

    void unregisterMultiMessageFilter(String key) throws RemoteException;

    void unregisterPushMessageFilter(String key) throws RemoteException;

    /**
     * Service-side base class. A subclass supplies the method bodies, and this class turns
     * incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements TitanService {
        /**
         * Interface token. Each Proxy method writes this exact string first, and each onTransact
         * case checks it, so it must stay equal to the literal repeated throughout Proxy.
         */
        private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TitanService";

        /**
         * Codes 1 through 33 are each used exactly once. A client and a service built separately
         * must agree on every value, or calls land on the wrong case or fall through to
         * super.onTransact.
         */
        static final int TRANSACTION_GetDowngradeKeyList = 28;

        static final int TRANSACTION_MulticastEnterGroup = 10;

        static final int TRANSACTION_MulticastLeaveGroup = 11;

        /**
         * Highest code in use, 33, far below IBinder.LAST_CALL_TRANSACTION, so there is room for
         * new codes without touching existing ones.
         */
        static final int TRANSACTION_NotifyHostCnameChange = 33;

        static final int TRANSACTION_OnSuspendWake = 27;

        static final int TRANSACTION_SetDowngradeConfig = 29;

        static final int TRANSACTION_SetForceIpv6 = 32;

        static final int TRANSACTION_SetPriroRaIpConfig = 21;

        static final int TRANSACTION_SetHostIpConfig = 20;

        static final int TRANSACTION_SetMulticastGroupList = 9;

        static final int TRANSACTION_cancelTask = 23;

        static final int TRANSACTION_confirmPush = 25;

        static final int TRANSACTION_initConfig = 19;

        static final int TRANSACTION_makesureLongLinkConnected = 30;

        static final int TRANSACTION_onAppInfoChange = 13;

        static final int TRANSACTION_onChangeCustomHeaders = 31;

        static final int TRANSACTION_registerConnectionStatusChangeListener = 14;

        static final int TRANSACTION_registerCustomHeaderFilter = 5;

        static final int TRANSACTION_registerMultiConnectStatusListener = 15;

        static final int TRANSACTION_registerMultiMessageFilter = 3;

        /**
         * Lowest code, 1, equals IBinder.FIRST_CALL_TRANSACTION; values below that are reserved by
         * the framework.
         */
        static final int TRANSACTION_registerPushMessageFilter = 1;

        static final int TRANSACTION_registerTaskInfoHandler = 18;

        static final int TRANSACTION_reportAppEvent = 24;

        static final int TRANSACTION_setForeground = 12;

        static final int TRANSACTION_setGetDowngradeConfigInterface = 8;

        static final int TRANSACTION_setOnRefreshGroupInfoList = 7;

        static final int TRANSACTION_setPushLogOpen = 26;

        static final int TRANSACTION_startApi = 22;

        static final int TRANSACTION_unRegisterMultiConnectStatusListener = 16;

        static final int TRANSACTION_unregisterConnectionStatusChangeListener = 17;

        static final int TRANSACTION_unregisterCustomHeaderFilter = 6;

        static final int TRANSACTION_unregisterMultiMessageFilter = 4;

        static final int TRANSACTION_unregisterPushMessageFilter = 2;

        /**
         * attachInterface stores this object with DESCRIPTOR, so queryLocalInterface(DESCRIPTOR)
         * on this binder returns it. That lookup is what lets asInterface skip the Proxy in the
         * same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Maps a binder to the interface. A null binder gives null. A local Stub is returned as
         * itself, so its methods run directly and arguments are shared by reference. Any other
         * binder gets a new Proxy on each call.
         */
        public static TitanService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // For a binder from another process this returns null, so execution reaches the Proxy
            // construction below.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // The type check means an object registered under the same descriptor but of another
            // type is never cast; it is wrapped in a Proxy instead.
            if (iIn != null && iIn instanceof TitanService)
                return (TitanService) iIn;
            return new TitanService.Stub.Proxy(obj);
        }

        /**
         * Installs the fallback once per process. A null impl returns false and leaves the slot
         * empty, so a later call can still succeed. Once a non-null impl is stored, any further
         * call throws IllegalStateException, even one passing null.
         */
        public static boolean setDefaultImpl(TitanService impl) {
            if (TitanService.Stub.Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    TitanService.Stub.Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        /**
         * The Stub is itself the Binder, so handing this object to another process exposes exactly
         * this implementation.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each handled case checks the token, reads arguments in the order the Proxy wrote them,
         * calls the abstract method, writes the no-exception header and then any result, and
         * returns true. Unknown codes go to Binder.onTransact, which returns false for codes it
         * does not handle. That false becomes the Proxy's transact result and triggers the
         * default-implementation fallback.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface descriptor query transaction
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // The default label comes first only in text; Java still checks every case label
                // before taking it.
                switch (code) {
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case TRANSACTION_NotifyHostCnameChange:
                        // enforceInterface throws SecurityException when the token at the start of
                        // data is not DESCRIPTOR, so a parcel written for another interface never
                        // reaches the method.
                        data.enforceInterface(DESCRIPTOR);
                        NotifyHostCnameChange();
                        // If the method throws instead, this header is never written; the Binder
                        // framework records the exception in the reply, and the Proxy's
                        // readException rethrows it.
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_SetForceIpv6:
                        data.enforceInterface(DESCRIPTOR);
                        // A Proxy sends true as 1 and false as 0; any non-zero int counts as true
                        // here.
                        SetForceIpv6(data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onChangeCustomHeaders:
                        data.enforceInterface(DESCRIPTOR);
                        // getClass() is the runtime subclass, so its class loader is used to
                        // resolve any Parcelable classes found among the map values.
                        Map map = data.readHashMap(getClass().getClassLoader());
                        onChangeCustomHeaders(map);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_makesureLongLinkConnected:
                        data.enforceInterface(DESCRIPTOR);
                        makesureLongLinkConnected();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_SetDowngradeConfig: {
                        data.enforceInterface(DESCRIPTOR);
                        TitanDowngradeConfig titanDowngradeConfig;
                        // A flag of 0 means the caller passed null. Any other value means a
                        // flattened TitanDowngradeConfig follows, which CREATOR reads from the
                        // current position.
                        if (data.readInt() != 0) {
                            titanDowngradeConfig = TitanDowngradeConfig.CREATOR.createFromParcel(data);
                        } else {
                            titanDowngradeConfig = null;
                        }
                        SetDowngradeConfig(titanDowngradeConfig);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_GetDowngradeKeyList: {
                        data.enforceInterface(DESCRIPTOR);
                        String keyList = GetDowngradeKeyList();
                        // The header goes before the string because the Proxy calls readException
                        // first and readString second; swapping them would misread both.
                        reply.writeNoException();
                        reply.writeString(keyList);
                        return true;
                    }
                    case TRANSACTION_OnSuspendWake:
                        data.enforceInterface(DESCRIPTOR);
                        // Mirrors the Proxy's writeLong, so all 64 bits of the timestamp are kept.
                        OnSuspendWake(data.readLong());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setPushLogOpen:
                        data.enforceInterface(DESCRIPTOR);
                        setPushLogOpen(data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_confirmPush: {
                        data.enforceInterface(DESCRIPTOR);
                        // Fields are read as pushId, msgBox, confirmInfo, the order the Proxy
                        // writes them. The two strings may each be null.
                        int pushId = data.readInt();
                        String msgBox = data.readString();
                        String confirmInfo = data.readString();
                        confirmPush(pushId, msgBox, confirmInfo);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_reportAppEvent: {
                        data.enforceInterface(DESCRIPTOR);
                        // Example: reportAppEvent(3, 4, "x") is written as 3, 4, "x" and read back
                        // here in that same order.
                        int event = data.readInt();
                        int eventExt = data.readInt();
                        String eventInfo = data.readString();
                        reportAppEvent(event, eventExt, eventInfo);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_cancelTask:
                        data.enforceInterface(DESCRIPTOR);
                        cancelTask(data.readLong());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_startApi: {
                        data.enforceInterface(DESCRIPTOR);
                        TitanApiRequest titanApiRequest;
                        // Request flag first, then the callback binder, then the key. Reading them
                        // in any other order would misinterpret the parcel.
                        if (data.readInt() != 0) {
                            titanApiRequest = TitanApiRequest.CREATOR.createFromParcel(data);
                        } else {
                            titanApiRequest = null;
                        }
                        // ITitanApiIPCCallBack.Stub.asInterface converts the received binder, so
                        // the implementation can call back to the client through the returned
                        // object.
                        ITitanApiIPCCallBack titanApiCallBack = ITitanApiIPCCallBack.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        // The id returned by the implementation goes back after the exception
                        // header, and the Proxy reads it with readLong.
                        long _long = startApi(titanApiRequest, titanApiCallBack, key);
                        reply.writeNoException();
                        reply.writeLong(_long);
                        return true;
                    }
                    case TRANSACTION_SetPriroRaIpConfig: {
                        data.enforceInterface(DESCRIPTOR);
                        String host = data.readString();
                        // createIntArray reads a length and then that many ints; a length written
                        // for a null array comes back as null.
                        int[] ipType = data.createIntArray();
                        String[] ipList = data.createStringArray();
                        // autoEncrypt is the last field written, so it is read only after both
                        // arrays have been consumed.
                        boolean autoEncrypt = data.readInt() != 0;
                        SetPriroRaIpConfig(host, ipType, ipList, autoEncrypt);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_SetHostIpConfig: {
                        data.enforceInterface(DESCRIPTOR);
                        String host = data.readString();
                        int[] ipType = data.createIntArray();
                        String[] ipList = data.createStringArray();
                        boolean autoEncrypt = data.readInt() != 0;
                        SetHostIpConfig(host, ipType, ipList, autoEncrypt);
                        reply.writeNoException();
                        return true;
                    }
                    // Trace: with a non-null network config and a null downgrade config, the Proxy
                    // writes 1, the network body, then 0. Here the first flag 1 reads the body,
                    // and the second flag 0 yields null.
                    case TRANSACTION_initConfig: {
                        data.enforceInterface(DESCRIPTOR);
                        TitanNetworkConfig titanNetworkConfig;
                        if (data.readInt() != 0) {
                            titanNetworkConfig = TitanNetworkConfig.CREATOR.createFromParcel(data);
                        } else {
                            titanNetworkConfig = null;
                        }
                        TitanDowngradeConfig titanDowngradeConfig;
                        if (data.readInt() != 0) {
                            titanDowngradeConfig = TitanDowngradeConfig.CREATOR.createFromParcel(data);
                        } else {
                            titanDowngradeConfig = null;
                        }
                        initConfig(titanNetworkConfig, titanDowngradeConfig);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_registerTaskInfoHandler: {
                        data.enforceInterface(DESCRIPTOR);
                        // The handler binder is converted with
                        // TitanTaskInfoHandler.Stub.asInterface before the key string is read.
                        TitanTaskInfoHandler handler = TitanTaskInfoHandler.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        registerTaskInfoHandler(handler, key);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_unregisterConnectionStatusChangeListener:
                        data.enforceInterface(DESCRIPTOR);
                        // The unregister calls carry only the key string, with no binder, so the
                        // service gets nothing else to match on.
                        unregisterConnectionStatusChangeListener(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unRegisterMultiConnectStatusListener:
                        data.enforceInterface(DESCRIPTOR);
                        unRegisterMultiConnectStatusListener(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerMultiConnectStatusListener: {
                        data.enforceInterface(DESCRIPTOR);
                        // The listener binder comes first and the key second, matching the Proxy's
                        // writeStrongBinder then writeString.
                        MultiConnectStatusListener listener = MultiConnectStatusListener.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        registerMultiConnectStatusListener(listener, key);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_registerConnectionStatusChangeListener: {
                        data.enforceInterface(DESCRIPTOR);
                        TitanConnectionStatusChangeListener listener = TitanConnectionStatusChangeListener.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        registerConnectionStatusChangeListener(listener, key);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_onAppInfoChange:
                        data.enforceInterface(DESCRIPTOR);
                        onAppInfoChange();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setForeground:
                        data.enforceInterface(DESCRIPTOR);
                        // The int is passed through as is; no range is checked here.
                        setForeground(data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_MulticastLeaveGroup: {
                        data.enforceInterface(DESCRIPTOR);
                        int groupId = data.readInt();
                        String groupName = data.readString();
                        MulticastLeaveGroup(groupId, groupName);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_MulticastEnterGroup: {
                        data.enforceInterface(DESCRIPTOR);
                        int groupId = data.readInt();
                        String groupName = data.readString();
                        // Example: MulticastEnterGroup(7, "g", true) arrives as 7, "g", 1, and 1
                        // != 0 restores true.
                        boolean push = data.readInt() != 0;
                        MulticastEnterGroup(groupId, groupName, push);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_SetMulticastGroupList: {
                        data.enforceInterface(DESCRIPTOR);
                        // createTypedArray reads a length, then a non-null marker and body for
                        // each element, using MulticastGroupInfo.CREATOR.
                        MulticastGroupInfo[] arrayOfMulticastGroupInfo = data.createTypedArray(MulticastGroupInfo.CREATOR);
                        SetMulticastGroupList(arrayOfMulticastGroupInfo);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_setGetDowngradeConfigInterface:
                        data.enforceInterface(DESCRIPTOR);
                        // These two setters carry a single binder and no key, unlike the register
                        // calls.
                        setGetDowngradeConfigInterface(GetDowngradeConfigInterface.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setOnRefreshGroupInfoList:
                        data.enforceInterface(DESCRIPTOR);
                        setOnRefreshGroupInfoList(OnRefreshGroupInfoList.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unregisterCustomHeaderFilter:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterCustomHeaderFilter(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerCustomHeaderFilter: {
                        data.enforceInterface(DESCRIPTOR);
                        // Same layout as the other register calls: one converted binder, then the
                        // key.
                        TitanCustomHeadersFilter filter = TitanCustomHeadersFilter.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        registerCustomHeaderFilter(filter, key);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_unregisterMultiMessageFilter:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterMultiMessageFilter(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerMultiMessageFilter: {
                        data.enforceInterface(DESCRIPTOR);
                        TitanMulticastMsgFilter filter = TitanMulticastMsgFilter.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        registerMultiMessageFilter(filter, key);
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_unregisterPushMessageFilter:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterPushMessageFilter(data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerPushMessageFilter: {
                        data.enforceInterface(DESCRIPTOR);
                        // Code 1, the lowest in use. Its layout is a filter binder followed by the
                        // key.
                        TitanPushMessageFilter titanPushMessageFilter = TitanPushMessageFilter.Stub.asInterface(data.readStrongBinder());
                        String key = data.readString();
                        registerPushMessageFilter(titanPushMessageFilter, key);
                        reply.writeNoException();
                        return true;
                    }
                }
            }
            // Reached only for IBinder.INTERFACE_TRANSACTION, because every switch branch returns.
            // The reply is just DESCRIPTOR, with no exception header.
            reply.writeString(DESCRIPTOR);
            return true;
        }

        private static class Proxy implements TitanService {
            /**
             * Fallback shared by all Proxy instances in the process. It is written by
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static TitanService sDefaultImpl;

            /**
             * Binder given at construction. No shown code replaces it, so a Proxy stays bound to
             * one remote object for its lifetime.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this, so passing the proxy on hands over
                // the underlying service reference.
                return this.mRemote;
            }

            /**
             * Same text as DESCRIPTOR.
             */
            public String getInterfaceDescriptor() {
                return "xmg.mobilebase.basiccomponent.titan.aidl.TitanService";
            }

            /**
             * The filter crosses as a strong binder, which keeps the filter object alive while the
             * service holds a reference; a null filter crosses as a null binder.
             */
            @Override
            public void registerPushMessageFilter(TitanPushMessageFilter filter, String id) throws RemoteException {
                // Parcels come from a shared pool, and both are returned in the finally block even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    // The token must be the first thing written, because the first step of each
                    // onTransact case checks it.
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (filter != null) {
                        object = filter.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    // The id goes after the binder, matching the service's readStrongBinder
                    // followed by readString.
                    _data.writeString(id);
                    // Flag 0 makes this a two-way call: the thread blocks until the service's
                    // onTransact returns. A dead service throws RemoteException here and skips the
                    // fallback.
                    boolean _status = this.mRemote.transact(TRANSACTION_registerPushMessageFilter, _data, _reply, 0);
                    // transact returns false only when the remote side did not recognise the code.
                    // Only then, and only if a default impl is set, the call is re-run locally
                    // with the original arguments. Otherwise the reply is read as usual.
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().registerPushMessageFilter(filter, id);
                        return;
                    }
                    // Rethrows an exception the service recorded in the reply; otherwise returns
                    // and the call is complete.
                    _reply.readException();
                } finally {
                    // The reply is recycled before the request, and both after any fallback
                    // return, because the finally block still runs.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the key string; the service receives no binder for this call.
             */
            @Override
            public void unregisterPushMessageFilter(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(id);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterPushMessageFilter, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().unregisterPushMessageFilter(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same wire layout as registerPushMessageFilter, with code 3 instead of 1.
             */
            @Override
            public void registerMultiMessageFilter(TitanMulticastMsgFilter filter, String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (filter != null) {
                        object = filter.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    _data.writeString(id);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerMultiMessageFilter, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().registerMultiMessageFilter(filter, id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Key-only call with code 4; it pairs with registerMultiMessageFilter on the wire only
             * through the key string.
             */
            @Override
            public void unregisterMultiMessageFilter(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(id);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterMultiMessageFilter, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().unregisterMultiMessageFilter(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 5; the filter binder and id are written in the same order the service reads
             * them.
             */
            @Override
            public void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (filter != null) {
                        object = filter.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    _data.writeString(id);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerCustomHeaderFilter, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().registerCustomHeaderFilter(filter, id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 6; the id string is the only argument written after the token.
             */
            @Override
            public void unregisterCustomHeaderFilter(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(id);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterCustomHeaderFilter, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().unregisterCustomHeaderFilter(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes one binder and no key. A null listener crosses as a null binder, and the
             * service gets null from asInterface.
             */
            @Override
            public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    boolean _status = this.mRemote.transact(TRANSACTION_setOnRefreshGroupInfoList, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().setOnRefreshGroupInfoList(listener);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same single-binder layout as setOnRefreshGroupInfoList, with code 8 instead of 7.
             */
            @Override
            public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface i) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (i != null) {
                        iBinder = i.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    boolean _status = this.mRemote.transact(TRANSACTION_setGetDowngradeConfigInterface, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().setGetDowngradeConfigInterface(i);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Flag 0 means elements are written plainly, without the return-value flag. A null
             * array is encoded so that createTypedArray on the service side yields null.
             */
            @Override
            public void SetMulticastGroupList(MulticastGroupInfo[] groups) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    // writeTypedArray writes the length and then each element behind its own
                    // marker, so the service can rebuild null entries.
                    _data.writeTypedArray(groups, 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_SetMulticastGroupList, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().SetMulticastGroupList(groups);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * push is encoded as 1 or 0 after the id and name, matching the service's three reads.
             */
            @Override
            public void MulticastEnterGroup(int id, String name, boolean push) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(id);
                    _data.writeString(name);
                    _data.writeInt(push ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_MulticastEnterGroup, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().MulticastEnterGroup(id, name, push);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same as MulticastEnterGroup without the trailing push int, under code 11.
             */
            @Override
            public void MulticastLeaveGroup(int id, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(id);
                    _data.writeString(name);
                    boolean _status = this.mRemote.transact(TRANSACTION_MulticastLeaveGroup, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().MulticastLeaveGroup(id, name);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The flag int is sent unchanged, so any value, negative ones included, reaches the
             * service.
             */
            @Override
            public void setForeground(int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(flag);
                    boolean _status = this.mRemote.transact(TRANSACTION_setForeground, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().setForeground(flag);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments after the token; the call only signals the service under code 13.
             */
            @Override
            public void onAppInfoChange() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    boolean _status = this.mRemote.transact(TRANSACTION_onAppInfoChange, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().onAppInfoChange();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The listener binder and key are written in the order the service reads them for code
             * 14.
             */
            @Override
            public void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (listener != null) {
                        object = listener.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    _data.writeString(key);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerConnectionStatusChangeListener, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().registerConnectionStatusChangeListener(listener, key);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 15. Its key-only counterpart, unRegisterMultiConnectStatusListener, uses code
             * 16.
             */
            @Override
            public void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (listener != null) {
                        object = listener.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    _data.writeString(key);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerMultiConnectStatusListener, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().registerMultiConnectStatusListener(listener, key);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Key-only call. The key string may be null and still crosses as null.
             */
            @Override
            public void unRegisterMultiConnectStatusListener(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(key);
                    boolean _status = this.mRemote.transact(TRANSACTION_unRegisterMultiConnectStatusListener, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().unRegisterMultiConnectStatusListener(key);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 17; the body matches the other key-only unregister calls.
             */
            @Override
            public void unregisterConnectionStatusChangeListener(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(key);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterConnectionStatusChangeListener, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().unregisterConnectionStatusChangeListener(key);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The parameter is named listener here but is the handler the service converts with
             * TitanTaskInfoHandler.Stub.asInterface.
             */
            @Override
            public void registerTaskInfoHandler(TitanTaskInfoHandler listener, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (listener != null) {
                        object = listener.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    _data.writeString(key);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerTaskInfoHandler, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().registerTaskInfoHandler(listener, key);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The fallback receives the caller's original config objects, not copies rebuilt from
             * the parcel.
             */
            @Override
            public void initConfig(TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (networkConfig != null) {
                        // A presence flag goes before each body, and the order networkConfig then
                        // downgradeConfig must match the two reads in case TRANSACTION_initConfig.
                        _data.writeInt(1);
                        // Flag 0 is passed to writeToParcel, so the config writes itself as an
                        // argument rather than as a return value.
                        networkConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (downgradeConfig != null) {
                        _data.writeInt(1);
                        downgradeConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(TRANSACTION_initConfig, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().initConfig(networkConfig, downgradeConfig);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 20. The host goes first, then both arrays, then autoEncrypt as 1 or 0.
             */
            @Override
            public void SetHostIpConfig(String host, int[] ipType, String[] ipList, boolean autoEncrypt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(host);
                    // A null array is written with a marker length that createIntArray turns back
                    // into null.
                    _data.writeIntArray(ipType);
                    _data.writeStringArray(ipList);
                    _data.writeInt(autoEncrypt ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_SetHostIpConfig, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().SetHostIpConfig(host, ipType, ipList, autoEncrypt);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Byte-for-byte the same body as SetHostIpConfig; only the code differs.
             */
            @Override
            public void SetPriroRaIpConfig(String host, int[] ipType, String[] ipList, boolean autoEncrypt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeString(host);
                    _data.writeIntArray(ipType);
                    _data.writeStringArray(ipList);
                    _data.writeInt(autoEncrypt ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_SetPriroRaIpConfig, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().SetPriroRaIpConfig(host, ipType, ipList, autoEncrypt);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The request is written behind a presence flag, then the callback binder, then the
             * key, matching the service's reads.
             */
            @Override
            public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callBack, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    Object object;
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (callBack != null) {
                        object = callBack.asBinder();
                    } else {
                        object = null;
                    }
                    _data.writeStrongBinder((IBinder) object);
                    _data.writeString(key);
                    boolean _status = this.mRemote.transact(TRANSACTION_startApi, _data, _reply, 0);
                    // On fallback the value from the default impl is returned; with Default
                    // installed that is 0.
                    if (!_status && TitanService.Stub.getDefaultImpl() != null)
                        return TitanService.Stub.getDefaultImpl().startApi(request, callBack, key);
                    // The exception check must come before readLong, because the service writes
                    // the header before the id.
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The id crosses as a 64-bit long under code 23, with nothing else written.
             */
            @Override
            public void cancelTask(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeLong(id);
                    boolean _status = this.mRemote.transact(TRANSACTION_cancelTask, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().cancelTask(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes event, event_ext, event_info in that order for code 24.
             */
            @Override
            public void reportAppEvent(int event, int event_ext, String event_info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(event);
                    _data.writeInt(event_ext);
                    _data.writeString(event_info);
                    boolean _status = this.mRemote.transact(TRANSACTION_reportAppEvent, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().reportAppEvent(event, event_ext, event_info);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * pushId goes first as an int, then the two strings, which may each be null.
             */
            @Override
            public void confirmPush(int pushId, String msgBox, String confirmInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(pushId);
                    _data.writeString(msgBox);
                    _data.writeString(confirmInfo);
                    boolean _status = this.mRemote.transact(TRANSACTION_confirmPush, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().confirmPush(pushId, msgBox, confirmInfo);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * open is encoded as 1 or 0 under code 26.
             */
            @Override
            public void setPushLogOpen(boolean open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(open ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_setPushLogOpen, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().setPushLogOpen(open);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 27 with a single long argument.
             */
            @Override
            public void OnSuspendWake(long timestamp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeLong(timestamp);
                    boolean _status = this.mRemote.transact(TRANSACTION_OnSuspendWake, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().OnSuspendWake(timestamp);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns the string the service wrote after the exception header, or the default
             * impl's result when the code is not recognised.
             */
            @Override
            public String GetDowngradeKeyList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    boolean _status = this.mRemote.transact(TRANSACTION_GetDowngradeKeyList, _data, _reply, 0);
                    // With Default installed this fallback yields null.
                    if (!_status && TitanService.Stub.getDefaultImpl() != null)
                        return TitanService.Stub.getDefaultImpl().GetDowngradeKeyList();
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same presence-flag encoding as each config in initConfig, but with a single config.
             */
            @Override
            public void SetDowngradeConfig(TitanDowngradeConfig config) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    // Flag 1 followed by the body, or flag 0 alone for null.
                    if (config != null) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(TRANSACTION_SetDowngradeConfig, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().SetDowngradeConfig(config);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 30 with no arguments beyond the token.
             */
            @Override
            public void makesureLongLinkConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    boolean _status = this.mRemote.transact(TRANSACTION_makesureLongLinkConnected, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().makesureLongLinkConnected();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * writeMap runs before transact, so a value Parcel cannot marshal throws here on the
             * client. The finally block still recycles both parcels.
             */
            @Override
            public void onChangeCustomHeaders(Map headers) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    // Each entry is written as a key and value through writeValue, and the service
                    // rebuilds them into a HashMap.
                    _data.writeMap(headers);
                    boolean _status = this.mRemote.transact(TRANSACTION_onChangeCustomHeaders, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().onChangeCustomHeaders(headers);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * enable is encoded as 1 or 0 under code 32.
             */
            @Override
            public void SetForceIpv6(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    _data.writeInt(enable ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_SetForceIpv6, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().SetForceIpv6(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 33, the highest in use, with no arguments beyond the token.
             */
            @Override
            public void NotifyHostCnameChange() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("xmg.mobilebase.basiccomponent.titan.aidl.TitanService");
                    boolean _status = this.mRemote.transact(TRANSACTION_NotifyHostCnameChange, _data, _reply, 0);
                    if (!_status && TitanService.Stub.getDefaultImpl() != null) {
                        TitanService.Stub.getDefaultImpl().NotifyHostCnameChange();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Reads the fallback stored by setDefaultImpl; null until a non-null impl has been set.
         */
        public static TitanService getDefaultImpl() {
            return TitanService.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * An implementation whose void methods do nothing and whose value-returning methods give 0 or
     * null. It is suitable as the argument to Stub.setDefaultImpl.
     */
    class Default implements TitanService {
        @Override
        public IBinder asBinder() {
            // Returns null because a Default instance has no binder behind it and cannot be sent
            // to another process.
            return null;
        }

        @Override
        public void registerPushMessageFilter(TitanPushMessageFilter filter, String id) {}

        @Override
        public void unregisterPushMessageFilter(String id) {}

        @Override
        public void registerMultiMessageFilter(TitanMulticastMsgFilter filter, String id) {}

        @Override
        public void unregisterMultiMessageFilter(String id) {}

        @Override
        public void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String id) {}

        @Override
        public void unregisterCustomHeaderFilter(String id) {}

        @Override
        public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList listener) {}

        @Override
        public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface i) {}

        @Override
        public void SetMulticastGroupList(MulticastGroupInfo[] groups) {}

        @Override
        public void MulticastEnterGroup(int id, String name, boolean push) {}

        @Override
        public void MulticastLeaveGroup(int id, String name) {}

        @Override
        public void setForeground(int flag) {}

        @Override
        public void onAppInfoChange() {}

        @Override
        public void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String key) {}

        @Override
        public void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String key) {}

        @Override
        public void unRegisterMultiConnectStatusListener(String key) {}

        @Override
        public void unregisterConnectionStatusChangeListener(String key) {}

        @Override
        public void registerTaskInfoHandler(TitanTaskInfoHandler listener, String key) {}

        @Override
        public void initConfig(TitanNetworkConfig networkConfig, TitanDowngradeConfig downgradeConfig) {}

        @Override
        public void SetHostIpConfig(String host, int[] ipType, String[] ipList, boolean autoEncrypt) {}

        @Override
        public void SetPriroRaIpConfig(String host, int[] ipType, String[] ipList, boolean autoEncrypt) {}

        /**
         * Returns 0 without starting anything. Through the Proxy fallback, that 0 becomes the
         * value the caller receives.
         */
        @Override
        public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callBack, String key) {
            return 0L;
        }

        @Override
        public void cancelTask(long id) {}

        @Override
        public void reportAppEvent(int event, int event_ext, String event_info) {}

        @Override
        public void confirmPush(int pushId, String msgBox, String confirmInfo) {}

        @Override
        public void setPushLogOpen(boolean open) {}

        @Override
        public void OnSuspendWake(long timestamp) {}

        /**
         * Returns null, so a caller reaching this through the fallback must handle a missing key
         * list.
         */
        @Override
        public String GetDowngradeKeyList() {
            return null;
        }

        @Override
        public void SetDowngradeConfig(TitanDowngradeConfig config) {}

        @Override
        public void makesureLongLinkConnected() {}

        @Override
        public void onChangeCustomHeaders(Map headers) {}

        @Override
        public void SetForceIpv6(boolean enable) {}

        @Override
        public void NotifyHostCnameChange() {}
    }
}
