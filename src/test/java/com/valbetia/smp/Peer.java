/*
 * Runs a second account on the same hub as the app, driven directly through its own SmpBindings
 * rather than through the UI. The constructor gives the peer fresh storage under the cache
 * directory, creates and logs in the account, and waits until the network callback reports it
 * connected. The SmpBindingListener callbacks record what the tests wait on: exchange codes per
 * token, tokens whose exchange finished, sent message ids and the last received id. Tests pair
 * through invite or accept, then exchange text with send and lastMessage.
 */
package com.valbetia.smp;

import android.content.Context;

import com.valbetia.smpwrapper.SmpBindings;
import com.valbetia.smpwrapper.models.Message;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A second account on the same hub: another engine stand-in object, driven directly.
 */
public class Peer implements SmpBindings.SmpBindingListener {

    public final String name;
    public final String phone;
    final SmpBindings bindings;
    /**
     * Filled by KeSenderReady with the code for each token that invite started.
     */
    final Map<Long, String> exchangeCodes = new HashMap<Long, String>();
    /**
     * Holds tokens whose exchange finished, on either the sending or the receiving side.
     */
    final Set<Long> pairedTokens = new HashSet<Long>();
    /**
     * Last status reported by the engine; the constructor waits for NS_CONNECTED.
     */
    SmpBindings.NetworkStatus networkStatus;
    /** The peer's token for the app's account, once paired. */
    long token;
    /**
     * Id of the newest received message, 0 until one arrives.
     */
    long lastReceivedId;
    final Set<Long> sentIds = new HashSet<Long>();

    Peer(Context context, int hubPort, String name, String phone) throws Exception {
        this.name = name;
        this.phone = phone;
        // nanoTime in the directory name gives each peer new storage, even two peers with the same
        // number.
        File storage = new File(context.getCacheDir(), "peer-" + phone + "-" + System.nanoTime());
        bindings = outsideAppCount(() -> new SmpBindings(storage.getPath(), "127.0.0.1", String.valueOf(hubPort), 0,
                new byte[0], this));
        // The account is created and logged in before the connection is awaited.
        bindings.Create("peer");
        bindings.Login("peer");
        AppTestSupport.waitFor(() -> networkStatus == SmpBindings.NetworkStatus.NS_CONNECTED);
    }

    /** SmpBindings allows one open instance; the peer's does not count against the app's. */
    private static <T> T outsideAppCount(java.util.concurrent.Callable<T> call) throws Exception {
        // The count is zeroed so that the call ignores the app's open instance, and it is restored
        // in finally even if the call throws.
        int count = ReflectionHelpers.getStaticField(SmpBindings.class, "SmpBindingsCount");
        ReflectionHelpers.setStaticField(SmpBindings.class, "SmpBindingsCount", 0);
        try {
            return call.call();
        } finally {
            ReflectionHelpers.setStaticField(SmpBindings.class, "SmpBindingsCount", count);
        }
    }

    /** Starts a key exchange; returns the peer's token for it once the hub gave its code. */
    long invite() throws Exception {
        long token = bindings.SendIdentityExchange();
        // The map lookup stays null until KeSenderReady stores a code for this token.
        AppTestSupport.waitFor(() -> exchangeCodes.get(token));
        return token;
    }

    long accept(String code) {
        // Returns the peer's token for the account whose code was given.
        return bindings.ReceiveIdentityExchange(code);
    }

    long send(long token, String text) {
        return bindings.AddMsg(new Message(token, text));
    }

    /** The newest message to or from the token. */
    Message lastMessage(long token) throws Exception {
        // Only text and file messages count; null when the conversation has none.
        SmpBindings.SmpConversationQueryResult last = bindings.GetLastConversationMsg(token,
                new int[] { Message.TYPE_TEXT, Message.TYPE_FILE });
        // The query result only gives the id, so the full message is loaded with GetMsg.
        return last == null ? null : bindings.GetMsg(last.Id, true, true);
    }

    void close() throws Exception {
        // Closing touches the instance count as well, so it is also run outside the app's count.
        outsideAppCount(() -> {
            bindings.Close();
            return null;
        });
    }

    public void AccountStatusChanged(SmpBindings.AccountStatus status) {
    }

    public void NetworkStatusChanged(SmpBindings.NetworkStatus status) {
        networkStatus = status;
    }

    public void BackgroundStatusChanged(SmpBindings.BackgroundStatus status, int count) {
    }

    public void KeSenderReady(long token, String altMsg) {
        // altMsg carries the exchange code that invite waits for and that tests put in an SMS.
        exchangeCodes.put(token, altMsg);
    }

    public void KeSenderFinished(long token) {
        // Both sides of a finished exchange mark the token paired, so tests wait the same way
        // whether the peer invited or accepted.
        pairedTokens.add(token);
    }

    public void KeReceiverFinished(long token) {
        pairedTokens.add(token);
    }

    public void KeReceiverFailed(long token) {
    }

    public void SessionStateChanged(long token, SmpBindings.SessionState state) {
    }

    public void MsgReceived(long id) {
        // Only the latest id is kept; earlier ones are overwritten.
        lastReceivedId = id;
    }

    public void MsgSent(long id) {
        sentIds.add(id);
    }

    public void FeedbackReceived(long fid) {
    }

    public void NetworkVersionUnsupported() {
    }

    public void RegistrationRejected(int accountLimit) {
    }
}
