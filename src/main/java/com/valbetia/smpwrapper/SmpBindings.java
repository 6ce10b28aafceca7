/*
 * Wraps a native library through JNI. The static initializer loads the library and registers
 * message fields. The constructor starts one native instance and keeps its handle as a long, and
 * each public call checks that handle and passes it to the matching native method. Integers from
 * native code become enums by ordinal, so every enum's order must match the native numbering. The
 * Callback methods turn raw arguments into Java values and post them to a Handler, so the listener
 * runs on the looper of the thread that built the instance.
 */
package com.valbetia.smpwrapper;

import android.os.Handler;
import android.util.Log;

import com.valbetia.smpwrapper.models.Message;

public class SmpBindings {
    /**
     * Static, so it limits the whole process to one open instance. The constructor refuses to run
     * while it is nonzero, and Close decrements it.
     */
    protected static int SmpBindingsCount;

    static {
        // The library must be loaded before InitFields, because NInitMessageFields is native and
        // would fail to link without it.
        System.loadLibrary("smpbindings");
        InitFields();
        SmpBindingsCount = 0;
    }

    /**
     * QueryMsgIds passes only the ordinal to native code, so the order here sets the values: None
     * is 0, Asc is 1 and Desc is 2.
     */
    enum SmpQueryOrder {
        SmpQueryOrderNone,
        SmpQueryOrderAsc,
        SmpQueryOrderDesc
    }

    // Properties
    protected SmpBindingListener _listener;
    /**
     * Native handle from NStart. Zero means not started or already closed, which is the case
     * CheckState rejects.
     */
    protected long _state;
    /**
     * Every listener callback is posted through this Handler, so listener methods never run on the
     * thread that called into Java.
     */
    protected Handler _callbackHandler;
    /**
     * A Java-side cache set by Create, Login and Logoff. It is never read back from native code.
     */
    protected boolean _loggedIn;

    // Constructors
    public SmpBindings(String storagePath, String hubUrl, String hubPort, long hubNodeId,
                       byte[] hubPublicKey, SmpBindingListener listener) throws Exception {
        // Checked before any native work, so a second instance never starts a second native
        // handle.
        if (SmpBindingsCount != 0)
            throw new Exception("SmpBindings should only be created once until it is closed");

        this._listener =  listener;
        // The no-argument Handler binds to the current thread's Looper and throws on a thread
        // without one, before any native state exists.
        this._callbackHandler = new Handler();
        this._state = NStart(storagePath, hubUrl, hubPort, hubNodeId, hubPublicKey);

        // NStart reports failure as a zero handle. The counter below is not incremented in that
        // case.
        if (this._state == 0)
            throw new Exception("Unable to create native interface");

        // Counted only once started, so a failed start leaves no instance to close.
        SmpBindingsCount++;
    }

    // Public methods
    public void Close(){
        CheckState();

        // The handle is stopped before it is zeroed. Afterwards every checked call, including a
        // second Close, throws, so Close cannot push the counter below zero.
        NStop(this._state);
        this._state = 0;

        SmpBindingsCount--;
    }

    public AccountStatus GetAccountStatus() {
        CheckState();

        // An out-of-range native value throws ArrayIndexOutOfBoundsException. For example, 3 maps
        // to AS_ACCOUNT_DETACHED.
        return AccountStatus.values()[NAccountStatus(this._state)];
    }

    public NetworkStatus GetNetworkStatus() {
        CheckState();

        return NetworkStatus.values()[NNetworkStatus(this._state)];
    }

    public BackgroundStatus GetBackgroundStatus() {
        CheckState();

        return BackgroundStatus.values()[NBackgroundStatus(this._state)];
    }

    public int GetBackgroundCount() {
        CheckState();

        return NBackgroundCount(this._state);
    }

