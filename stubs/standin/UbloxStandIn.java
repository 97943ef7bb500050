/*
 * Stand-in for: the phone's u-blox GNSS receiver behind android.location.LocationManager (GPS_PROVIDER),
 * i.e. the vendor framework that answers LocationManager.sendExtraCommand(GPS_PROVIDER, "send_ubx", bundle)
 * (command and Bundle keys as Ublox/UBloxDataProvider names them), the NMEA it emits to OnNmeaMessageListeners, and the
 * platform's test-provider (mock location) service that Robolectric leaves as no-ops.
 *
 * Use: @Config(shadows = UbloxStandIn.class), then take the shadow of the LocationManager the code under
 * test uses (shadows are per LocationManager instance, and each Context may hold its own instance):
 *   UbloxStandIn s = (UbloxStandIn) Shadow.extract(context.getSystemService(Context.LOCATION_SERVICE));
 * UBX: the frame in bundle "ubx_frame" is checked (sync, length, Fletcher-8) and answered from the receiver
 * state into bundle "ubx_reply" (concatenated frames); a bad frame or setSilent(true) leaves no reply.
 * NMEA: startNmea(ms)/stopNmea() emit epochs on a background thread, emitNmeaEpoch() one epoch now; both
 * go through simulateNmeaMessage, so idle the listener's looper afterwards. Sentences carry no CR/LF.
 * Test providers follow platform rules: a test provider starts disabled, setTestProvider* throw
 * IllegalArgumentException on a provider that is not a test provider, and locations reach listeners only
 * while it is enabled. The 10-argument addTestProvider is left to the real code (it builds a
 * ProviderProperties, which rejects power usage outside 1..3 and accuracy outside 1..2, as on a device).
 */
