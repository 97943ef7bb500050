/*
 * Stand-in for: an NTRIP caster (NTRIP 1.0, as Utility/NtripServer.java and Utility/MountPointsTask.java speak it).
 * Plain Java, no Android. Binds 127.0.0.1 only.
 *   java stubs/standin/NtripCaster.java <port|0> [user:password] [periodMillis]   (prints the port, serves until killed)
 *   in tests: NtripCaster c = new NtripCaster(0, "user:pass", 200).start(); ... c.getPort() ... c.close();
 * GET / (or an unknown mount): "SOURCETABLE 200 OK" head, STR lines for OPEN (no auth) and AUTH (Basic
 * user:password), ENDSOURCETABLE, then close. GET /AUTH without the right Basic authorization:
 * "HTTP/1.0 401 Unauthorized" (one write), then close. Otherwise "ICY 200 OK\r\n\r\n" and every period an RTCM 3
 * 1005 (station ARP from the station position) and 1074 (GPS MSM4, ranges from the satellites' elevations), framed
 * 0xD3 + 10-bit length + CRC-24Q. Lines the client sends meanwhile are read; GGA sentences are logged and kept.
 * setPaused(true) holds the frames on open streams, as a caster whose base station drops out, until setPaused(false).
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a loopback NTRIP 1.0 caster for tests. start() accepts each connection on a daemon thread
 * and passes it to serve(). serve() reads the request head and answers with a source table, a 401
 * or an ICY stream. While streaming, serve() writes frame(msg1005()) and frame(msg1074()) once
 * each period unless paused, and a second daemon thread reads the client's lines into the GGA
 * counters. close() shuts the server socket and every tracked client, which ends both loops; the
 * volatile and atomic fields let test threads read what happened.
 */
public class NtripCaster implements Closeable {
    public static final String OPEN_MOUNT = "OPEN", AUTH_MOUNT = "AUTH";
    private static final int STATION_ID = 2101;
    private static final double LAT = 45.5, LON = -73.6, HEIGHT = 50.0;  // station, WGS84 ellipsoidal height
    private static final int[][] SKY = {{2, 63, 44}, {5, 41, 42}, {12, 27, 38}, {15, 18, 35}, {18, 55, 45}, {24, 9, 31}, {25, 33, 40}}; // GPS prn, elev, C/N0

    private final ServerSocket server;
    private final String userPass;
    private final long periodMillis;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger ggaCount = new AtomicInteger(), framesSent = new AtomicInteger(), streams = new AtomicInteger();
    private volatile String lastGga, lastRequest;
    private volatile boolean paused;