    public void Create(String password) throws Exception {
        CheckState();

        int ret = NCreate(this._state, password);

        // Only zero counts as failure. Any other return value marks the account as logged in.
        if (ret == 0)
            throw new Exception("Unable to create account");

        this._loggedIn = true;
    }

    public boolean Login(String password) {
        CheckState();

        // Only exactly 1 counts as success, so a return of 2 yields false. A failed attempt also
        // clears an earlier logged-in flag.
        this._loggedIn = NLogin(this._state, password) == 1;
        return this._loggedIn;
    }

    public void Logoff() {
        CheckState();

        // The native return value is ignored. The flag is cleared whatever it reports.
        NLogoff(this._state);
        this._loggedIn = false;
    }

    public boolean IsLoggedIn() {
        // Skips CheckState, so after Close it still returns the last cached value.
        return this._loggedIn;
    }

    public void Retry() {
        CheckState();

        NRetry(this._state);
    }

    public long SendIdentityExchange() throws Exception {

        Log.i("smpwrapper", "SendIdentityExchange");

        CheckState();

        return NSendIdentityExchange(this._state);
    }

    public long ReceiveIdentityExchange(String altMsg) {

        // The message is logged before the state check, so it is logged even when the call then
        // throws.
        Log.i("smpwrapper", "ReceiveIdentityExchange: " + altMsg);

        CheckState();

        return NReceiveIdentityExchange(this._state, altMsg);
    }

    public long[] GetIdentities() {
        CheckState();

        return NGetIdentities(this._state);
    }

    public IdentityState GetIdentityState(long token) {
        CheckState();

        // The native integer is used as an ordinal. For example, 6 maps to IS_Known and 7 or more
        // throws.
        return IdentityState.values()[NGetIdentityState(this._state, token)];
    }

    public SessionState GetSessionState(long token) {
        CheckState();

        return SessionState.values()[NGetSessionState(this._state, token)];
    }

    public void DeleteIdentity(long token) {
        CheckState();

        NDeleteIdentity(this._state, token);
    }

    public byte[] GetIdentityMetadata(long token) {
        CheckState();

        return NGetIdentityMetadata(this._state, token);
    }

    public void SetIdentityMetadata(long token, byte[] metadata) {
        CheckState();

        NSetIdentityMetadata(this._state, token, metadata);
    }

    public long AddMsg(Message msg) {
        CheckState();

        return NAddMsg(this._state, msg);
    }

    public void DeleteMsg(long id) {
        CheckState();

        NDeleteMsg(this._state, id);
    }

    public long[] QueryMsgIds(int box, long to, long from, int type, SmpQueryOrder order, int offset, int limit) {
        CheckState();

        // The enum goes to native code as its ordinal. For example, SmpQueryOrderDesc is sent as
        // 2.
        return NGetMsgIds(this._state, box, to, from, type, order.ordinal(), offset, limit);
    }

    public void SetMsgBox(long id, int box) {
        CheckState();

        NSetMsgBox(this._state, id, box);
    }

    // Query the last message of the conversation with the given identity; null if none matches
    public SmpConversationQueryResult GetLastConversationMsg(long token, int[] types) {
        CheckState();

        // Passed to native code as an out-parameter. Because the class is an inner class, this new
        // instance is tied to this SmpBindings.
        SmpConversationQueryResult result = new SmpConversationQueryResult();

        // A false return discards the partly built result, so callers get null instead of an empty
        // object.
        if(!NGetLastConversationMsg(this._state, token, types, result)){
            result = null;
        }


        return result;
    }

    public Message GetMsg(long id, boolean getPayloadBytes, boolean getExtraBytes) throws Exception {
        CheckState();

        // The two flags are passed straight through to the native read. A false return throws
        // instead of handing back a partly filled Message.
        Message msg = new Message();

        if (!NGetMsg(this._state, id, getPayloadBytes, getExtraBytes, msg))
            throw new Exception("Unable to read message");

        return msg;
    }

