// Stand-in for a Hemisphere-based Geode GNSS receiver on Bluetooth SPP (serial port profile).
// It is a device stand-in for tests and the start command, NOT the real device: it runs under
// Robolectric's Bluetooth shadows, talks over the shared shadow BluetoothSocket, keeps its own
// receiver state (position, sky, configuration, corrections) and builds every NMEA sentence and
// "$>" reply from that state; commands change the state, RTCM 3 frames drive the RTK fix.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public class GeodeStandIn {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final List<String> MODES =
            Arrays.asList("SURETRACK", "GLOFIX", "GPSONLY", "MIXED", "NULLNMEA", "SBASR", "TUNNEL");
    /** Correction sources that INCLUDE,ALL stands for; all but SBAS are the NTRIP formats. */
    static final List<String> SOURCES = Arrays.asList("SBAS", "RTCM3", "RTCM2", "CMR", "ROX", "EDIF", "DFX");
    static final List<String> ORDER = Arrays.asList("GGA", "GLL", "GNS", "GSA", "GSV", "RMC", "VTG", "GST", "RRE", "ZDA", "DTM");
    /** Output epochs per period: the fastest rate is 20 per period (20 Hz at the default period). */
    static final int TICKS = 20;
    static final int MAX_LINE = 256;
    static final int SBAS = 0, GPS = 1, GLONASS = 2, GALILEO = 3, BEIDOU = 5; // GSA system ids as GsaMessage reads them
    /** User range error (m) per fix quality 1, 2 and 4: scales DOPs into error estimates. */
    static final double UERE_AUTONOMOUS = 2.5, UERE_SBAS = 0.8, UERE_RTK = 0.015;
    /** Sky: {system, NMEA id, elevation deg, azimuth deg, SNR dB-Hz}. SBAS ids are PRN - 87 (131 -> 44). */
    static final int[][] SKY = {
            {GPS, 2, 62, 45, 47}, {GPS, 5, 38, 300, 44}, {GPS, 7, 12, 190, 36}, {GPS, 9, 71, 120, 48},
            {GPS, 13, 25, 80, 41}, {GPS, 15, 3, 250, 30}, {GPS, 18, 45, 210, 45}, {GPS, 20, 8, 30, 33},
            {GPS, 26, 33, 150, 43}, {GPS, 29, 55, 275, 46},
            {SBAS, 44, 27, 240, 39}, {SBAS, 46, 33, 225, 42}, {SBAS, 48, 20, 252, 38},
            {GLONASS, 66, 52, 70, 45}, {GLONASS, 67, 20, 20, 38}, {GLONASS, 75, 40, 260, 43}, {GLONASS, 76, 15, 320, 35},
            {GLONASS, 81, 65, 180, 47}, {GLONASS, 82, 6, 140, 29}, {GLONASS, 83, 28, 230, 40},
            {GALILEO, 3, 44, 100, 44}, {GALILEO, 5, 18, 330, 37}, {GALILEO, 11, 60, 200, 46}, {GALILEO, 12, 9, 60, 31},
            {GALILEO, 24, 36, 280, 42}, {GALILEO, 25, 22, 160, 39}, {GALILEO, 31, 4, 10, 27},
            {BEIDOU, 206, 14, 300, 34}, {BEIDOU, 209, 48, 120, 43}, {BEIDOU, 214, 30, 60, 40},
            {BEIDOU, 219, 57, 250, 45}, {BEIDOU, 221, 7, 200, 30}, {BEIDOU, 227, 25, 20, 37}};

    private final String address;
    private final String name;
    private final String serial;
    private final String expiry = "01/01/3000";
    private final double latitude = 45.5012345, altitude = 50.0, geoidSep = -32.1;
    private volatile double longitude = -73.6023456;
    /**
     * Speed and course stay at 0, and latitude and altitude never change, so every sentence
     * describes a receiver at rest; only longitude can move, through setLongitude. A real receiver
     * instead reports the position and motion it measures.
     */
    private final double speedKnots = 0.0, course = 0.0;
    private boolean glonassSubscribed = true;
    private int rateCode = 1;

    // Configuration, back to defaults on $JRESET (guarded by this).
    private final Map<String, Double> ascThis = new LinkedHashMap<>(), ascOther = new LinkedHashMap<>();
    private final Map<Integer, Double> binThis = new TreeMap<>(), binOther = new TreeMap<>();
    private final Map<String, String> nmeaOptions = new TreeMap<>();
    private int precision, mask;
    private String baudThis, baudOther;
    private List<String> sbasPrns;
    private Set<String> includes;
    private Set<String> modes;

    // Live state (guarded by this).
    private final List<String> received = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private long lastFrameNanos = -1, startedDue = 0;
    private int frames, stationId = -1;
    private byte[] buf = new byte[4096];
    private int len;

    private volatile long periodMillis = 1000;
    private volatile boolean running, dropped, linkDead, connected;
    private BluetoothSocket socket;
    private PipedOutputStream feeder;
    private PipedInputStream sink;
    private InputStream appIn;
    private Thread thread;

    public GeodeStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        String hex = address.replace(":", "");
        serial = "GD" + hex.substring(Math.max(0, hex.length() - 6));
        defaults();
    }

    /** Enables the default adapter and makes the device bonded, named and listed in the bonded devices. */
    public void pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        Set<BluetoothDevice> old = adapter.getBondedDevices();
        if (old != null) bonded.addAll(old);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Takes the shared shadow socket and starts the one thread that reads commands and writes output. */
    public void start() throws IOException {
        accept();
        running = true;
        thread = new Thread(this::loop, "GeodeStandIn-" + address);
        thread.setDaemon(true);
        thread.start();
    }

    /** Takes the shared shadow socket that the app's next connect() reaches. */
    private void accept() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        feeder = shadowOf(socket).getInputStreamFeeder();
        sink = shadowOf(socket).getOutputStreamSink();
        appIn = socket.getInputStream();
        linkDead = false;
        connected = false;
    }

    /** Ends the thread. The app's next read on an empty pipe then fails ("Write end dead"): an I/O error, not EOF. */
    public void stop() {
        running = false;
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Unexpected loss of the link: output stops and the app reads EOF once it has drained what was sent. */
    public void dropConnection() {
        dropped = true;
        try {
            if (feeder != null) feeder.close();
        } catch (IOException ignored) { }
    }

    public void setPeriodMillis(long millis) { periodMillis = Math.max(1, millis); }
    public void setLongitude(double degrees) { longitude = degrees; }

    // ---- Accessors for tests (copies; safe from any thread) ----
    public synchronized List<String> receivedLines() { return new ArrayList<>(received); }
    public synchronized int fixQuality() { return quality(usedSatellites().size(), System.nanoTime()); }
    public boolean isRtk() { return fixQuality() == 4; }
    public synchronized int rtcmFrameCount() { return frames; }
    public synchronized Map<String, Double> sentencesOn(boolean otherPort) { return new LinkedHashMap<>(otherPort ? ascOther : ascThis); }
    public synchronized Map<Integer, Double> binaryOn(boolean otherPort) { return new TreeMap<>(otherPort ? binOther : binThis); }
    public synchronized int precision() { return precision; }
    public synchronized int maskAngle() { return mask; }
    public synchronized String baud(boolean otherPort) { return otherPort ? baudOther : baudThis; }
    public synchronized List<String> sbasPrns() { return new ArrayList<>(sbasPrns); }
    public synchronized List<String> diffIncludes() { return includeList(); }
    public synchronized Set<String> modes() { return new TreeSet<>(modes); }
    public synchronized String appliedCorrection() { return applied(System.nanoTime()); }
    public String serialNumber() { return serial; }
    public double latitude() { return latitude; }
    public double longitude() { return longitude; }
    public double altitude() { return altitude; }

    static int crc24q(byte[] b, int off, int n) {
        int crc = 0;
        for (int i = off; i < off + n; i++) {
            crc ^= (b[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    // ---- The thread ----
    private void loop() {
        byte[] rb = new byte[1024];
        long next = 0, tick = 0;
        while (running) {
            try {
                int n = sink.available();
                if (n > 0) feed(rb, sink.read(rb, 0, Math.min(n, rb.length)));
            } catch (IOException ignored) { } // nothing readable now
            if (socket.isConnected()) {
                connected = true;
            } else if (connected && !dropped) {
                // The app closed its socket. Like the receiver's SPP port, wait for the next
                // connection, on a new shared shadow socket.
                ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
                try {
                    accept();
                } catch (IOException e) {
                    return;
                }
            }
            String text = "";
            long now = System.nanoTime();
            if (socket.isConnected() && !dropped && !linkDead) {
                synchronized (this) {
                    long tickNanos = periodMillis * 1_000_000L / TICKS;
                    if (startedDue != 0 && now >= startedDue) {
                        reply("STARTED");
                        startedDue = 0;
                    }
                    if (next == 0 || now - next > 5 * periodMillis * 1_000_000L) next = now;
                    if (now >= next) {
                        // While restarting after $JRESET nothing is output; a backlogged app skips epochs.
                        if (startedDue == 0 && backlog() < 512) out.append(epoch(tick, now));
                        tick++;
                        next += Math.max(1, tickNanos);
                    }
                    text = out.toString();
                    out.setLength(0);
                }
            }
            write(text);
            try {
                Thread.sleep(Math.max(1, Math.min(5, periodMillis / TICKS)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private int backlog() {
        try {
            return appIn.available();
        } catch (IOException e) {
            return 0;
        }
    }

    private void write(String text) {
        if (text.isEmpty()) return;
        try {
            feeder.write(text.getBytes(StandardCharsets.US_ASCII));
            feeder.flush();
        } catch (IOException e) {
            if (running) linkDead = true; // app's reader ended or the feeder was closed
        }
    }

    // ---- Input: command lines and RTCM 3 frames ----
    private synchronized void feed(byte[] b, int n) {
        if (n <= 0) return;
        if (len + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
        System.arraycopy(b, 0, buf, len, n);
        len += n;
        int p = 0;
        while (p < len) {
            int c = buf[p] & 0xFF;
            if (c == '$') {
                int i = p + 1;
                while (i < len && i - p < MAX_LINE && buf[i] >= 0x20 && buf[i] <= 0x7E) i++;
                if (i >= len && i - p < MAX_LINE) break; // line not complete yet
                boolean ended = i < len && (buf[i] == '\r' || buf[i] == '\n');
                if (ended) command(new String(buf, p, i - p, StandardCharsets.US_ASCII));
                p = ended ? i + 1 : i; // a binary byte or an overlong line ends a false start
            } else if (c == 0xD3) {
                if (len - p < 3) break;
                if ((buf[p + 1] & 0xFC) != 0) {
                    p++;
                    continue;
                }
                int size = ((buf[p + 1] & 0x03) << 8) | (buf[p + 2] & 0xFF);
                if (len - p < size + 6) break; // frame not complete yet
                int crc = ((buf[p + size + 3] & 0xFF) << 16) | ((buf[p + size + 4] & 0xFF) << 8) | (buf[p + size + 5] & 0xFF);
                if (crc24q(buf, p, size + 3) == crc) {
                    frame(p + 3, size);
                    p += size + 6;
                } else {
                    p++;
                }
            } else {
                p++; // CR, LF or stray bytes between lines and frames
            }
        }
        System.arraycopy(buf, p, buf, 0, len - p);
        len -= p;
    }

    private void frame(int off, int size) {
        frames++;
        if (!includes.contains("RTCM3")) return; // source excluded: the receiver ignores it
        lastFrameNanos = System.nanoTime();
        // Payload: message number (12 bits), then the reference station id (12 bits).
        if (size >= 3) stationId = ((buf[off + 1] & 0x0F) << 8) | (buf[off + 2] & 0xFF);
    }

    private void command(String line) {
        received.add(line);
        String body = line.substring(1);
        if (body.length() > 3 && body.charAt(body.length() - 3) == '*') body = body.substring(0, body.length() - 3);
        String[] f = body.split(",", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].trim().toUpperCase(Locale.US);
        String a1 = f.length > 1 ? f[1] : "";
        try {
            switch (f[0]) {
                case "JI" -> reply("JI," + serial + ",1,3,15032021,03/15/2021," + expiry + ",6.1Aa08,S3.0");
                case "JK" -> {
                    if (f.length == 1 || a1.equals("SHOW")) reply((f.length == 1 ? "JK," : "JK,SHOW,") + expiry + ","
                            + (glonassSubscribed ? 1 : 0) + (rateCode != 0 ? "," + rateCode : ""));
                }
                case "JSHOW" -> jshow();
                case "JNP" -> {
                    if (f.length == 1) reply("JNP," + precision);
                    else if (Integer.parseInt(a1) >= 1 && Integer.parseInt(a1) <= 8) precision = Integer.parseInt(a1);
                }
                case "JMASK" -> {
                    int m = (int) Double.parseDouble(a1);
                    if (m >= 0 && m <= 60) mask = m;
                }
                case "JASC" -> {
                    double rate = Double.parseDouble(f[2]);
                    Map<String, Double> map = otherPort(f, 3) ? ascOther : ascThis;
                    if (rate <= 0) map.remove(a1);
                    else if (rate <= maxRate() && !a1.isEmpty()) map.put(a1, rate);
                }
                case "JBIN" -> {
                    double rate = Double.parseDouble(f[2]);
                    Map<Integer, Double> map = otherPort(f, 3) ? binOther : binThis;
                    if (rate <= 0) map.remove(Integer.parseInt(a1));
                    else if (rate <= maxRate()) map.put(Integer.parseInt(a1), rate);
                }
                case "JBAUD" -> {
                    Integer.parseInt(a1);
                    if (otherPort(f, 2)) baudOther = a1;
                    else baudThis = a1;
                }
                case "JWAASPRN" -> waas(f);
                case "JDIFF" -> diff(f);
                case "JMODE" -> {
                    if (f.length == 1) reply("JMODES" + (modes.isEmpty() ? "" : "," + String.join(",", modes)));
                    else if (f.length == 2) reply("JMODE," + a1 + "," + (modes.contains(a1) ? "YES" : "NO"));
                    else if (f[2].equals("YES")) modes.add(a1);
                    else if (f[2].equals("NO")) modes.remove(a1);
                }
                case "JNMEA" -> nmeaOptions.put(a1, f[2]);
                case "JSAVE" -> reply(" Save Complete");
                case "JRESET" -> {
                    defaults();
                    if (a1.equals("ALL")) { // memory cleared, the receiver restarts
                        reply(" Resetting Memory");
                        startedDue = System.nanoTime() + periodMillis * 500_000L;
                    } else { // configuration back to defaults and saved
                        reply(" Save Complete");
                    }
                }
                default -> { } // $JSIGNAL (every signal is tracked already) and unknown commands: no change, no answer
            }
        } catch (RuntimeException malformed) {
            // a malformed command changes nothing, as on the receiver
        }
    }

    private static boolean otherPort(String[] f, int i) {
        return f.length > i && !f[i].isEmpty() && !f[i].equals("THIS") && !f[i].equals("PORTA");
    }

    private void reply(String text) { out.append("$>").append(text).append("\r\n"); }

    private int maxRate() { return rateCode == 2 ? 20 : rateCode == 1 ? 10 : 5; }

    private void jshow() {
        reply("JSHOW,BAUD," + baudThis);
        reply("JSHOW,BAUD," + baudOther + ",OTHER");
        for (Map.Entry<String, Double> e : ascThis.entrySet()) reply("JSHOW,ASC," + e.getKey() + "," + rate(e.getValue()));
        for (Map.Entry<String, Double> e : ascOther.entrySet()) reply("JSHOW,ASC," + e.getKey() + "," + rate(e.getValue()) + ",OTHER");
        reply("JSHOW,MASK," + mask);
        for (Map.Entry<Integer, Double> e : binThis.entrySet()) reply("JSHOW,BIN," + e.getKey() + "," + rate(e.getValue()));
        for (Map.Entry<Integer, Double> e : binOther.entrySet()) reply("JSHOW,BIN," + e.getKey() + "," + rate(e.getValue()) + ",OTHER");
    }

    private static String rate(double r) { return String.format(Locale.US, "%.1f", r); }

    private void waas(String[] f) {
        if (f.length == 1) {
            List<String> prns = new ArrayList<>();
            if (sbasPrns.contains("AUTO")) {
                for (int[] s : SKY) if (s[0] == SBAS && s[2] >= mask && prns.size() < 3) prns.add(String.valueOf(s[1] + 87));
            } else {
                prns.addAll(sbasPrns);
            }
            while (prns.size() < 3) prns.add("0");
            reply("JWAASPRN," + String.join(",", prns) + (sbasPrns.contains("AUTO") ? ",AUTO" : ""));
        } else if (f[1].equals("AUTO")) {
            sbasPrns = new ArrayList<>(Collections.singletonList("AUTO"));
        } else {
            List<String> prns = new ArrayList<>();
            for (int i = 1; i < f.length && prns.size() < 3; i++) prns.add(String.valueOf(Integer.parseInt(f[i])));
            sbasPrns = prns;
        }
    }

    private void diff(String[] f) {
        String a1 = f.length > 1 ? f[1] : "";
        if (f.length == 1) {
            reply("JDIFF," + requested() + "," + applied(System.nanoTime()));
        } else if (a1.equals("INCLUDE") && f.length == 2) {
            List<String> list = includeList();
            reply("JDIFFX,INCLUDE" + (list.isEmpty() ? "" : "," + String.join(",", list)));
        } else if (a1.equals("INCLUDE") || a1.equals("EXCLUDE")) {
            for (int i = 2; i < f.length; i++) {
                List<String> src = f[i].equals("ALL") ? SOURCES : Collections.singletonList(f[i]);
                if (a1.equals("INCLUDE")) includes.addAll(src);
                else includes.removeAll(src);
            }
        } else if (a1.equals("NONE")) {
            includes.clear();
        } else { // older single-source request, e.g. $JDIFF,SBAS
            includes.clear();
            if (a1.equals("AUTO") || a1.equals("X")) includes.addAll(SOURCES);
            else includes.add(a1.equals("WAAS") ? "SBAS" : a1.equals("RTK") ? "RTCM3" : a1);
        }
    }

    private List<String> includeList() {
        if (includes.containsAll(SOURCES)) return new ArrayList<>(Collections.singletonList("ALL"));
        List<String> list = new ArrayList<>();
        for (String s : SOURCES) if (includes.contains(s)) list.add(s);
        for (String s : includes) if (!SOURCES.contains(s)) list.add(s);
        return list;
    }

    private void defaults() {
        ascThis.clear();
        for (String s : new String[]{"GPGGA", "GPGSA", "GPGSV", "GLGSV", "GAGSV", "GBGSV", "GPRMC", "GPVTG"}) ascThis.put(s, 1.0);
        ascOther.clear();
        ascOther.put("GPGGA", 1.0);
        binThis.clear();
        binOther.clear();
        nmeaOptions.clear();
        nmeaOptions.put("GGAALLGNSS", "YES");
        precision = 7; // decimals of the minutes
        mask = 5;
        baudThis = "115200";
        baudOther = "19200";
        sbasPrns = new ArrayList<>(Collections.singletonList("AUTO"));
        includes = new LinkedHashSet<>(SOURCES);
        modes = new TreeSet<>(Arrays.asList("MIXED", "SURETRACK", "GLOFIX"));
        lastFrameNanos = -1;
        stationId = -1;
    }

    // ---- Solution from state ----
    private boolean tracked(int[] s) {
        if (s[0] == GLONASS) return glonassSubscribed;
        if (s[0] == SBAS) return sbasPrns.contains("AUTO") || sbasPrns.contains(String.valueOf(s[1] + 87));
        return true;
    }

    private boolean used(int[] s) {
        if (!tracked(s) || s[2] < mask) return false;
        if (s[0] == SBAS) return modes.contains("SBASR");
        return s[0] == GPS || !modes.contains("GPSONLY");
    }

    private List<int[]> usedSatellites() {
        List<int[]> used = new ArrayList<>();
        for (int[] s : SKY) if (used(s)) used.add(s);
        return used;
    }

    /** PRN of the highest selected SBAS satellite above the mask when SBAS corrections are included, else -1. */
    private int sbasPrn() {
        if (!includes.contains("SBAS")) return -1;
        int[] best = null;
        for (int[] s : SKY) if (s[0] == SBAS && tracked(s) && s[2] >= mask && (best == null || s[2] > best[2])) best = s;
        return best == null ? -1 : best[1] + 87;
    }

    private boolean rtkLive(long now) {
        return lastFrameNanos >= 0 && now - lastFrameNanos <= 3 * periodMillis * 1_000_000L;
    }

    private int quality(int used, long now) {
        if (used < 4) return 0;
        return rtkLive(now) ? 4 : sbasPrn() >= 0 ? 2 : 1;
    }

    private String requested() {
        if (includes.isEmpty()) return "NONE";
        if (includes.containsAll(SOURCES)) return "AUTO";
        if (includes.contains("RTCM3")) return "RTCM3";
        for (String s : includes) if (!s.equals("SBAS")) return s;
        return "SBAS";
    }

    private String applied(long now) {
        int q = quality(usedSatellites().size(), now);
        return q == 4 ? "RTCM3" : q == 2 ? "SBAS" : "NONE";
    }

    /** PDOP, HDOP, VDOP from the geometry of the used satellites (one receiver clock), or null below 4. */
    static double[] dops(List<int[]> used) {
        if (used.size() < 4) return null;
        double[][] a = new double[4][8];
        for (int[] s : used) {
            double e = Math.toRadians(s[2]), z = Math.toRadians(s[3]);
            double[] g = {Math.cos(e) * Math.sin(z), Math.cos(e) * Math.cos(z), Math.sin(e), 1};
            for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) a[i][j] += g[i] * g[j];
        }
        for (int i = 0; i < 4; i++) a[i][4 + i] = 1;
        for (int c = 0; c < 4; c++) {
            int piv = c;
            for (int r = c + 1; r < 4; r++) if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            if (Math.abs(a[c][c]) < 1e-12) return null;
            double d = a[c][c];
            for (int j = 0; j < 8; j++) a[c][j] /= d;
            for (int r = 0; r < 4; r++) {
                double k = a[r][c];
                if (r != c) for (int j = 0; j < 8; j++) a[r][j] -= k * a[c][j];
            }
        }
        return new double[]{Math.sqrt(a[0][4] + a[1][5] + a[2][6]), Math.sqrt(a[0][4] + a[1][5]), Math.sqrt(a[2][6])};
    }

    // ---- Output ----
    private static String nmea(List<String> f) {
        String body = String.join(",", f);
        int cs = 0;
        for (int i = 0; i < body.length(); i++) cs ^= body.charAt(i);
        return "$" + body + String.format("*%02X\r\n", cs);
    }

    private static String f(String fmt, Object... args) { return String.format(Locale.US, fmt, args); }

    /** ddmm.mmm (lat) or dddmm.mmm (lon) with the $JNP number of decimals for the minutes. */
    private String coordinate(double v, int degDigits) {
        double a = Math.abs(v);
        int d = (int) a;
        String min = f("%0" + (precision + 3) + "." + precision + "f", (a - d) * 60);
        if (min.startsWith("60")) min = f("%0" + (precision + 3) + "." + precision + "f", ++d * 0.0);
        return f("%0" + degDigits + "d", d) + min;
    }

    private int every(double rate) { return (int) Math.max(1, Math.round(TICKS / Math.min(rate, TICKS))); }

    private String epoch(long tick, long now) {
        List<int[]> used = usedSatellites();
        int q = quality(used.size(), now);
        double[] dop = q == 0 ? null : dops(used);
        if (dop == null) q = 0;
        double uere = q == 4 ? UERE_RTK : q == 2 ? UERE_SBAS : UERE_AUTONOMOUS;
        boolean fix = q != 0;
        char mode = q == 4 ? 'R' : q == 2 ? 'D' : fix ? 'A' : 'N';
        long ms = System.currentTimeMillis();
        ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC);
        String time = f("%02d%02d%02d.%02d", t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 10_000_000);
        String lat = fix ? coordinate(latitude, 2) : "", ns = fix ? (latitude >= 0 ? "N" : "S") : "";
        String lon = fix ? coordinate(longitude, 3) : "", ew = fix ? (longitude >= 0 ? "E" : "W") : "";
        String hdop = fix ? f("%.1f", dop[1]) : "", alt = fix ? f("%.3f", altitude) : "", sep = fix ? f("%.3f", geoidSep) : "";
        String age = q == 4 ? f("%.1f", (now - lastFrameNanos) / 1e9) : q == 2 ? f("%.1f", (ms % 6000) / 1000.0) : "";
        String station = q == 4 ? f("%04d", Math.max(0, stationId)) : q == 2 ? f("%04d", sbasPrn()) : "";
        int gps = 0;
        for (int[] s : used) if (s[0] == GPS) gps++;
        int numSv = "NO".equals(nmeaOptions.get("GGAALLGNSS")) ? gps : used.size();
        double[] res = new double[used.size()];
        double sum = 0;
        for (int i = 0; i < res.length; i++) {
            int[] s = used.get(i);
            // The residuals come from a fixed formula of elevation, azimuth and id scaled by the
            // user range error, not from measured ranges as on a real receiver.
            res[i] = Math.round(uere * 40 * Math.cos(Math.toRadians(s[2])) * Math.sin(Math.toRadians(s[3] + 37 * s[1]))) / 100.0 + 0.0;
            sum += res[i] * res[i];
        }
        StringBuilder sb = new StringBuilder();
        boolean gsaDone = false;
        for (String type : ORDER) {
            for (Map.Entry<String, Double> e : ascThis.entrySet()) {
                String id = e.getKey();
                if (id.length() != 5 || !id.endsWith(type) || tick % every(e.getValue()) != 0) continue;
                String tk = id.substring(0, 2);
                switch (type) {
                    case "GGA" -> sb.append(nmea(Arrays.asList(id, time, lat, ns, lon, ew, String.valueOf(q), f("%02d", fix ? numSv : 0),
                                hdop, alt, fix ? "M" : "", sep, fix ? "M" : "", age, station)));
                    case "GLL" -> sb.append(nmea(Arrays.asList(id, lat, ns, lon, ew, time, fix ? "A" : "V", String.valueOf(mode))));
                    case "GNS" -> {
                        StringBuilder modes = new StringBuilder();
                        for (int sys : new int[]{GPS, GLONASS, GALILEO, BEIDOU}) {
                            boolean any = false;
                            for (int[] s : used) any |= s[0] == sys;
                            modes.append(any ? mode : 'N');
                        }
                        sb.append(nmea(Arrays.asList(id, time, lat, ns, lon, ew, modes.toString(), f("%02d", fix ? used.size() : 0),
                                hdop, alt, sep, age, station)));
                    }
                    case "GSA" -> {
                        if (gsaDone) break;
                        gsaDone = true;
                        for (int sys : new int[]{GPS, GLONASS, GALILEO, BEIDOU}) {
                            List<String> ids = new ArrayList<>();
                            for (int[] s : used) if (s[0] == sys || (sys == GPS && s[0] == SBAS)) ids.add(f("%02d", s[1]));
                            for (int from = 0; from < ids.size(); from += 12) {
                                List<String> g = new ArrayList<>(Arrays.asList("GNGSA", "A", fix ? "3" : "1"));
                                for (int k = from; k < from + 12; k++) g.add(k < ids.size() ? ids.get(k) : "");
                                g.addAll(Arrays.asList(fix ? f("%.1f", dop[0]) : "", hdop, fix ? f("%.1f", dop[2]) : "", String.valueOf(sys)));
                                sb.append(nmea(g));
                            }
                        }
                    }
                    case "GSV" -> {
                        int sys = tk.equals("GP") ? GPS : tk.equals("GL") ? GLONASS : tk.equals("GA") ? GALILEO
                                : tk.equals("GB") || tk.equals("BD") ? BEIDOU : -1;
                        if (sys < 0) break;
                        List<int[]> view = new ArrayList<>();
                        for (int[] s : SKY) if ((s[0] == sys || (sys == GPS && s[0] == SBAS)) && tracked(s)) view.add(s);
                        int total = Math.max(1, (view.size() + 3) / 4);
                        for (int k = 0; k < total; k++) {
                            List<String> g = new ArrayList<>(Arrays.asList(id, String.valueOf(total), String.valueOf(k + 1), f("%02d", view.size())));
                            for (int[] s : view.subList(4 * k, Math.min(view.size(), 4 * k + 4)))
                                g.addAll(Arrays.asList(f("%02d", s[1]), f("%02d", s[2]), f("%03d", s[3]), f("%02d", s[4])));
                            sb.append(nmea(g));
                        }
                    }
                    case "RMC" -> sb.append(nmea(Arrays.asList(id, time, fix ? "A" : "V", lat, ns, lon, ew, f("%.2f", speedKnots), f("%.1f", course),
                                f("%02d%02d%02d", t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100), "", "", String.valueOf(mode))));
                    case "VTG" -> sb.append(nmea(Arrays.asList(id, f("%.1f", course), "T", "", "M", f("%.2f", speedKnots), "N",
                                f("%.2f", speedKnots * 1.852), "K", String.valueOf(mode))));
                    case "GST" -> {
                        String h = fix ? f("%.3f", dop[1] * uere / Math.sqrt(2)) : "";
                        sb.append(nmea(Arrays.asList(id, time, fix ? f("%.3f", Math.sqrt(sum / res.length)) : "", h, h, fix ? "0.0" : "",
                                h, h, fix ? f("%.3f", dop[2] * uere) : "")));
                    }
                    case "RRE" -> {
                        List<String> g = new ArrayList<>(Arrays.asList(id, String.valueOf(used.size())));
                        for (int i = 0; i < res.length; i++) g.addAll(Arrays.asList(f("%02d", used.get(i)[1]), f("%.2f", res[i])));
                        g.addAll(Arrays.asList(fix ? f("%.3f", dop[1] * uere) : "", fix ? f("%.3f", dop[2] * uere) : ""));
                        sb.append(nmea(g));
                    }
                    case "ZDA" -> sb.append(nmea(Arrays.asList(id, time, f("%02d", t.getDayOfMonth()), f("%02d", t.getMonthValue()),
                                String.valueOf(t.getYear()), "00", "00")));
                    case "DTM" -> sb.append(nmea(Arrays.asList(id, "W84", "", "0.0000", "N", "0.0000", "E", "0.000", "W84")));
                    default -> { }
                }
            }
        }
        return sb.toString();
    }
}
