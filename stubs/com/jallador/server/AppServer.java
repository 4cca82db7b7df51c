// Stand-in for the app server (the SMUX multiplexer and its "script" service), which is outside code that can't be had.
// A small SMUX server on localhost that speaks the protocol as the client (network/SocketConnectionManager,
// network/NetworkTransport) writes and reads it:
//  - client -> server frames: [int32 len = payload + 4][int32 channel][payload];
//    server -> client frames: [int32 len = payload][int32 channel][payload];
//  - channel 0 carries control messages (0x00 open, 0x01 close, 0x02 unavailable, 0x03 hello / address, 0x04 ping);
//  - inside "script" each message is [int32 len][Messages.Response].
// It opens "script"; answers module requests with a Token of bytecode compiled by LuaJ from <modules>/<name>.lua,
// image requests with a Session of the bytes of <images>/<ref>, font requests with a Config of the same name and
// ratio; a script message's table comes back to the client as a push. With a live-timing data file it also serves
// "ltf-snapshot" (4-byte session id in, the snapshot envelopes as one MessageTypes.Settings2, then close) and
// "ltf-broadcast" (one MessageTypes.Envelope per frame). The data file is a Lua chunk of literals,
// `return { snapshot = { envelope, ... }, broadcast = { envelope, ... } }`, where an envelope's keys name the
// MessageTypes setters (`measure = { count = 2, ratio = 21.5 }`) and a list goes to the add method
// (`bundle = { items = { { name = "A" }, { name = "B" } } }`).
// "auth" and every other service are refused with 0x02: no /m2active.key exists and none may be made.
//
// Usage: java com.jallador.server.AppServer <port> <modules folder> <images folder> [live-timing data file]
package com.jallador.server;

import com.jallador.messages.MessageTypes;
import com.jallador.m2active.client.messages.Messages.Config;
import com.jallador.m2active.client.messages.Messages.Response;
import com.jallador.m2active.client.messages.Messages.Session;
import com.jallador.m2active.client.messages.Messages.Token;
import com.jallador.proto.ByteArray;
import com.jallador.proto.MessageReader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

public class AppServer {

    private final int port;
    private final File modules;
    private final File images;
    private final List<MessageTypes.Envelope> snapshot = new ArrayList<MessageTypes.Envelope>();
    private final List<MessageTypes.Envelope> broadcast = new ArrayList<MessageTypes.Envelope>();
    private boolean liveTiming;
    private ServerSocket serverSocket;
    private final List<Client> clients = new ArrayList<Client>();
    /** The last usage log ("mis") received. */
    public volatile Response usage;

