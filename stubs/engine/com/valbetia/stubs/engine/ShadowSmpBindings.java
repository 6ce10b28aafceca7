/*
 * Stand-in for the native engine libsmpbindings (see README): a Robolectric shadow that runs
 * SmpBindings' native methods. Its state lives in the file at storagePath and is loaded again by
 * NStart; it reaches the hub stand-in over TCP at the address NStart is given, and it reports
 * every event through SmpBindings' own Callback... methods. It encrypts nothing.
 */
package com.valbetia.stubs.engine;

import com.valbetia.smpwrapper.SmpBindings;
import com.valbetia.smpwrapper.models.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Implements(value = SmpBindings.class, isInAndroidSdk = false)
public class ShadowSmpBindings {

    /** The engine version this stand-in reports to the hub. */
    public static final int ENGINE_VERSION = 3;
    private static final long RETRY_MILLIS = 500;

    private static final int AS_NO_ACCOUNT = 2, AS_ACCOUNT_DETACHED = 3, AS_ACCOUNT_ATTACHED = 4;
    private static final int NS_NONE = 0, NS_DISCONNECTED = 1, NS_CONNECTING = 2, NS_CONNECTED = 3;
    private static final int BS_NONE = 0, BS_FOREGROUND = 1, BS_BACKGROUND = 2;
    private static final int IS_SENT_PENDING = 1, IS_RECV_PENDING = 3, IS_RECV_PENDING_FAILED = 4, IS_KNOWN = 6;
    private static final int SS_NONE = 0, SS_REQUESTED = 1, SS_ESTABLISHED = 2;

    @RealObject
    private SmpBindings realBindings;

    private File storage;
    private State state;
    private String hubHost;
    private int hubPort;
    private boolean attached;
    private volatile int networkStatus = NS_NONE;
    private int backgroundStatus = BS_NONE;
    private int backgroundCount;
    private volatile boolean stopped;
    private Thread connector;
    private Socket socket;
    private PrintWriter out;

    /** What survives a restart: the account, the identities and the messages. */
    static class State implements Serializable {
        long accountId;
        String secret;
        String passwordCheck;
        long nextId = 1;
        final Map<Long, Identity> identities = new LinkedHashMap<Long, Identity>();
        final Map<Long, Stored> messages = new TreeMap<Long, Stored>();
    }

    static class Identity implements Serializable {
        int keState;
        int session;
        long peerAccount;
        byte[] metadata = new byte[0];
    }

    static class Stored implements Serializable {
        long to, from;
        int box, type, timestamp;
        byte[] payload, extra;
    }

    @Implementation
    protected static void NInitMessageFields() {
    }

    @Implementation
    protected synchronized long NStart(String storagePath, String hubUrl, String hubPort, long hubNodeId, byte[] hubPublicKey) {
        this.storage = new File(storagePath);
        this.hubHost = hubUrl;
        this.hubPort = Integer.parseInt(hubPort);
        this.state = load(storage);
        callback("CallbackAccountStatusChanged", state.accountId == 0 ? AS_NO_ACCOUNT : AS_ACCOUNT_DETACHED);
        return 1;
    }

    @Implementation
    protected int NStop(long handle) {
        stopped = true;
        closeSocket();
        return 0;
    }

    @Implementation
    protected synchronized int NAccountStatus(long handle) {
        return state.accountId == 0 ? AS_NO_ACCOUNT : attached ? AS_ACCOUNT_ATTACHED : AS_ACCOUNT_DETACHED;
    }

    @Implementation
    protected int NNetworkStatus(long handle) {
        return networkStatus;
    }

    @Implementation
    protected synchronized int NBackgroundStatus(long handle) {
        return backgroundStatus;
    }