    public long SendFeedback(String feedback){
        CheckState();

        return NSendFeedback(this._state, feedback);
    }

    /**
     * The static initializer calls this once. Being public, it can also be called again later.
     */
    public static void InitFields() {
        NInitMessageFields();
    }

    public enum SmpTest {
        SmpTestQueryTiming,
        SmpTestGenerateLoad
    }

    public void RunTest(SmpTest test){
        CheckState();

        // Sent as an ordinal: SmpTestQueryTiming is 0 and SmpTestGenerateLoad is 1.
        NRunTest(this._state, test.ordinal());
    }


    // Internal methods
    protected void CheckState(){
        // The single guard for the handle. Every method that passes _state to native code calls it
        // first.
        if (this._state == 0)
            throw new IllegalStateException("Bindings already closed");
    }

    void CallbackAccountStatusChanged(int status){
        // The conversion happens before posting, so a bad status throws on the calling thread, not
        // inside the Handler's thread.
        final AccountStatus accountStatus = AccountStatus.values()[status];
        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.AccountStatusChanged(accountStatus);
            }
        });
    }

    void CallbackNetworkStatusChanged(int status){
        final NetworkStatus networkStatus = NetworkStatus.values()[status];

        Log.i("smp", "CALLBACK THREAD: NETWORK STATUS CHANGE: " + networkStatus.toString());

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.NetworkStatusChanged(networkStatus);
            }
        });
    }

    void CallbackKeSenderReady(long token, String altMsg){
        // Copied into final locals so the anonymous Runnable can capture them.
        final long finalToken = token;
        final String finalAltMsg = altMsg;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.KeSenderReady(finalToken, finalAltMsg);
            }
        });
    }

    void CallbackKeSenderFinished(long token){
        final long finalToken = token;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.KeSenderFinished(finalToken);
            }
        });
    }

    void CallbackKeReceiverFinished(long token){
        final long finalToken = token;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.KeReceiverFinished(finalToken);
            }
        });
    }

    void CallbackKeReceiverFailed(long token){
        final long finalToken = token;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.KeReceiverFailed(finalToken);
            }
        });
    }

    void CallbackMsgReceived(long id){
        final long finalId = id;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.MsgReceived(finalId);
            }
        });
    }

    void CallbackMsgSent(long id){
        final long finalId = id;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.MsgSent(finalId);
            }
        });
    }

    void CallbackBackgroundStatusChanged(int status, int count){
        // Only the status is converted. The count reaches the listener unchanged.
        final BackgroundStatus backgroundStatus = BackgroundStatus.values()[status];
        final int finalCount = count;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.BackgroundStatusChanged(backgroundStatus, finalCount);
            }
        });
    }

    void CallbackSessionStateChanged(long token, int state){
        final long finalToken = token;
        final SessionState sessionState = SessionState.values()[state];

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.SessionStateChanged(finalToken, sessionState);
            }
        });
    }

    void CallbackFeedbackReceived(long fid){
        final long finalFid = fid;

        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.FeedbackReceived(finalFid);
            }
        });
    }

    void CallbackNetworkVersionUnsupported(){
        this._callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                _listener.NetworkVersionUnsupported();
            }
        });
    }

    void CallbackRegistrationRejected(int accountLimit){
        final int finalLimit = accountLimit;

        this._callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    _listener.RegistrationRejected(finalLimit);
                }
        });
    }

    //region native methods
    private static native void NInitMessageFields();
    /**
     * Each instance method takes the handle returned by NStart as its first argument.
     */
    protected native long NStart(String storagePath, String hubUrl, String hubPort, long hubNodeId, byte[] hubPublicKey);
    protected native int NStop(long state);
    protected native int NAccountStatus(long state);
    protected native int NNetworkStatus(long state);
    protected native int NBackgroundStatus(long state);
    protected native int NBackgroundCount(long state);
    protected native int NCreate(long state, String password);
    protected native int NLogin(long state, String password);
    protected native int NLogoff(long state);
    protected native void NRetry(long state);
    protected native long NSendIdentityExchange(long state);
    protected native long NReceiveIdentityExchange(long state, String altMsg);
    protected native String NGetIdentityExchangeAltMsg(long state, long ke);
    protected native long[] NGetIdentities(long state);
    protected native int NGetIdentityState(long state, long token);
    protected native int NGetSessionState(long state, long token);
    protected native int NDeleteIdentity(long state, long token);
    protected native byte[] NGetIdentityMetadata(long state, long token);
    protected native void NSetIdentityMetadata(long state, long token, byte[] metadata);
    protected native long NAddMsg(long state, Message msg);
    protected native void NDeleteMsg(long state, long guid);
    protected native long[] NGetMsgIds(long state, int box, long to, long from, int type, int order, int offset, int limit);
    protected native void NSetMsgBox(long state, long id, int msgBox);
    protected native boolean NGetMsg(long state, long id, boolean populatePayload, boolean populateMetadata, Message outMsg);
    protected native boolean NGetLastConversationMsg(long state, long token, int[] types, SmpConversationQueryResult result);
    protected native long NSendFeedback(long state, String feedback);
    protected native void NRunTest(long state, int testId);
    //endregion

    //region enums
    public enum AccountStatus {
        /**
         * Ordinals match the integers NAccountStatus returns, so inserting or reordering constants
         * changes the mapping.
         */
        AS_NONE,
        AS_ERROR,
        AS_NO_ACCOUNT,
        AS_ACCOUNT_DETACHED,
        AS_ACCOUNT_ATTACHED;
    }

    public enum NetworkStatus {
        /**
         * NetworkStatus, IdentityState, BackgroundStatus and SessionState are all decoded by
         * ordinal the same way, so none may be reordered.
         */
        NS_NONE,
        NS_DISCONNECTED,
        NS_CONNECTING,
        NS_CONNECTED,
        NS_LOGIN_FAILED
    }

    public enum IdentityState {
        IS_Unknown,
        IS_SentPending,
        IS_SentPendingFailed,
        IS_RecvPending,
        IS_RecvPendingFailed,
        IS_HubTemporary,
        IS_Known;
    }

    public enum BackgroundStatus {
        BS_NONE,
        BS_FOREGROUND,
        BS_BACKGROUND;
    }

    public enum SessionState {
        SS_None,
        SS_Requested,
        SS_Established
    }
    //endregion

    public static final int MSGBOX_NONE = 0;
    /**
     * These are raw box numbers passed as ints to QueryMsgIds and SetMsgBox, with no enum check on
     * either side of the call.
     */
    public static final int MSGBOX_INCOMING = 1;
    public static final int MSGBOX_IN = 2;
    public static final int MSGBOX_OUT = 3;
    public static final int MSGBOX_SENT = 4;
    public static final int MSGBOX_IN_READ = 5;

    /**
     * Every method is invoked from a Runnable posted to _callbackHandler, so implementations run
     * on that Handler's looper thread.
     */
    public interface SmpBindingListener {
        void AccountStatusChanged(AccountStatus status);
        void NetworkStatusChanged(NetworkStatus status);
        void BackgroundStatusChanged(BackgroundStatus status, int count);
        void KeSenderReady(long token, String altMsg);
        void KeSenderFinished(long token);
        void KeReceiverFinished(long token);
        void KeReceiverFailed(long token);
        void SessionStateChanged(long token, SessionState state);
        void MsgReceived(long id);
        void MsgSent(long id);
        void FeedbackReceived(long fid);
        void NetworkVersionUnsupported();
        void RegistrationRejected(int accountLimit);
    }

    /**
     * A non-static inner class, so creating one outside this class needs an enclosing SmpBindings
     * instance.
     */
    public class SmpConversationQueryResult {
        public long Id;
        public int Type;
    }
}
