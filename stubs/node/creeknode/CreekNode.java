// Stand-in for the sync node that the app's PuffService talks to (the real node is a server of its
// own, not served by any registry). It keeps one chain of floors per account, acks each record,
// pushes it to the account's connected devices, seals pending records into the next floor when a
// device asks for floors, and serves /appstore/creek-version.txt over HTTP.
// Start: java stubs/node/creeknode/CreekNode.java [versionCode] [info]
// It listens on 127.0.0.1:8448 (sync) and 127.0.0.1:8080 (HTTP) only.
package creeknode;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

public class CreekNode {
    static final String HOST = "127.0.0.1";
    static final int SYNC_PORT = 8448;
    static final int HTTP_PORT = 8080;
    static final int MAX_FLOORS_BYTES = 1 << 20;
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private final Map<String, Chain> chains = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;
    private final HttpServer http;
    private volatile boolean running = true;

    /** One account's floors, hashes and records not sealed yet, and its connected devices. */
    static class Chain {
        final List<byte[]> floors = new ArrayList<>();
        final List<byte[]> hashes = new ArrayList<>();
        final List<byte[]> pending = new ArrayList<>();
        final List<Session> sessions = new CopyOnWriteArrayList<>();
    }

    public CreekNode(int versionCode, String info) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), SYNC_PORT));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 0);
        byte[] page = (versionCode + "\n" + info).getBytes(StandardCharsets.UTF_8);
        http.createContext("/appstore/creek-version.txt", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "node-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        int version = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        String info = args.length > 1 ? args[1] : "";
        new CreekNode(version, info);
        System.out.println("node on " + HOST + ":" + SYNC_PORT + ", version file on http://" + HOST + ":" + HTTP_PORT
                + "/appstore/creek-version.txt");
    }

    public void stop() {
        running = false;
        http.stop(0);
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Chain chain : chains.values()) {
                for (Session session : chain.sessions) {
                    session.close();
                }
            }
        }
    }

    /** How many floors the account's chain holds. */
    public synchronized int floorCount(byte[] auth) {
        Chain chain = chains.get(hex(auth));
        return chain == null ? 0 : chain.floors.size();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                Session session = new Session(socket);
                Thread thread = new Thread(session, "node-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("accept: " + e);
                }
            }
        }
    }

    /** One connected device. */
    class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private Chain chain;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] head = new byte[8];
                while (running) {
                    in.readFully(head);
                    if ((head[0] & 0xff) != 0xCC || (head[1] & 0xff) != 0xDD || crc8(head, 0, 8) != 0) {
                        break;
                    }
                    byte[] payload = new byte[((head[2] & 0xff) << 8) | (head[3] & 0xff)];
                    in.readFully(payload);
                    if (crc16(payload, 0, payload.length) != (((head[4] & 0xff) << 8) | (head[5] & 0xff))) {
                        send(0x97, "crc error".getBytes(StandardCharsets.UTF_8));
                        continue;
                    }
                    handle(head[6] & 0xff, payload);
                }
            } catch (IOException e) {
                // the device went away
            } finally {
                close();
            }
        }

        void close() {
            if (chain != null) {
                chain.sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void handle(int command, byte[] payload) throws IOException {
            if (command == 0x93) {
                if (chain != null) {
                    chain.sessions.remove(this);
                }
                chain = chainOf(payload);
                chain.sessions.add(this);
                send(0x9a, (HOST + ":" + SYNC_PORT + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (command == 0x47) {
                send(0x47, accountFor(new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (chain == null) {
                send(0x94, new byte[0]);
            } else if (command == 0x95) {
                String error = checkRecord(payload);
                if (error != null) {
                    send(0x97, error.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                synchronized (chain) {
                    chain.pending.add(payload);
                }
                send(0x96, new byte[0]);
                for (Session device : chain.sessions) {
                    device.send(0x00, payload);
                }
            } else if (command == 0x98) {
                List<byte[]> pending;
                synchronized (chain) {
                    pending = new ArrayList<>(chain.pending);
                }
                byte[] slots = new byte[256 * pending.size()];
                for (int i = 0; i < pending.size(); i++) {
                    putSlot(slots, 256 * i, pending.get(i));
                }
                send(0x99, deflate(slots));
            } else if (command == 0x80 && payload.length == 36) {
                answerFloors(Arrays.copyOf(payload, 32), ByteBuffer.wrap(payload, 32, 4).getInt());
            } else {
                send(0x97, ("unknown command " + command).getBytes(StandardCharsets.UTF_8));
            }
        }

        private void answerFloors(byte[] topHash, int topFloor) throws IOException {
            ByteArrayOutputStream floors = new ByteArrayOutputStream();
            synchronized (chain) {
                if (topFloor < 0 || topFloor > chain.floors.size()
                        || (topFloor > 0 && !Arrays.equals(topHash, chain.hashes.get(topFloor - 1)))) {
                    send(0x92, new byte[0]);
                    return;
                }
                if (!chain.pending.isEmpty()) {
                    seal(chain);
                }
                for (int i = topFloor; i < chain.floors.size() && floors.size() < MAX_FLOORS_BYTES; i++) {
                    floors.write(chain.floors.get(i));
                }
            }
            if (floors.size() == 0) {
                send(0x91, new byte[0]);
            } else {
                send(0x90, deflate(floors.toByteArray()));
            }
        }

        /** Header and payload in one write; 0x90 and 0x99 carry length bits 16..23 in byte 1. */
        synchronized void send(int command, byte[] payload) throws IOException {
            byte[] head = new byte[8];
            int crc = crc16(payload, 0, payload.length);
            head[0] = (byte) 0xCC;
            head[1] = (command == 0x90 || command == 0x99) ? (byte) (payload.length >> 16) : (byte) 0xDD;
            head[2] = (byte) (payload.length >> 8);
            head[3] = (byte) payload.length;
            head[4] = (byte) (crc >> 8);
            head[5] = (byte) crc;
            head[6] = (byte) command;
            head[7] = (byte) crc8(head, 0, 7);
            byte[] packet = Arrays.copyOf(head, 8 + payload.length);
            System.arraycopy(payload, 0, packet, 8, payload.length);
            out.write(packet);
            out.flush();
        }
    }

    private synchronized Chain chainOf(byte[] auth) {
        return chains.computeIfAbsent(hex(auth), key -> new Chain());
    }

    /** One account per token, made the first time the token is asked for. */
    private synchronized String accountFor(String token) {
        return accounts.computeIfAbsent(token, key -> {
            byte[] value = new byte[36];
            random.nextBytes(value);
            return base58(value);
        });
    }

    /** A record is long 112, long 0, then items [len][cmd][long id][long time][body], in one slot. */
    static String checkRecord(byte[] record) {
        if (record.length < 18 || record.length > 255) {
            return "record length " + record.length;
        }
        if (ByteBuffer.wrap(record, 0, 8).getLong() != 112L) {
            return "not a user record";
        }
        int idx = 16;
        while (idx < record.length) {
            if (idx + 2 > record.length) {
                return "truncated item";
            }
            int length = record[idx] & 0xff;
            if (length < 16 || idx + 2 + length > record.length) {
                return "bad item length " + length;
            }
            idx += length + 2;
        }
        return null;
    }

    /** Seals every pending record into the next floor: 256-byte head, then one 256-byte slot each. */
    static void seal(Chain chain) {
        int number = chain.floors.size() + 1;
        byte[] floor = new byte[256 + 256 * chain.pending.size()];
        for (int i = 0; i < chain.pending.size(); i++) {
            putSlot(floor, 256 * (i + 1), chain.pending.get(i));
        }
        ByteBuffer head = ByteBuffer.wrap(floor);
        head.putInt(0, number);
        head.putInt(4, floor.length);
        if (number > 1) {
            System.arraycopy(chain.hashes.get(number - 2), 0, floor, 160, 32);
        }
        System.arraycopy(sha256(Arrays.copyOfRange(floor, 256, floor.length)), 0, floor, 192, 32);
        head.putLong(232, System.currentTimeMillis() / 1000);
        chain.floors.add(floor);
        chain.hashes.add(sha256(Arrays.copyOfRange(floor, 160, 256)));
        chain.pending.clear();
    }

    static void putSlot(byte[] target, int start, byte[] record) {
        System.arraycopy(record, 0, target, start, record.length);
        target[start + 255] = (byte) record.length;
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-8, polynomial 0x07, no reflection, no final xor. */
    static int crc8(byte[] data, int start, int length) {
        int crc = 0;
        for (int i = start; i < start + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    /** CRC-16/CCITT-FALSE. */
    static int crc16(byte[] data, int start, int length) {
        int crc = 0xffff;
        for (int i = start; i < start + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    static String base58(byte[] value) {
        StringBuilder text = new StringBuilder();
        BigInteger number = new BigInteger(1, value);
        BigInteger base = BigInteger.valueOf(58);
        while (number.signum() > 0) {
            BigInteger[] division = number.divideAndRemainder(base);
            text.append(BASE58.charAt(division[1].intValue()));
            number = division[0];
        }
        for (int i = 0; i < value.length && value[i] == 0; i++) {
            text.append('1');
        }
        return text.reverse().toString();
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