    /** Registers an account at the hub and keeps a check value of the password. */
    @Implementation
    protected int NCreate(long handle, String password) {
        try (Socket hub = new Socket(hubHost, hubPort)) {
            PrintWriter hubOut = new PrintWriter(hub.getOutputStream(), true);
            BufferedReader hubIn = reader(hub.getInputStream());
            if (!hello(hubOut, hubIn)) {
                return 0;
            }
            hubOut.println("REGISTER");
            String[] reply = hubIn.readLine().split(" ");
            if (reply[0].equals("REJECTED")) {
                callback("CallbackRegistrationRejected", Integer.parseInt(reply[1]));
                return 0;
            }
            synchronized (this) {
                state.accountId = Long.parseLong(reply[1]);
                state.secret = reply[2];
                state.passwordCheck = check(password);
                attached = true;
                save();
            }
        } catch (IOException e) {
            return 0;
        }
        callback("CallbackAccountStatusChanged", AS_ACCOUNT_ATTACHED);
        return 1;
    }

    /** 1 only when the password matches; then connects, or comes back from the background. */
    @Implementation
    protected synchronized int NLogin(long handle, String password) {
        if (state.accountId == 0 || !check(password).equals(state.passwordCheck)) {
            return 0;
        }
        attached = true;
        if (backgroundStatus == BS_BACKGROUND) {
            backgroundStatus = BS_FOREGROUND;
            backgroundCount = 0;
            callback("CallbackBackgroundStatusChanged", BS_FOREGROUND, 0);
        } else {
            backgroundStatus = BS_FOREGROUND;
        }
        if (connector == null) {
            connector = new Thread(new Runnable() {
                public void run() {
                    connectLoop();
                }
            }, "engine-connector");
            connector.setDaemon(true);
            connector.start();
        }
        return 1;
    }

    /** Goes to the background: stays connected and counts the messages that arrive. */
    @Implementation
    protected synchronized int NLogoff(long handle) {
        backgroundStatus = BS_BACKGROUND;
        backgroundCount = 0;
        return 0;
    }

    @Implementation
    protected synchronized long NSendIdentityExchange(long handle) {
        long token = newIdentity(IS_SENT_PENDING, SS_NONE);
        send("OFFER " + token);
        return token;
    }

    @Implementation
    protected synchronized long NReceiveIdentityExchange(long handle, String code) {
        long token = newIdentity(IS_RECV_PENDING, SS_REQUESTED);
        send("ACCEPT " + token + " " + code);
        return token;
    }

    @Implementation
    protected synchronized long[] NGetIdentities(long handle) {
        long[] tokens = new long[state.identities.size()];
        int i = 0;
        for (long token : state.identities.keySet()) {
            tokens[i++] = token;
        }
        return tokens;
    }

    @Implementation
    protected synchronized int NGetIdentityState(long handle, long token) {
        Identity identity = state.identities.get(token);
        return identity == null ? 0 : identity.keState;
    }

    @Implementation
    protected synchronized int NGetSessionState(long handle, long token) {
        Identity identity = state.identities.get(token);
        return identity == null ? SS_NONE : identity.session;
    }

    @Implementation
    protected synchronized int NDeleteIdentity(long handle, long token) {
        state.identities.remove(token);
        save();
        return 0;
    }

    @Implementation
    protected synchronized byte[] NGetIdentityMetadata(long handle, long token) {
        Identity identity = state.identities.get(token);
        return identity == null ? new byte[0] : identity.metadata;
    }

    @Implementation
    protected synchronized void NSetIdentityMetadata(long handle, long token, byte[] metadata) {
        Identity identity = state.identities.get(token);
        if (identity != null) {
            identity.metadata = metadata;
            save();
        }
    }

    /** Stores a copy of the message and relays it through the hub. */
    @Implementation
    protected synchronized long NAddMsg(long handle, Message msg) {
        Stored stored = new Stored();
        stored.to = msg.To;
        stored.box = SmpBindings.MSGBOX_OUT;
        stored.type = msg.Type;
        stored.timestamp = (int) (System.currentTimeMillis() / 1000);
        stored.payload = msg.Payload;
        stored.extra = msg.Extra;
        long id = state.nextId++;
        state.messages.put(id, stored);
        save();
        relay(id, stored);
        return id;
    }