package standin;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class UbloxStandIn extends ShadowLocationManager {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    // CFG-NAV5 defaults (mask 0x05FF as polled, portable, auto fix, fixedAltVar 1 m2, minElev 5, pDop/tDop 25.0,
    // pAcc 100 m, tAcc 300 m, static hold off, dgnssTimeout 60 s, static hold max dist 200 m)
    private static final byte[] NAV5_DEFAULT = {(byte) 0xFF, 0x05, 0, 3, 0, 0, 0, 0, 0x10, 0x27, 0, 0, 5, 0,
            (byte) 0xFA, 0, (byte) 0xFA, 0, 0x64, 0, 0x2C, 0x01, 0, 60, 0, 0, 0, 0, (byte) 0xC8, 0, 0, 0, 0, 0, 0, 0};
    // CFG-NMEA V1 defaults: filter 0, NMEA 4.1, numSV unlimited, flags 0, gnssToFilter 0, svNumbering 1 (extended),
    // mainTalkerId 0 (GNSS specific), gsvTalkerId 0, version 1, bdsTalkerId "\0\0"
    private static final byte[] NMEA_DEFAULT = {0, 0x41, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    // {mask bit, offset, length} of the NAV5 fields each mask bit applies
    private static final int[][] NAV5_FIELDS = {{0x01, 2, 1}, {0x02, 12, 1}, {0x04, 3, 1}, {0x04, 4, 8}, {0x08, 13, 1},
            {0x10, 14, 2}, {0x10, 18, 2}, {0x20, 16, 2}, {0x20, 20, 2}, {0x40, 22, 1}, {0x40, 28, 2}, {0x80, 23, 1},
            {0x100, 24, 2}, {0x400, 30, 1}};
    private static final String[] TALKERS = {"GN", "GP", "GL", "GN", "GA", "GB"};

    private byte[] nav5 = NAV5_DEFAULT.clone(), nmea = NMEA_DEFAULT.clone();
    private byte[] savedNav5 = NAV5_DEFAULT.clone(), savedNmea = NMEA_DEFAULT.clone();
    private boolean silent, nmeaV1 = true;
    private int saveCount;

    // sky: {system 1 GPS 2 GLONASS, NMEA id, elevation deg, azimuth deg, C/N0 dBHz}
    private int[][] sky = {{1, 2, 63, 45, 44}, {1, 5, 41, 112, 42}, {1, 12, 27, 298, 38}, {1, 15, 18, 201, 35},
            {1, 18, 55, 260, 45}, {1, 24, 9, 80, 31}, {1, 25, 33, 150, 40}, {1, 29, 3, 330, 22},
            {2, 66, 48, 20, 41}, {2, 67, 22, 95, 36}, {2, 76, 58, 305, 43}, {2, 77, 7, 240, 28}};
    private double lat = 45.5, lon = -73.6, altMsl = 30.0, geoidSep = -32.4, speedKnots, course;
    private int fixQuality = 1;
    private ScheduledExecutorService nmeaTimer;

    private final Map<String, Boolean> testProviders = new HashMap<>(); // name -> enabled state before, null if new
    private Location lastMock;

    // ---------------------------------------------------------------- UBX through sendExtraCommand

    @Implementation
    protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
        if (provider == null) throw new IllegalArgumentException("invalid null provider");
        if (command == null) throw new IllegalArgumentException("invalid null command");
        if (GPS.equals(provider) && "send_ubx".equals(command) && extras != null) {
            byte[] reply = handleUbx(extras.getByteArray("ubx_frame"));
            if (reply != null) extras.putByteArray("ubx_reply", reply);
        }
        return true;
    }

    /** The receiver's answer to one UBX frame (concatenated frames), or null for no answer. */
    public synchronized byte[] handleUbx(byte[] f) {
        if (silent || f == null || f.length < 8 || (f[0] & 0xFF) != 0xB5 || (f[1] & 0xFF) != 0x62) return null;
        int len = u(f, 4, 2);
        if (f.length != len + 8) return null;
        byte[] ck = checksum(f, 2, len + 4);
        if (ck[0] != f[len + 6] || ck[1] != f[len + 7]) return null;
        int cls = f[2] & 0xFF, id = f[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 6, 6 + len);
        if (cls != 0x06) return ack(false, cls, id);
        if (id == 0x24) {                                   // CFG-NAV5
            if (len == 0) return concat(frame(0x06, 0x24, nav5), ack(true, cls, id));
            if (len != 36) return ack(false, cls, id);
            int mask = u(p, 0, 2);
            if ((mask & 0x01) != 0 && (p[2] == 1 || (p[2] & 0xFF) > 10)) return ack(false, cls, id);
            if ((mask & 0x04) != 0 && (p[3] < 1 || p[3] > 3)) return ack(false, cls, id);
            for (int[] fl : NAV5_FIELDS) if ((mask & fl[0]) != 0) System.arraycopy(p, fl[1], nav5, fl[1], fl[2]);
            return ack(true, cls, id);
        }
        if (id == 0x17) {                                   // CFG-NMEA
            if (len == 0) return concat(frame(0x06, 0x17, Arrays.copyOf(nmea, nmeaV1 ? 20 : 12)), ack(true, cls, id));
            if (!(len == 4 || len == 12 || (len == 20 && nmeaV1))) return ack(false, cls, id);
            if (!Arrays.asList(0x21, 0x23, 0x40, 0x41, 0x4B).contains(p[1] & 0xFF)) return ack(false, cls, id);
            if (len >= 12 && ((p[9] & 0xFF) > 5 || (p[10] & 0xFF) > 1)) return ack(false, cls, id);
            System.arraycopy(p, 0, nmea, 0, len == 12 ? 11 : len);
            return ack(true, cls, id);
        }
        if (id == 0x09 && (len == 12 || len == 13)) {       // CFG-CFG: clear, then save, then load
            if (u(p, 0, 4) != 0) { savedNav5 = NAV5_DEFAULT.clone(); savedNmea = NMEA_DEFAULT.clone(); }
            if (u(p, 4, 4) != 0) { savedNav5 = nav5.clone(); savedNmea = nmea.clone(); saveCount++; }
            if (u(p, 8, 4) != 0) { nav5 = savedNav5.clone(); nmea = savedNmea.clone(); }
            return ack(true, cls, id);
        }
        return ack(false, cls, id);
    }

    public synchronized void setSilent(boolean silent) { this.silent = silent; }
    /** false: a u-blox answering CFG-NMEA polls with the 12-byte V0 payload and NAKing 20-byte sets. */
    public synchronized void setNmeaV1Supported(boolean v1) { nmeaV1 = v1; }
    public synchronized int getDynModel() { return nav5[2] & 0xFF; }
    public synchronized int getMinElev() { return nav5[12]; }
    public synchronized int getStaticHoldThresh() { return nav5[22] & 0xFF; }
    public synchronized int getStaticHoldMaxDist() { return u(nav5, 28, 2); }
    public synchronized int getMainTalkerId() { return nmea[9]; }
    public synchronized int getSaveCount() { return saveCount; }
    public synchronized void setDynModel(int code) { nav5[2] = (byte) code; }
    public synchronized void setMinElev(int deg) { nav5[12] = (byte) deg; }
    public synchronized void setStaticHold(int cmPerS, int maxDistM) { nav5[22] = (byte) cmPerS; nav5[28] = (byte) maxDistM; nav5[29] = (byte) (maxDistM >> 8); }
    public synchronized void setMainTalkerId(int id) { nmea[9] = (byte) id; }

    public static byte[] frame(int cls, int id, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xB5; f[1] = 0x62; f[2] = (byte) cls; f[3] = (byte) id;
        f[4] = (byte) payload.length; f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        byte[] ck = checksum(f, 2, payload.length + 4);
        f[f.length - 2] = ck[0]; f[f.length - 1] = ck[1];
        return f;
    }

    private static byte[] ack(boolean ok, int cls, int id) { return frame(0x05, ok ? 0x01 : 0x00, new byte[]{(byte) cls, (byte) id}); }

    private static byte[] checksum(byte[] b, int from, int n) {
        int a = 0, c = 0;
        for (int i = from; i < from + n; i++) { a = (a + (b[i] & 0xFF)) & 0xFF; c = (c + a) & 0xFF; }
        return new byte[]{(byte) a, (byte) c};
    }

    private static int u(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- NMEA feed

    public synchronized void startNmea(long periodMillis) {
        stopNmea();
        nmeaTimer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "UbloxStandIn-NMEA"); t.setDaemon(true); return t; });
        nmeaTimer.scheduleAtFixedRate(this::emitNmeaEpoch, 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopNmea() {
        if (nmeaTimer != null) nmeaTimer.shutdownNow();
        nmeaTimer = null;
    }

    /** Builds one epoch from the state, sends each sentence via simulateNmeaMessage (and, when the receiver has a
     *  fix and GPS is not a test provider, a GPS Location via simulateLocation); returns the sentences. */
    public List<String> emitNmeaEpoch() {
        long now = System.currentTimeMillis();
        List<String> epoch;
        Location fix;
        synchronized (this) {
            epoch = nmeaEpoch(now);
            fix = testProviders.containsKey(GPS) || epoch.get(0).split(",")[6].equals("0") ? null : currentFix(now);
        }
        for (String s : epoch) simulateNmeaMessage(s, now);
        if (fix != null) simulateLocation(fix);
        return epoch;
    }

    /** The sentences of one epoch at the given UTC time (GGA, GSA per system, GSV per system, RMC, VTG). */
    public synchronized List<String> nmeaEpoch(long utcMillis) {
        List<int[]> used = new ArrayList<>();
        for (int[] s : sky) if (s[2] >= nav5[12] && s[4] > 0) used.add(s);
        int fixMode = nav5[3], dims = (fixMode == 1 || used.size() < 4) ? 2 : 3;
        boolean hasFix = fixQuality > 0 && used.size() >= (fixMode == 2 ? 4 : 3);
        if (!hasFix) { used.clear(); dims = 1; }
        int q = hasFix ? fixQuality : 0;
        Set<Integer> systems = new java.util.TreeSet<>();
        for (int[] s : sky) systems.add(s[0]);
        Set<Integer> usedSystems = new java.util.TreeSet<>();
        for (int[] s : used) usedSystems.add(s[0]);
        int mt = nmea[9];
        Set<Integer> active = hasFix ? usedSystems : systems;
        String main = mt == 0 ? (active.size() == 1 ? TALKERS[talkerIdOf(active.iterator().next())] : "GN") : TALKERS[mt];
        boolean v41 = (nmea[1] & 0xFF) >= 0x41;
        java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat("HHmmss.SS", Locale.US), df = new java.text.SimpleDateFormat("ddMMyy", Locale.US);
        tf.setTimeZone(TimeZone.getTimeZone("UTC")); df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utc = tf.format(utcMillis).substring(0, 9), date = df.format(utcMillis);
        String pos = coord(Math.abs(lat), 2) + "," + (lat >= 0 ? "N" : "S") + "," + coord(Math.abs(lon), 3) + "," + (lon >= 0 ? "E" : "W");
        int n = used.size();
        double hdop = n > 0 ? 0.5 + 4.0 / n : 99.99, vdop = n > 0 ? hdop * 1.4 : 99.99, pdop = n > 0 ? Math.hypot(hdop, vdop) : 99.99;
        String mode = !hasFix ? "N" : q == 2 ? "D" : q == 4 ? "R" : q == 5 ? "F" : "A";
        List<String> out = new ArrayList<>();
        out.add(nmea(main + "GGA," + utc + "," + (hasFix ? pos : ",,,") + "," + q + "," + String.format(Locale.US, "%02d", n) + ","
                + f2(hdop) + "," + (hasFix ? String.format(Locale.US, "%.1f,M,%.1f,M,", altMsl, geoidSep) : ",,,,") + (q >= 2 && hasFix ? "1.0,0000" : ",")));
        for (int sys : v41 ? (hasFix ? usedSystems : Set.of(1)) : Set.of(0)) {
            StringBuilder sb = new StringBuilder(main + "GSA,A," + dims);
            int k = 0;
            for (int[] s : used) if ((sys == 0 || s[0] == sys) && k < 12) { sb.append(String.format(Locale.US, ",%02d", s[1])); k++; }
            for (; k < 12; k++) sb.append(',');
            sb.append(',').append(f2(pdop)).append(',').append(f2(hdop)).append(',').append(f2(vdop));
            if (v41) sb.append(',').append(sys);
            out.add(nmea(sb.toString()));
        }
        for (int sys : systems) {
            List<int[]> view = new ArrayList<>();
            for (int[] s : sky) if (s[0] == sys && (nmea[2] == 0 || view.size() < (nmea[2] & 0xFF))) view.add(s);
            String tk = nmea[10] == 1 ? main : TALKERS[talkerIdOf(sys)];
            int total = (view.size() + 3) / 4;
            for (int m = 0; m < total; m++) {
                StringBuilder sb = new StringBuilder(tk + "GSV," + total + "," + (m + 1) + "," + String.format(Locale.US, "%02d", view.size()));
                for (int[] s : view.subList(m * 4, Math.min(view.size(), m * 4 + 4)))
                    sb.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", s[1], s[2], s[3], s[4]));
                if (v41) sb.append(",1");
                out.add(nmea(sb.toString()));
            }
        }
        String spd = String.format(Locale.US, "%.3f", speedKnots), cog = hasFix && speedKnots > 0 ? f2(course) : "";
        out.add(nmea(main + "RMC," + utc + "," + (hasFix ? "A," + pos : "V,,,,") + "," + spd + "," + cog + "," + date + ",,," + mode + (v41 ? ",V" : "")));
        out.add(nmea(main + "VTG," + cog + ",T,,M," + spd + ",N," + String.format(Locale.US, "%.3f", speedKnots * 1.852) + ",K," + mode));
        return out;
    }

    private synchronized Location currentFix(long now) {
        Location l = new Location(GPS);
        l.setLatitude(lat); l.setLongitude(lon); l.setAltitude(altMsl + geoidSep);
        l.setAccuracy(2.5f); l.setTime(now); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static int talkerIdOf(int system) { return system == 1 ? 1 : system == 2 ? 2 : system == 3 ? 4 : 5; }

    private static String coord(double deg, int degDigits) {
        int d = (int) deg;
        return String.format(Locale.US, "%0" + degDigits + "d%08.5f", d, (deg - d) * 60);
    }

    private static String f2(double v) { return String.format(Locale.US, "%.2f", v); }

    /** "$" + body + "*" + XOR checksum of body. */
    public static String nmea(String body) {
        int c = 0;
        for (char ch : body.toCharArray()) c ^= ch;
        return "$" + body + String.format("*%02X", c);
    }

    // ---------------------------------------------------------------- test (mock) providers

    @Implementation
    protected void addTestProvider(String provider, android.location.provider.ProviderProperties p, Set<String> tags) {
        if (provider == null) throw new IllegalArgumentException("invalid null provider");
        if (p == null) throw new IllegalArgumentException("invalid null properties");
        synchronized (this) {
            if (!testProviders.containsKey(provider))
                testProviders.put(provider, getAllProviders().contains(provider) ? isProviderEnabled(provider) : null);
        }
        setProviderProperties(provider, new ProviderProperties(p.hasNetworkRequirement(), p.hasSatelliteRequirement(),
                p.hasCellRequirement(), p.hasMonetaryCost(), p.hasAltitudeSupport(), p.hasSpeedSupport(),
                p.hasBearingSupport(), p.getPowerUsage(), p.getAccuracy()));
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        requireTestProvider(provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        if (location == null) throw new IllegalArgumentException("invalid null location");
        if (!location.isComplete()) throw new IllegalArgumentException("incomplete location object, missing timestamp or accuracy?");
        requireTestProvider(provider);
        Location l = new Location(location);
        l.setProvider(provider);
        l.setMock(true);
        synchronized (this) { lastMock = new Location(l); }
        if (isProviderEnabled(provider)) simulateLocation(provider, l);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        if (provider == null) throw new IllegalArgumentException("invalid null provider");
        Boolean before;
        synchronized (this) {
            if (!testProviders.containsKey(provider)) return;
            before = testProviders.remove(provider);
        }
        if (before == null) { removeProvider(provider); return; }
        if (GPS.equals(provider))
            setProviderProperties(GPS, new ProviderProperties(true, true, false, false, true, true, true, 3, 1));
        setProviderEnabled(provider, before);
    }

    private synchronized void requireTestProvider(String provider) {
        if (provider == null) throw new IllegalArgumentException("invalid null provider");
        if (!testProviders.containsKey(provider)) throw new IllegalArgumentException(provider + " provider is not a test provider");
    }

    public synchronized boolean isTestProvider(String provider) { return testProviders.containsKey(provider); }

    /** Last location given to setTestProviderLocation (copy with provider = test provider, isMock() true), or null. */
    public synchronized Location lastMockLocation() { return lastMock == null ? null : new Location(lastMock); }
}
