package cl.mivavel.stubs;

import cl.mivavel.lib.message.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the MivaVel switch server, which is not part of this project. It speaks the switch
 * side of the protocol the library's clients and servers use: it accepts client and server Connects
 * (checking user credentials given at start), forwards each Request to the server its ServerName
 * names and routes the Reply back by ReplyPath, echoes RunStart, keeps multicast subscriptions and
 * relays each Multicast to the other subscribers, and answers MIVAVEL.COMMAND (channels, stop NAME)
 * from its live state. One reader thread per connection; writes go through one lock per connection.
 * Besides plain TCP it can listen for TLS (1.2 and 1.3) with a key store given at its start.
 */
public final class SwitchStandIn implements AutoCloseable {

    private static final String SWITCH_NAME = "STANDIN";
    private static final String SWITCH_VERSION = "1.0";

    private final Map<String, String> users = new HashMap<>();
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private final Set<Peer> peers = ConcurrentHashMap.newKeySet();
    private final Map<String, Peer> servers = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    public SwitchStandIn(Map<String, String> users) {
        users.forEach((user, password) -> this.users.put(user.toUpperCase(), password));
    }

    public int start(String host, int port) throws IOException {
        return listen(new ServerSocket(port, 50, InetAddress.getByName(host)));
    }

    /** A TLS listener whose certificate and key come from the key store (JKS or PKCS12); returns the bound port. */
    public int startTls(String host, int port, String keyStorePath, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(keyStorePath), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return listen(context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host)));
    }

    /** Accepts connections of the listener on its own thread; returns the bound port. */
    private int listen(ServerSocket listener) {
        listeners.add(listener);
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Peer peer = new Peer(listener.accept());
                    peers.add(peer);
                    Thread reader = new Thread(peer::run, "switch-peer");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed listener ends the loop; a failed accept is skipped
                }
            }
        }, "switch-accept-" + listener.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    @Override
    public void close() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Peer peer : peers) {
            if (peer.serverName != null) {
                peer.send(message(Message.Type.Stop, null, 0, "Switch is closing"));
            }
            peer.close();
        }
    }

    private void handle(Peer peer, Message m) {
        Message.Type type = m.getType();
        if (peer.channelName == null && type != Message.Type.Connect) {
            return; // nothing is taken from a connection before its Connect is accepted
        }
        switch (type) {
            case Connect -> connect(peer, m);
            case Initialize -> peer.services = Objects.toString(m.getText("serviceNames"), "").replace('\t', ' ');
            case Request -> request(peer, m);
            case Reply -> {
                String path = m.getLabel(Message.Label.ReplyPath);
                Peer sender = (path != null) ? peer.pending.remove(path) : null;
                if (sender != null) {
                    sender.send(m);
                }
            }
            case Multicast -> {
                String name = m.getLabel(Message.Label.ServiceName);
                for (Peer other : peers) {
                    if (other != peer && (other.multicasts.contains(name) || other.multicasts.contains("*"))) {
                        other.send(m);
                    }
                }
            }
            case RunStart -> peer.send(m);
            default -> { } // RunClose, PollAck need no answer
        }
    }

    private void connect(Peer peer, Message m) {
        String serverName = m.getText("serverName");
        String user = m.getText("userName");
        String password = (user != null) ? users.get(user.toUpperCase()) : null;
        String expected = (password == null) ? null : (serverName != null) ? password : digest(user, password);
        String path = m.getLabel(Message.Label.ReplyPath);
        if (user != null && (expected == null || !expected.equals(m.getText("userPass")))) {
            if (serverName != null) {
                peer.send(message(Message.Type.Stop, null, 0, "Invalid user or password"));
            } else {
                peer.send(message(Message.Type.Reply, path, -1, "Invalid user or password"));
            }
            return;
        }
        Message reply = message((serverName != null) ? Message.Type.Initialize : Message.Type.Reply, path, 0, null);
        reply.putText("channelName", "CH" + sequence.incrementAndGet());
        reply.putText("mivaVelName", SWITCH_NAME);
        reply.putText("mivaVelVersion", SWITCH_VERSION);
        peer.name = (serverName != null) ? serverName : m.getText("clientName");
        if (serverName != null) {
            peer.serverName = serverName.toUpperCase();
            servers.put(peer.serverName, peer);
        }
        peer.channelName = reply.getText("channelName");
        peer.send(reply);
    }

    private void request(Peer peer, Message m) {
        String serverName = m.getLabel(Message.Label.ServerName);
        String service = m.getLabel(Message.Label.ServiceName);
        String path = m.getLabel(Message.Label.ReplyPath);
        Message reply;
        if ("MIVAVEL".equals(serverName)) {
            reply = mivavel(peer, service, m.getText());
        } else {
            Peer server = (serverName != null) ? servers.get(serverName) : null;
            if (server != null && service != null && !service.isEmpty()) {
                if (path != null) {
                    server.pending.put(path, peer);
                }
                server.send(m);
                return;
            }
            reply = (server == null) ? reply(-1, "Unknown server: " + serverName) : reply(-1, "Missing service name");
        }
        if (path != null) {
            reply.putLabel(Message.Label.ReplyPath, path);
            peer.send(reply);
        }
    }

    /** The switch's own services, requested as MIVAVEL.service. */
    private Message mivavel(Peer peer, String service, String text) {
        switch (String.valueOf(service)) {
            case "MCAST_ENABLE":
                peer.multicasts.add(text);
                return reply(0, null);
            case "MCAST_DISABLE":
                if ("*".equals(text)) {
                    peer.multicasts.clear();
                } else {
                    peer.multicasts.remove(text);
                }
                return reply(0, null);
            case "COMMAND":
                return command(String.valueOf(text).trim());
            default:
                return reply(-1, "Undefined service MIVAVEL." + service);
        }
    }

    private Message command(String line) {
        String[] words = line.split("\\s+");
        if (words.length == 1 && words[0].equalsIgnoreCase("channels")) {
            List<Peer> list = new ArrayList<>();
            for (Peer peer : peers) {
                if (peer.channelName != null) {
                    list.add(peer);
                }
            }
            list.sort((a, b) -> Integer.compare(a.number(), b.number()));
            StringBuilder text = new StringBuilder();
            for (Peer peer : list) {
                text.append(String.format("%-6s %-6s %-12s %-21s %s%n", peer.channelName,
                        (peer.serverName != null) ? "server" : "client", peer.name,
                        peer.socket.getInetAddress().getHostAddress() + ":" + peer.socket.getPort(), peer.services));
            }
            return reply(0, text.toString());
        }
        if (words.length == 2 && words[0].equalsIgnoreCase("stop")) {
            Peer server = servers.get(words[1].toUpperCase());
            if (server == null) {
                return reply(-1, "Unknown server: " + words[1]);
            }
            server.send(message(Message.Type.Stop, null, 0, "Stopped by command"));
            return reply(0, "Stop sent to " + server.serverName);
        }
        return reply(-1, "Unknown command: " + line);
    }

    private static Message reply(int status, String text) {
        return message(Message.Type.Reply, null, status, text);
    }

    private static Message message(Message.Type type, String replyPath, int status, String text) {
        Message m = new Message(type);
        m.putLabel(Message.Label.ReplyPath, replyPath);
        m.setStatus(status);
        m.setText(text);
        return m;
    }

    /** The digest ClientChannel sends as userPass: Base64(SHA-256(0x0C user 0x09 password 0x0D)). */
    private static String digest(String user, String password) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update((byte) 0x0c);
            sha256.update(user.getBytes(StandardCharsets.UTF_8));
            sha256.update((byte) 0x09);
            sha256.update(password.getBytes(StandardCharsets.UTF_8));
            sha256.update((byte) 0x0d);
            return Base64.getEncoder().encodeToString(sha256.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One connection: reads frames on its own thread and writes them under its lock. */
    private final class Peer {
        final Socket socket;
        final Map<String, Peer> pending = new ConcurrentHashMap<>(); // ReplyPath of a forwarded request -> its sender
        final Set<String> multicasts = ConcurrentHashMap.newKeySet();
        volatile String channelName;
        volatile String name;
        volatile String serverName;
        volatile String services = "";

        Peer(Socket socket) {
            this.socket = socket;
        }

        int number() {
            return Integer.parseInt(channelName.substring(2));
        }

        void run() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                for (Message m; (m = read(in)) != null; ) {
                    handle(this, m);
                }
            } catch (Exception e) {
                // a broken or closed connection ends here
            } finally {
                close();
                peers.remove(this);
                if (serverName != null) {
                    servers.remove(serverName, this);
                }
                for (Peer peer : peers) {
                    peer.pending.values().removeIf(sender -> sender == this);
                }
            }
        }

        /** One frame: varint length (7 bits a byte, low group first), then the message body. */
        Message read(InputStream in) throws Exception {
            int length = 0;
            for (int shift = 0; ; shift += 7) {
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                length |= (b & 0x7f) << shift;
                if (b < 0x80) {
                    break;
                }
            }
            byte[] body = in.readNBytes(length);
            if (body.length < length) {
                return null;
            }
            Message m = new Message();
            m.fromBuffer(ByteBuffer.wrap(body));
            return m;
        }

        synchronized void send(Message m) {
            try {
                ByteBuffer b = m.toBuffer(0);
                OutputStream out = socket.getOutputStream();
                out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
                out.flush();
            } catch (Exception e) {
                close(); // its reader thread then drops it
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // HOST PORT [--tls TLSPORT KEYSTORE PASSWORD] [USER:PASSWORD ...]
        Map<String, String> users = new HashMap<>();
        String[] tls = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--tls")) {
                tls = new String[] { args[++i], args[++i], args[++i] };
                continue;
            }
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        SwitchStandIn standIn = new SwitchStandIn(users);
        int port = standIn.start(args[0], Integer.parseInt(args[1]));
        System.out.println("Switch stand-in listening on " + args[0] + ":" + port);
        if (tls != null) {
            port = standIn.startTls(args[0], Integer.parseInt(tls[0]), tls[1], tls[2].toCharArray());
            System.out.println("Switch stand-in listening for TLS on " + args[0] + ":" + port);
        }
        Thread.currentThread().join();
    }
}