    /** 0 means any for box, to, from and type; limit 0 means all; ordered by id. */
    @Implementation
    protected synchronized long[] NGetMsgIds(long handle, int box, long to, long from, int type, int order, int offset, int limit) {
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Long, Stored> entry : state.messages.entrySet()) {
            Stored m = entry.getValue();
            if ((box == 0 || m.box == box) && (to == 0 || m.to == to) && (from == 0 || m.from == from)
                    && (type == 0 || m.type == type)) {
                ids.add(entry.getKey());
            }
        }
        if (order == 2) {
            Collections.reverse(ids);
        }
        int end = limit == 0 ? ids.size() : Math.min(ids.size(), offset + limit);
        List<Long> page = offset >= end ? new ArrayList<Long>() : ids.subList(offset, end);
        long[] result = new long[page.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = page.get(i);
        }
        return result;
    }

    @Implementation
    protected synchronized void NSetMsgBox(long handle, long id, int box) {
        Stored stored = state.messages.get(id);
        if (stored != null) {
            stored.box = box;
            save();
        }
    }

    @Implementation
    protected synchronized boolean NGetMsg(long handle, long id, boolean populatePayload, boolean populateMetadata, Message out) {
        Stored m = state.messages.get(id);
        if (m == null) {
            return false;
        }
        out.Id = id;
        out.To = m.to;
        out.From = m.from;
        out.Box = m.box;
        out.Type = m.type;
        out.Timestamp = m.timestamp;
        out.PayloadSize = m.payload == null ? 0 : m.payload.length;
        out.ExtraSize = m.extra == null ? 0 : m.extra.length;
        out.Payload = populatePayload ? m.payload : null;
        out.Extra = populateMetadata ? m.extra : null;
        return true;
    }

    /** The newest message to or from the token among the given types. */
    @Implementation
    protected synchronized boolean NGetLastConversationMsg(long handle, long token, int[] types, SmpBindings.SmpConversationQueryResult result) {
        boolean found = false;
        for (Map.Entry<Long, Stored> entry : state.messages.entrySet()) {
            Stored m = entry.getValue();
            if (m.to == token || m.from == token) {
                for (int type : types) {
                    if (m.type == type) {
                        result.Id = entry.getKey();
                        result.Type = type;
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    @Implementation
    protected synchronized long NSendFeedback(long handle, String feedback) {
        send("FEEDBACK " + Base64.getEncoder().encodeToString(feedback.getBytes(StandardCharsets.UTF_8)));
        return state.nextId++;
    }

    // --- the connection to the hub ---

    private void connectLoop() {
        while (!stopped) {
            setNetworkStatus(NS_CONNECTING);
            try (Socket hub = new Socket(hubHost, hubPort)) {
                PrintWriter hubOut = new PrintWriter(hub.getOutputStream(), true);
                BufferedReader hubIn = reader(hub.getInputStream());
                if (!hello(hubOut, hubIn)) {
                    setNetworkStatus(NS_DISCONNECTED);
                    return;
                }
                synchronized (this) {
                    hubOut.println("LOGIN " + state.accountId + " " + state.secret);
                }
                if (!"OK".equals(hubIn.readLine())) {
                    setNetworkStatus(NS_DISCONNECTED);
                    return;
                }
                synchronized (this) {
                    socket = hub;
                    out = hubOut;
                    for (Map.Entry<Long, Stored> entry : state.messages.entrySet()) {
                        if (entry.getValue().box == SmpBindings.MSGBOX_OUT) {
                            relay(entry.getKey(), entry.getValue());
                        }
                    }
                }
                setNetworkStatus(NS_CONNECTED);
                String line;
                while ((line = hubIn.readLine()) != null) {
                    onHubEvent(line.split(" "));
                }
            } catch (IOException e) {
                // the hub cannot be reached; retry below
            }
            synchronized (this) {
                out = null;
            }
            if (stopped) {
                return;
            }
            setNetworkStatus(NS_DISCONNECTED);
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void onHubEvent(String[] words) {
        switch (words[0]) {
            case "CODE": // CODE token code
                callback("CallbackKeSenderReady", Long.parseLong(words[1]), words[2]);
                break;
            case "PAIRED": { // PAIRED token peerAccount
                long token = Long.parseLong(words[1]);
                Identity identity = state.identities.get(token);
                if (identity == null) {
                    break;
                }
                boolean sender = identity.keState == IS_SENT_PENDING;
                identity.keState = IS_KNOWN;
                identity.session = SS_ESTABLISHED;
                identity.peerAccount = Long.parseLong(words[2]);
                save();
                callback(sender ? "CallbackKeSenderFinished" : "CallbackKeReceiverFinished", token);
                break;
            }
            case "PAIR_FAILED": { // PAIR_FAILED token
                long token = Long.parseLong(words[1]);
                Identity identity = state.identities.get(token);
                if (identity != null) {
                    identity.keState = IS_RECV_PENDING_FAILED;
                    save();
                }
                callback("CallbackKeReceiverFailed", token);
                break;
            }
            case "ACCEPTED": { // ACCEPTED id
                long id = Long.parseLong(words[1]);
                Stored stored = state.messages.get(id);
                if (stored != null && stored.box == SmpBindings.MSGBOX_OUT) {
                    stored.box = SmpBindings.MSGBOX_SENT;
                    save();
                    callback("CallbackMsgSent", id);
                }
                break;
            }
            case "DELIVER": // DELIVER fromAccount type timestamp payload extra
                received(Long.parseLong(words[1]), words);
                break;
            case "FEEDBACK_OK":
                callback("CallbackFeedbackReceived", Long.parseLong(words[1]));
                break;
            default:
                break;
        }
    }

    private void received(long fromAccount, String[] words) {
        for (Map.Entry<Long, Identity> entry : state.identities.entrySet()) {
            if (entry.getValue().peerAccount == fromAccount) {
                Stored stored = new Stored();
                stored.from = entry.getKey();
                stored.box = SmpBindings.MSGBOX_IN;
                stored.type = Integer.parseInt(words[2]);
                stored.timestamp = Integer.parseInt(words[3]);
                stored.payload = bytes(words[4]);
                stored.extra = bytes(words[5]);
                long id = state.nextId++;
                state.messages.put(id, stored);
                save();
                callback("CallbackMsgReceived", id);
                if (backgroundStatus == BS_BACKGROUND) {
                    backgroundCount++;
                    callback("CallbackBackgroundStatusChanged", BS_BACKGROUND, backgroundCount);
                }
                return;
            }
        }
    }

    private void relay(long id, Stored stored) {
        Identity peer = state.identities.get(stored.to);
        if (peer != null && peer.peerAccount != 0) {
            send("SEND " + id + " " + peer.peerAccount + " " + stored.type + " " + stored.timestamp + " "
                    + words(stored.payload) + " " + words(stored.extra));
        }
    }

    private synchronized void send(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    private boolean hello(PrintWriter hubOut, BufferedReader hubIn) throws IOException {
        hubOut.println("HELLO " + ENGINE_VERSION);
        if ("VERSION_UNSUPPORTED".equals(hubIn.readLine())) {
            callback("CallbackNetworkVersionUnsupported");
            return false;
        }
        return true;
    }

    private void setNetworkStatus(int status) {
        if (networkStatus != status) {
            networkStatus = status;
            callback("CallbackNetworkStatusChanged", status);
        }
    }

    private synchronized void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private long newIdentity(int keState, int session) {
        Identity identity = new Identity();
        identity.keState = keState;
        identity.session = session;
        long token = state.nextId++;
        state.identities.put(token, identity);
        save();
        return token;
    }

    // --- helpers ---

    private void callback(String method, Object... args) {
        ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = args[i] instanceof Integer ? int.class : args[i] instanceof Long ? long.class : String.class;
            parameters[i] = new ClassParameter(type, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(realBindings, method, parameters);
    }

    private static BufferedReader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static String words(byte[] data) {
        return data == null || data.length == 0 ? "-" : Base64.getEncoder().encodeToString(data);
    }

    private static byte[] bytes(String word) {
        return word.equals("-") ? new byte[0] : Base64.getDecoder().decode(word);
    }

    private static String check(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static State load(File storage) {
        if (!storage.exists()) {
            return new State();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(storage)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, ShadowSmpBindings.class.getClassLoader());
            }
        }) {
            return (State) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable engine storage " + storage, e);
        }
    }

    private void save() {
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(storage))) {
            o.writeObject(state);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write engine storage " + storage, e);
        }
    }
}