    public NtripCaster(int port, String userPass, long periodMillis) throws IOException {
        this.userPass = userPass;
        this.periodMillis = periodMillis;
        // Bound to the loopback address with a backlog of 50, so only processes on the same
        // machine can connect, unlike a public caster that clients reach over the network.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public NtripCaster(int port, String userPass) throws IOException { this(port, userPass, 1000); }

    public NtripCaster(int port) throws IOException { this(port, "user:pass", 1000); }

    public int getPort() { return server.getLocalPort(); }

    public NtripCaster start() {
        daemon("NtripCaster-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    daemon("NtripCaster-client", () -> serve(s));
                } catch (IOException e) {
                    if (!server.isClosed()) log("accept failed: " + e);
                }
            }
        });
        return this;
    }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : clients) closeQuietly(s);
    }

    /** Last GGA sentence a client sent (trimmed), or null. */
    public String lastGga() { return lastGga; }
    public int ggaCount() { return ggaCount.get(); }
    /** Request line and headers of the last request, as received. */
    public String lastRequest() { return lastRequest; }
    /** RTCM frames written so far (all clients). */
    public int framesSent() { return framesSent.get(); }
    /** Streams opened with ICY 200 OK so far. */
    public int streamCount() { return streams.get(); }

    public void setPaused(boolean paused) { this.paused = paused; }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            socket.setSoTimeout(15000);
            String head = readHead(in);
            if (head == null) return;
            lastRequest = head;
            String[] lines = head.split("\r?\n");
            log("request from " + socket.getRemoteSocketAddress() + ": " + lines[0]);
            String[] rl = lines[0].split(" ");
            if (rl.length < 2 || !rl[0].equals("GET")) { write(out, "HTTP/1.0 400 Bad Request\r\n\r\n"); return; }
            String mount = rl[1].startsWith("/") ? rl[1].substring(1) : rl[1];
            if (!mount.equals(OPEN_MOUNT) && !mount.equals(AUTH_MOUNT)) { write(out, sourceTable()); return; }
            if (mount.equals(AUTH_MOUNT) && !authorized(lines)) {
                log("401 for " + mount);
                write(out, "HTTP/1.0 401 Unauthorized\r\nServer: NTRIP NtripCaster-StandIn/1.0\r\nWWW-Authenticate: Basic realm=\"/"
                        + mount + "\"\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n<html><head><title>401 Unauthorized</title></head><body>401 Unauthorized</body></html>\r\n");
                return;
            }
            write(out, "ICY 200 OK\r\n\r\n");
            streams.incrementAndGet();
            socket.setSoTimeout(0);
            daemon("NtripCaster-reader", () -> readClient(in, socket));
            while (!socket.isClosed()) {
                long now = System.currentTimeMillis();
                if (!paused) {
                    out.write(frame(msg1005()));
                    out.write(frame(msg1074(now)));
                    out.flush();
                    framesSent.addAndGet(2);
                }
                Thread.sleep(periodMillis);
            }
            log("stream to " + socket.getRemoteSocketAddress() + " ended");
        } catch (IOException | InterruptedException e) {
            log("client gone: " + e.getMessage());
        } finally {
            clients.remove(s);
        }
    }

    private void readClient(InputStream in, Socket socket) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.matches("\\$..GGA,.*")) {
                    lastGga = line;
                    ggaCount.incrementAndGet();
                    log("GGA (checksum " + (nmeaChecksumOk(line) ? "ok" : "BAD") + "): " + line);
                } else {
                    log("client sent: " + line);
                }
            }
        } catch (IOException ignored) {
        }
        closeQuietly(socket);
    }

    private boolean authorized(String[] lines) {
        for (String l : lines) {
            int colon = l.indexOf(':');
            if (colon < 0 || !l.substring(0, colon).trim().equalsIgnoreCase("Authorization")) continue;
            String v = l.substring(colon + 1).trim();
            if (!v.regionMatches(true, 0, "Basic ", 0, 6)) return false;
            try {
                return new String(Base64.getMimeDecoder().decode(v.substring(6).trim()), StandardCharsets.UTF_8).equals(userPass);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    private String sourceTable() {
        String str = "STR;%s;Montreal;RTCM 3.2;1005(1),1074(1);2;GPS;StandIn;CAN;%.2f;%.2f;%d;0;NtripCaster StandIn;none;%s;N;2400;\r\n";
        String body = String.format(java.util.Locale.US, str, OPEN_MOUNT, LAT, LON, 0, "N")
                + String.format(java.util.Locale.US, str, AUTH_MOUNT, LAT, LON, 1, "B") + "ENDSOURCETABLE\r\n";
        return "SOURCETABLE 200 OK\r\nServer: NTRIP NtripCaster-StandIn/1.0\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body;
    }

    // ---------------------------------------------------------------- RTCM 3

    /** 1005: stationary RTK reference station ARP, ECEF from the station's WGS84 position. */
    static byte[] msg1005() {
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double phi = Math.toRadians(LAT), lam = Math.toRadians(LON);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double x = (n + HEIGHT) * Math.cos(phi) * Math.cos(lam), y = (n + HEIGHT) * Math.cos(phi) * Math.sin(lam), z = (n * (1 - e2) + HEIGHT) * Math.sin(phi);
        Bits b = new Bits();
        b.put(1005, 12).put(STATION_ID, 12).put(0, 6).put(1, 1).put(0, 1).put(0, 1).put(0, 1)
                .put(Math.round(x * 10000), 38).put(0, 1).put(0, 1).put(Math.round(y * 10000), 38).put(0, 2).put(Math.round(z * 10000), 38);
        return b.bytes();
    }

    /** 1074: GPS MSM4, L1 C/A, pseudo/phase ranges from each satellite's elevation (orbit radius 26560 km). */
    static byte[] msg1074(long unixMillis) {
        long tow = (unixMillis - 315964800000L + 18000L) % 604800000L;
        int[][] sats = SKY.clone();
        Arrays.sort(sats, (p, q) -> p[0] - q[0]);
        long satMask = 0;
        for (int[] s : sats) satMask |= 1L << (64 - s[0]);
        Bits b = new Bits();
        b.put(1074, 12).put(STATION_ID, 12).put(tow, 30).put(0, 1).put(0, 3).put(0, 7).put(0, 2).put(0, 2).put(0, 1).put(0, 3)
                .put(satMask, 64).put(1L << 30, 32).put((1L << sats.length) - 1, sats.length);
        double[] ms = new double[sats.length];
        long[] rough = new long[sats.length];
        for (int i = 0; i < sats.length; i++) {
            double el = Math.toRadians(sats[i][1]), r = 6371e3, rs = 26560e3;
            double range = Math.sqrt(rs * rs - Math.pow(r * Math.cos(el), 2)) - r * Math.sin(el) + 100 * Math.sin(tow / 3.6e6 * 2 * Math.PI + sats[i][0]);
            ms[i] = range / 299792.458;
            rough[i] = Math.round(ms[i] * 1024);
        }
        for (long rr : rough) b.put(rr >> 10, 8);
        for (long rr : rough) b.put(rr & 0x3FF, 10);
        // The phase range comes from the same elevation-based range as the pseudorange, only at
        // finer scale. The lock-time indicator is fixed at 10 and the half-cycle bit at 0. A real
        // receiver's carrier phase drifts from its code range and its lock time grows.
        for (int i = 0; i < sats.length; i++) b.put(Math.round((ms[i] - rough[i] / 1024.0) * (1 << 24)), 15);
        for (int i = 0; i < sats.length; i++) b.put(Math.round((ms[i] - rough[i] / 1024.0) * (1 << 29)), 22);
        for (int[] s : sats) b.put(10, 4);
        for (int[] s : sats) b.put(0, 1);
        for (int[] s : sats) b.put(s[2], 6);
        return b.bytes();
    }

    /** 0xD3, 6 zero bits + 10-bit length, payload, CRC-24Q over all of it. */
    public static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xD3; f[1] = (byte) ((payload.length >> 8) & 0x03); f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int crc = crc24q(f, payload.length + 3);
        f[f.length - 3] = (byte) (crc >> 16); f[f.length - 2] = (byte) (crc >> 8); f[f.length - 1] = (byte) crc;
        return f;
    }

    public static int crc24q(byte[] b, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= (b[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) { crc <<= 1; if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB; }
        }
        return crc & 0xFFFFFF;
    }

    private static final class Bits {
        private final byte[] buf = new byte[1024];
        private int pos;

        Bits put(long v, int n) {
            for (int i = n - 1; i >= 0; i--, pos++) if (((v >>> i) & 1) != 0) buf[pos >> 3] |= (byte) (0x80 >> (pos & 7));
            return this;
        }

        byte[] bytes() { return Arrays.copyOf(buf, (pos + 7) / 8); }
    }

    // ---------------------------------------------------------------- helpers

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; b.size() < 8192 && (c = in.read()) >= 0; ) {
            b.write(c);
            String s = b.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n") || s.endsWith("\n\n")) return s.trim();
        }
        return b.size() > 0 ? b.toString(StandardCharsets.ISO_8859_1).trim() : null;
    }

    private static boolean nmeaChecksumOk(String s) {
        int star = s.lastIndexOf('*');
        if (star < 1 || star + 3 != s.length()) return false;
        int c = 0;
        for (int i = 1; i < star; i++) c ^= s.charAt(i);
        return String.format("%02X", c).equalsIgnoreCase(s.substring(star + 1));
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) { System.out.println("[NtripCaster] " + s); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2101;
        String up = args.length > 1 ? args[1] : "user:pass";
        NtripCaster c = new NtripCaster(port, up, args.length > 2 ? Long.parseLong(args[2]) : 1000).start();
        System.out.println("NtripCaster listening on 127.0.0.1:" + c.getPort() + " mounts " + OPEN_MOUNT + " (open), " + AUTH_MOUNT + " (Basic " + up + ")");
        Thread.currentThread().join();
    }
}
