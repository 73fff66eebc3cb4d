/*
 * Stand-in support code (not a published library): a small SOCKS5 server (RFC 1928 CONNECT with
 * optional RFC 1929 user/password auth) and client, shared by the org.amnezia.awg and libv2ray
 * stand-ins and the libvkrouting stand-in process.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Socks5 implements Closeable {
    /** Opens the outgoing connection for one CONNECT request. */
    public interface Dialer { Socket dial(String host, int port) throws IOException; }

    public static final Dialer DIRECT = (host, port) -> {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        return socket;
    };

    private final ServerSocket server = new ServerSocket();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final String user;
    private final String pass;
    private final Dialer dialer;

    /** Binds host:port (port 0 picks a free one); user null means no authentication. */
    public Socks5(String host, int port, String user, String pass, Dialer dialer) throws IOException {
        this.user = user;
        this.pass = pass;
        this.dialer = dialer;
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        start(this::accept);
    }

    public int port() { return server.getLocalPort(); }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket socket : open) quiet(socket);
    }

    private static void start(Runnable body) {
        Thread thread = new Thread(body, "socks5");
        thread.setDaemon(true);
        thread.start();
    }

    private static void quiet(Socket socket) {
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                start(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int method = user == null ? 0 : 2;
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            out.write(new byte[] {5, (byte) (offered ? method : 0xFF)});
            if (!offered) return;
            if (method == 2) {
                if (in.readUnsignedByte() != 1) return;
                boolean ok = user.equals(readString(in, in.readUnsignedByte())) & pass.equals(readString(in, in.readUnsignedByte()));
                out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
                if (!ok) return;
            }
            if (in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            switch (in.readUnsignedByte()) {
                case 1: host = readAddress(in, 4); break;
                case 3: host = readString(in, in.readUnsignedByte()); break;
                case 4: host = readAddress(in, 16); break;
                default: reply(out, 8); return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) { reply(out, 7); return; }
            try {
                target = dialer.dial(host, port);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            open.add(target);
            reply(out, 0);
            Socket upstream = target;
            AtomicInteger left = new AtomicInteger(2);
            start(() -> pipe(upstream, client, left));
            pipe(client, upstream, left);
        } catch (IOException ignored) {
        } finally {
            if (target == null) { quiet(client); open.remove(client); }
        }
    }

    /** Copies one direction; end of stream half-closes, and the last direction to end closes both. */
    private void pipe(Socket from, Socket to, AtomicInteger left) {
        byte[] buffer = new byte[16 * 1024];
        boolean clean = false;
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int read; (read = in.read(buffer)) >= 0; ) out.write(buffer, 0, read);
            to.shutdownOutput();
            clean = true;
        } catch (IOException ignored) {
        } finally {
            if (left.decrementAndGet() == 0 || !clean) { quiet(from); quiet(to); open.remove(from); open.remove(to); }
        }
    }

    private static String readString(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String readAddress(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Opens host:port through another SOCKS5 server (user null: no authentication). */
    public static Socket connect(String proxyHost, int proxyPort, String user, String pass, String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), 10_000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write(new byte[] {5, 1, (byte) (user == null ? 0 : 2)});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != (user == null ? 0 : 2)) throw new IOException("SOCKS5 method refused");
            if (user != null) {
                byte[] u = user.getBytes(StandardCharsets.UTF_8), p = pass.getBytes(StandardCharsets.UTF_8);
                out.write(new byte[] {1, (byte) u.length}); out.write(u);
                out.write(p.length); out.write(p);
                if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != 0) throw new IOException("SOCKS5 authentication failed");
            }
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            out.write(new byte[] {5, 1, 0, 3, (byte) name.length}); out.write(name);
            out.write(new byte[] {(byte) (port >> 8), (byte) port});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) throw new IOException("SOCKS5 connect refused");
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
            return socket;
        } catch (IOException e) {
            quiet(socket);
            throw e;
        }
    }
}