    public AppServer(int port, File modules, File images) {
        this.port = port;
        this.modules = modules;
        this.images = images;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AppServer <port> <modules folder> <images folder> [live-timing data file]");
            System.exit(2);
        }
        AppServer server = new AppServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        if (args.length > 3) {
            server.loadLiveTiming(new File(args[3]));
        }
        server.start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on localhost:port; each client gets its own thread. */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Client client = new Client(listening.accept());
                        synchronized (AppServer.this) {
                            if (listening.isClosed()) { // accepted while stop() ran: refuse it
                                client.close();
                                return;
                            }
                            clients.add(client);
                        }
                        new Thread(client, "smux-client").start();
                    }
                } catch (IOException closed) {
                    // stop() closed the listening socket
                }
            }
        }, "smux-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on port " + serverSocket.getLocalPort());
    }

    /** The port listened on (the one chosen by the system when 0 was given). */
    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and drops every client connection. */
    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Client client : clients) {
            client.close();
        }
        clients.clear();
        log("stopped");
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    /** Lua 5.1 bytecode of <modules>/<name>.lua, compiled with LuaJ; null when there is no such file. */
    byte[] compileModule(String name) throws IOException {
        File source = new File(modules, name + ".lua");
        if (!source.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(source);
        try {
            Prototype p = LuaC.compile(in, "@" + name + ".lua");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DumpState.dump(p, out, false);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Reads the live-timing data file and serves "ltf-snapshot" and "ltf-broadcast" from then on. */
    public void loadLiveTiming(File file) throws Exception {
        LuaC.install();
        InputStream in = new FileInputStream(file);
        LuaValue data;
        try {
            data = LoadState.load(in, "@" + file.getName(), new LuaTable()).call();
        } finally {
            in.close();
        }
        for (int i = 1; i <= data.get("snapshot").length(); i++) {
            snapshot.add((MessageTypes.Envelope) build(MessageTypes.Envelope.class, data.get("snapshot").get(i)));
        }
        for (int i = 1; i <= data.get("broadcast").length(); i++) {
            broadcast.add((MessageTypes.Envelope) build(MessageTypes.Envelope.class, data.get("broadcast").get(i)));
        }
        liveTiming = true;
        log("live timing: " + snapshot.size() + " snapshot and " + broadcast.size() + " broadcast envelopes");
    }

    /** A message of the given type filled through its set<Key> / add<Key> methods from a Lua table. */
    static Object build(Class<?> type, LuaValue table) throws Exception {
        Object message = type.newInstance();
        for (Varargs n = table.next(LuaValue.NIL); !n.arg1().isnil(); n = table.next(n.arg1())) {
            String key = n.arg1().tojstring();
            String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            LuaValue value = n.arg(2);
            boolean found = false;
            for (Method m : type.getMethods()) {
                if (m.getParameterTypes().length == 1 && m.getName().equals("set" + name)) {
                    m.invoke(message, value(m.getParameterTypes()[0], value));
                    found = true;
                } else if (m.getParameterTypes().length == 1 && m.getName().equals("add" + name)) {
                    for (int i = 1; i <= value.length(); i++) {
                        m.invoke(message, value(m.getParameterTypes()[0], value.get(i)));
                    }
                    found = true;
                }
            }
            if (!found) {
                throw new IllegalArgumentException(type.getSimpleName() + " has no field " + key);
            }
        }
        return message;
    }

    private static Object value(Class<?> type, LuaValue v) throws Exception {
        if (type == int.class) return v.toint();
        if (type == long.class) return v.tolong();
        if (type == double.class) return v.todouble();
        if (type == boolean.class) return v.toboolean();
        if (type == String.class) return v.tojstring();
        return build(type, v);
    }

    private class Client implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        private int nextId = 1;
        private final Map<Integer, String> services = new ConcurrentHashMap<Integer, String>();
        private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<Integer, ByteArrayOutputStream>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    int channel = in.readInt();
                    byte[] payload = new byte[length - 4];
                    in.readFully(payload);
                    if (channel == 0) {
                        control(new DataInputStream(new java.io.ByteArrayInputStream(payload)));
                    } else if ("ltf-snapshot".equals(services.get(channel))) {
                        snapshot(channel, payload);
                    } else if (services.containsKey(channel)) {
                        data(channel, payload);
                    }
                    // frames for unknown channels (e.g. -1 before the open ack) are dropped
                }
            } catch (IOException gone) {
                log("client gone");
            } finally {
                close();
            }
        }

        private void control(DataInputStream msg) throws IOException {
            int code = msg.read();
            if (code == 0x00) {
                byte[] project = new byte[msg.readUnsignedShort()];
                msg.readFully(project);
                byte[] service = new byte[msg.readUnsignedShort()];
                msg.readFully(service);
                String name = new String(service, "UTF-8");
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(reply);
                boolean feed = liveTiming && ("ltf-snapshot".equals(name) || "ltf-broadcast".equals(name));
                if ("script".equals(name) || feed) {
                    int id = nextId++;
                    services.put(id, name);
                    r.write(0x00);
                    r.writeInt(id);
                    r.writeUTF(name);
                    log("opened \"" + name + "\" for project \"" + new String(project, "UTF-8") + "\" as " + id);
                } else {
                    r.write(0x02);
                    r.writeUTF(new String(project, "UTF-8"));
                    r.writeUTF(name);
                    log("refused \"" + name + "\"");
                }
                send(0, reply.toByteArray());
                if ("ltf-broadcast".equals(name) && feed) {
                    broadcast(nextId - 1);
                }
            } else if (code == 0x01) {
                int id = msg.readInt();
                services.remove(id);
                pending.remove(id);
                log("closed " + id);
            } else if (code == 0x03) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(0x03);
                reply.write(socket.getInetAddress().getAddress());
                send(0, reply.toByteArray());
            }
        }

        /** Answers the 4-byte session id with the snapshot, then closes the channel. */
        private void snapshot(int channel, byte[] sessionId) throws IOException {
            MessageTypes.Settings2 all = new MessageTypes.Settings2();
            for (MessageTypes.Envelope envelope : snapshot) {
                all.addEntries(envelope);
            }
            log("snapshot for session " + new DataInputStream(new java.io.ByteArrayInputStream(sessionId)).readInt());
            byte[] bytes = all.toByteArray();
            if (bytes.length > 0) {
                send(channel, bytes);
            }
            services.remove(channel);
            ByteArrayOutputStream close = new ByteArrayOutputStream();
            new DataOutputStream(close).write(0x01);
            new DataOutputStream(close).writeInt(channel);
            send(0, close.toByteArray());
        }

        /** Sends the broadcast envelopes, one per frame, 200 ms apart, while the channel stays open. */
        private void broadcast(final int channel) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        for (MessageTypes.Envelope envelope : broadcast) {
                            Thread.sleep(200);
                            if (!services.containsKey(channel)) {
                                return;
                            }
                            send(channel, envelope.toByteArray());
                        }
                    } catch (Exception stopped) {
                        // the client went away
                    }
                }
            }, "ltf-broadcast").start();
        }

        /** Collects [int32 len][Response] messages, which may be split or joined across frames. */
        private void data(int channel, byte[] payload) throws IOException {
            ByteArrayOutputStream buffer = pending.get(channel);
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
                pending.put(channel, buffer);
            }
            buffer.write(payload);
            byte[] bytes = buffer.toByteArray();
            int offset = 0;
            while (bytes.length - offset >= 4) {
                int length = ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                        | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
                if (bytes.length - offset - 4 < length) {
                    break;
                }
                byte[] message = new byte[length];
                System.arraycopy(bytes, offset + 4, message, 0, length);
                offset += 4 + length;
                handle(channel, Response.parseFrom(MessageReader.newInstance(message)));
            }
            buffer.reset();
            buffer.write(bytes, offset, bytes.length - offset);
        }

        private void handle(int channel, Response request) throws IOException {
            Response reply = null;
            if (request.hasCaption()) {
                String name = request.caption().text();
                byte[] code = compileModule(name);
                log("module \"" + name + "\"" + (code == null ? " not found" : ": " + code.length + " bytes"));
                if (code != null) {
                    Token token = new Token();
                    token.setName(name);
                    token.setCode(ByteArray.copyFrom(code));
                    token.setActive(false);
                    reply = new Response();
                    reply.setToken(token);
                }
            } else if (request.hasLabel()) {
                String ref = request.label().text();
                File file = new File(images, ref);
                log("image \"" + ref + "\"" + (file.isFile() ? "" : " not found"));
                if (file.isFile()) {
                    Session session = new Session();
                    session.setRef(ref);
                    session.setLabel(ByteArray.copyFrom(Files.readAllBytes(file.toPath())));
                    reply = new Response();
                    reply.setSession(session);
                }
            } else if (request.hasHint()) {
                log("font \"" + request.hint().text() + "\" " + request.hint().weight());
                Config config = new Config();
                config.setName(request.hint().text());
                config.setRatio(request.hint().weight());
                reply = new Response();
                reply.setRequestKey(request.requestKey());
                reply.setConfig(config);
            } else if (request.hasOptions() && "mis".equals(request.requestKey())) {
                usage = request;
                log("usage log with " + request.options().getEntryCount() + " fields");
            } else if (request.hasOptions()) {
                log("message to \"" + request.requestKey() + "\" with " + request.options().getEntryCount()
                        + " entries, pushed back");
                reply = new Response();
                reply.setOptions(request.options());
            }
            if (reply != null) {
                byte[] body = reply.toByteArray();
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                new DataOutputStream(message).writeInt(body.length);
                message.write(body);
                send(channel, message.toByteArray());
            }
        }

        private synchronized void send(int channel, byte[] payload) throws IOException {
            out.writeInt(payload.length);
            out.writeInt(channel);
            out.write(payload);
            out.flush();
        }
    }
}
