/*
 * Stand-in for the Lanveria push server, which this project cannot reach. A small TCP server on
 * 127.0.0.1:19999 speaking the client's protocol: frames of a 4-byte big-endian length (counting
 * itself) followed by an AES-128/ECB/PKCS5Padding encrypted LanveriaPushProto.PushMessage, the key
 * being the UTF-8 bytes of the key string padded with zeros to 16 bytes (the empty key before
 * login). It answers a login with a fresh client id and a fresh 16-character true key, answers
 * heartbeats, sends the push messages it is given (push(), or one JSON line per message typed on
 * stdin when started by hand) and records the acks and read reports it receives.
 */
package com.lanveria.stubs.pushserver;

import com.google.protobuf.ByteString;
import com.lanveria.android.push.bean.LanveriaPushProto.CipherContent;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientPushAck;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientUpdateRead;
import com.lanveria.android.push.bean.LanveriaPushProto.HeartbeatMsg;
import com.lanveria.android.push.bean.LanveriaPushProto.LoginResponse;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.bean.LanveriaPushProto.SvrPushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PushServerStub implements Closeable {
    public static final int PORT = 19999;

    /** Client ids handed out, one per login. */
    public final List<String> clientIds = new CopyOnWriteArrayList<>();
    /** Push acks received. */
    public final List<ClientPushAck> acks = new CopyOnWriteArrayList<>();
    /** Message ids of the read reports received. */
    public final List<Long> reads = new CopyOnWriteArrayList<>();
    /** Heartbeats received (each one is answered). */
    public final AtomicInteger heartbeats = new AtomicInteger();

    private final ServerSocket server;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public PushServerStub() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "PushServerStub");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Connection connection = new Connection(server.accept());
                connections.add(connection);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.readLoop();
                    }
                }, "PushServerStub-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends a push message to every logged-in client. */
    public void push(long msgid, String msg) throws IOException {
        ByteString body = SvrPushMessage.newBuilder().setMsgid(msgid)
                .setMsg(ByteString.copyFromUtf8(msg)).build().toByteString();
        for (Connection connection : connections) {
            if (!connection.trueKey.isEmpty()) {
                connection.send(ClientMsgType.CMT_PUSH_MSG, body, connection.trueKey);
            }
        }
        log("push msgid=" + msgid + " to " + connections.size() + " connection(s): " + msg);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    private String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }

    static byte[] crypt(int mode, byte[] data, String key) throws GeneralSecurityException {
        byte[] keyBytes = new byte[16];
        byte[] src = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, 16));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher.doFinal(data);
    }

    private static void log(String text) {
        System.out.println("[PushServerStub] " + text);
    }

    private class Connection {
        final Socket socket;
        final DataOutputStream out;
        volatile String trueKey = "";
        String clientId = "";

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt() - 4];
                    in.readFully(frame);
                    handle(PushMessage.parseFrom(crypt(Cipher.DECRYPT_MODE, frame, trueKey)));
                }
            } catch (IOException | GeneralSecurityException e) {
                log("connection closed: " + e);
            } finally {
                connections.remove(this);
            }
        }

        void handle(PushMessage message) throws IOException, GeneralSecurityException {
            ByteString body = message.getMessageBody();
            switch (message.getMessageHead().getType()) {
                case CMT_LOGIN_REQ:
                    clientId = randomKey();
                    String loginKey = randomKey();
                    String newTrueKey = randomKey();
                    byte[] cipher = crypt(Cipher.ENCRYPT_MODE, CipherContent.newBuilder()
                            .setTrueKey(newTrueKey).setClientId(clientId).build().toByteArray(), loginKey);
                    send(ClientMsgType.CMT_LOGIN_RESP, LoginResponse.newBuilder()
                            .setResult(ResultCode.RESULT_SUCCESS).setKey(loginKey)
                            .setCipher(ByteString.copyFrom(cipher)).build().toByteString(), "");
                    trueKey = newTrueKey;
                    clientIds.add(clientId);
                    log("login: client id " + clientId + ", true key " + trueKey);
                    break;
                case CMT_HEATBEAT:
                    heartbeats.incrementAndGet();
                    send(ClientMsgType.CMT_HEATBEAT, HeartbeatMsg.newBuilder()
                            .setTime((int) (System.currentTimeMillis() / 1000)).build().toByteString(), trueKey);
                    log("heartbeat from " + message.getMessageHead().getClientId());
                    break;
                case CMT_PUSH_ACK:
                    ClientPushAck ack = ClientPushAck.parseFrom(body);
                    acks.add(ack);
                    log("ack msgid=" + ack.getMsgid() + " " + ack.getResult());
                    break;
                case CMT_UPDATE_READ:
                    long msgid = ClientUpdateRead.parseFrom(body).getMsgid();
                    reads.add(msgid);
                    log("read msgid=" + msgid);
                    break;
                default:
                    log("unexpected " + message.getMessageHead().getType());
            }
        }

        synchronized void send(ClientMsgType type, ByteString body, String key)
                throws IOException {
            PushMessage message = PushMessage.newBuilder()
                    .setMessageHead(ClientMsgHead.newBuilder().setType(type).setClientId(clientId))
                    .setMessageBody(body).build();
            byte[] data;
            try {
                data = crypt(Cipher.ENCRYPT_MODE, message.toByteArray(), key);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            out.writeInt(data.length + 4);
            out.write(data);
            out.flush();
        }
    }

    /**
     * By hand: each line typed is pushed as one message (JSON as the client reads it, e.g.
     * {"appid":"1001","type":1,"title":"Hi","content":"Hello","time":"now"}), message ids 1, 2, ...
     */
    public static void main(String[] args) throws IOException {
        PushServerStub stub = new PushServerStub();
        log("listening on 127.0.0.1:" + PORT + "; type one message JSON per line");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        long msgid = 1;
        for (String line; (line = stdin.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                stub.push(msgid++, line.trim());
            }
        }
        stub.close();
    }
}
