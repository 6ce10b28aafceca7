/*
 * Stand-in for the messaging hub that the native engine talks to (see README). A small TCP server
 * on this machine: accounts, exchange codes, pairing, relaying messages (kept while the peer is
 * away) and feedback. Its settings are an account limit and a minimum engine version.
 *
 * Protocol: one line per request or event, words separated by spaces, bytes in Base64.
 */
package com.valbetia.stubs.hub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hub implements Closeable {

    public static final int DEFAULT_PORT = 11024;
    public static final String ACCOUNT_LIMIT_SETTING = "hub.accountLimit";
    public static final String MIN_ENGINE_VERSION_SETTING = "hub.minEngineVersion";

    private final ServerSocket server;
    private final int accountLimit;
    private final int minEngineVersion;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new HashMap<Long, Account>();
    private final Map<String, long[]> exchangeCodes = new HashMap<String, long[]>();
    private final List<String> feedback = new ArrayList<String>();
    private final List<Connection> connections = new ArrayList<Connection>();

    private static class Account {
        String secret;
        Connection online;
        final List<String> kept = new ArrayList<String>();
    }

    public Hub(int port, int accountLimit, int minEngineVersion) throws IOException {
        this.accountLimit = accountLimit;
        this.minEngineVersion = minEngineVersion;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        new Connection(server.accept()).start();
                    }
                } catch (IOException closed) {
                    // the server socket was closed
                }
            }
        }, "hub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized List<String> getFeedback() {
        return new ArrayList<String>(feedback);
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        for (Connection connection : new ArrayList<Connection>(connections)) {
            connection.closeQuietly();
        }
    }

    private static String decode(String word) {
        return new String(Base64.getDecoder().decode(word), StandardCharsets.UTF_8);
    }

    private synchronized void deliver(long accountId, String line) {
        Account account = accounts.get(accountId);
        if (account == null) {
            return;
        }
        if (account.online != null) {
            account.online.send(line);
        } else {
            account.kept.add(line);
        }
    }

    /**
     * Answers one request line of an engine; returns false when the connection is to close.
     */
    private synchronized boolean handle(Connection from, String[] words) {
        switch (words[0]) {
            case "HELLO":
                if (Integer.parseInt(words[1]) < minEngineVersion) {
                    from.send("VERSION_UNSUPPORTED");
                    return false;
                }
                from.send("OK");
                return true;
            case "REGISTER":
                if (accounts.size() >= accountLimit) {
                    from.send("REJECTED " + accountLimit);
                    return true;
                }
                long accountId = accounts.size() + 1;
                Account account = new Account();
                account.secret = Long.toHexString(random.nextLong());
                accounts.put(accountId, account);
                from.send("REGISTERED " + accountId + " " + account.secret);
                return true;
            case "LOGIN":
                Account login = accounts.get(Long.parseLong(words[1]));
                if (login == null || !login.secret.equals(words[2])) {
                    from.send("DENIED");
                    return false;
                }
                from.accountId = Long.parseLong(words[1]);
                login.online = from;
                from.send("OK");
                for (String line : login.kept) {
                    from.send(line);
                }
                login.kept.clear();
                return true;
            default:
                if (from.accountId == 0) {
                    from.send("DENIED");
                    return false;
                }
                handleAccountRequest(from, words);
                return true;
        }
    }

    private void handleAccountRequest(Connection from, String[] words) {
        switch (words[0]) {
            case "OFFER": {
                String code = Long.toString(Math.abs(random.nextLong()) % 100000000L + 100000000L).substring(1);
                exchangeCodes.put(code, new long[] { from.accountId, Long.parseLong(words[1]) });
                from.send("CODE " + words[1] + " " + code);
                break;
            }
            case "ACCEPT": {
                long[] offer = exchangeCodes.remove(words[2]);
                if (offer == null || offer[0] == from.accountId) {
                    from.send("PAIR_FAILED " + words[1]);
                } else {
                    from.send("PAIRED " + words[1] + " " + offer[0]);
                    deliver(offer[0], "PAIRED " + offer[1] + " " + from.accountId);
                }
                break;
            }
            case "SEND":
                // SEND id to type timestamp payload extra
                deliver(Long.parseLong(words[2]), "DELIVER " + from.accountId + " " + words[3] + " " + words[4]
                        + " " + words[5] + " " + words[6]);
                from.send("ACCEPTED " + words[1]);
                break;
            case "FEEDBACK":
                feedback.add(decode(words[1]));
                from.send("FEEDBACK_OK " + feedback.size());
                break;
            default:
                from.send("UNKNOWN");
        }
    }

    private class Connection extends Thread {
        private final Socket socket;
        private final PrintWriter out;
        long accountId;

        Connection(Socket socket) throws IOException {
            super("hub-connection");
            setDaemon(true);
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true);
        }

        void send(String line) {
            synchronized (out) {
                out.println(line);
            }
        }

        void closeQuietly() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            synchronized (Hub.this) {
                connections.add(this);
            }
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null && handle(this, line.split(" "))) {
                }
            } catch (IOException ignored) {
                // the engine went away
            } finally {
                synchronized (Hub.this) {
                    connections.remove(this);
                    Account account = accounts.get(accountId);
                    if (account != null && account.online == this) {
                        account.online = null;
                    }
                }
                closeQuietly();
            }
        }
    }

    /**
     * Runs the hub on 127.0.0.1: the port is the first argument (default 11024); the account limit
     * and the minimum engine version come from the hub.accountLimit and hub.minEngineVersion
     * properties.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Hub hub = new Hub(port, Integer.getInteger(ACCOUNT_LIMIT_SETTING, 1000),
                Integer.getInteger(MIN_ENGINE_VERSION_SETTING, 1));
        System.out.println("Hub listening on 127.0.0.1:" + hub.getPort());
        Thread.currentThread().join();
    }
}
