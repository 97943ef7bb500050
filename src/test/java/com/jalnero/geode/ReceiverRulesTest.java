/*
 * Checks three receiver-level rules under Robolectric, with UbloxStandIn registered as the
 * LocationManager's shadow. A u-blox receiver must report a NAK and a missing reply as failed
 * commands, and a talker save with nothing selected must send nothing. A GeodeReceiver reading a
 * Bluetooth socket must join a GGA line that arrives in two reads, and its commands must fail once
 * it is disabled. SatelliteSet must merge GSV reports per talker and number, mark satellites
 * tracked from GSA, and drop entries older than a given age. waitFor polls by idling the main
 * looper.
 */
package com.jalnero.geode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.Hemisphere.JnpCommand;
import com.jalnero.geode.Commands.UBlox.ConfigureNmeaProtocolCommand;
import com.jalnero.geode.Commands.UBlox.PollNavigationSettingsCommand;
import com.jalnero.geode.Configurations.ublox.NmeaTalkerConfiguration;
import com.jalnero.geode.Ublox.UBloxDataProvider;
import com.jalnero.geode.Ublox.UBloxReceiver;
import com.jalnero.geode.Utility.Satellite;
import com.jalnero.geode.Utility.SatelliteSet;
import com.jalnero.geode.messages.GsaMessage;
import com.jalnero.geode.messages.GsvMessage;
import com.jalnero.geode.messages.NmeaMessage;
import com.jalnero.geode.temp.BluetoothSppFixed;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import standin.UbloxStandIn;

/** UBX exchange failures, Geode line reading, satellite bookkeeping (issue 4). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UbloxStandIn.class)
public class ReceiverRulesTest {

    /**
     * The condition is checked before each pass; after about 1000 passes of 10 ms, roughly 10 s,
     * waitFor fails naming what it waited for.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void ubloxNakAndSilenceFail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the receiver is built on the LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This is the shadow that @Config registers; it sets how the receiver answers.
        UbloxStandIn ublox = Shadow.extract(lm);
        UBloxReceiver receiver = new UBloxReceiver(new UBloxDataProvider(lm));
        List<String> failures = new CopyOnWriteArrayList<>();
        // A concurrent list lets the count read here see failures added on any thread.
        receiver.addCommandFailureListener((command, result) -> failures.add(result.getResult()));
        receiver.enable();

        // the receiver NAKs a CFG-NMEA set with NMEA version 0
        assertTrue(receiver.sendCommand(new ConfigureNmeaProtocolCommand((byte) 0, (byte) 0, (byte) 0, (byte) 0, 0,
                (byte) 0, (byte) 0, (byte) 0, null)).failed());
        // With the receiver silent, the poll gets no reply and must fail for that reason alone.
        ublox.setSilent(true);
        CommandResult silent = receiver.sendCommand(new PollNavigationSettingsCommand());
        assertTrue(silent.failed());
        // Two failures in total, the NAK and the silence, each reported once to the listener.
        assertEquals(2, failures.size());
        // saving the talker with nothing selected, as after a failed refresh, sends nothing
        ublox.setSilent(false);
        // The count staying at 2 shows that the save sent no command that could fail.
        new NmeaTalkerConfiguration().save(receiver);
        assertEquals(2, failures.size());
        receiver.disable();
    }

    @Test
    public void geodeLineSplitAcrossReadsArrivesWhole() throws Exception {
        String address = "00:11:22:33:44:66";
        Application app = RuntimeEnvironment.getApplication();
        // The socket is created before the receiver so the feeder and sink below belong to the
        // remote device the receiver opens.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(BluetoothSppFixed.UUID_SPP);
        // Bytes written to the feeder are what the app reads; the sink returns what the app
        // writes.
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();

        GeodeReceiver receiver = new GeodeReceiver(new BluetoothDataProvider(new BluetoothSppFixed(app), address));
        List<String> lines = new CopyOnWriteArrayList<>();
        receiver.addNmeaListener((raw, message) -> lines.add(raw));
        receiver.enable();

        String gga = "$GPGGA,093015.50,4530.07407,N,07336.14074,W,2,12,0.9,50.000,M,-32.1,M,3.0,0133*4B";
        // Only the first 30 characters are sent; waitFor then holds until the app has read them,
        // so the line is split across two reads.
        toApp.write(gga.substring(0, 30).getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
        waitFor("first half read", () -> { try { return socket.getInputStream().available() == 0; } catch (Exception e) { return false; } });
        // The rest of the GGA, its CRLF and a $>JK line arrive together, giving exactly two lines
        // in total.
        toApp.write((gga.substring(30) + "\r\n$>JK,01/01/3000,1,2\r\n").getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
        waitFor("two lines", () -> lines.size() == 2);
        assertEquals(gga, lines.get(0));
        // After the $>JK line has arrived, the receiver reports a maximum update rate of 20 and
        // GLONASS support.
        assertEquals(20, receiver.getMaxUpdateRate());
        assertTrue(receiver.supportsGlonass());

        assertTrue(receiver.sendCommand(JnpCommand.createQuery()).succeeded());
        byte[] buffer = new byte[6];
        int n = 0;
        while (n < buffer.length) n += fromApp.read(buffer, n, buffer.length - n);
        assertEquals("$JNP\r\n", new String(buffer, StandardCharsets.US_ASCII));

        receiver.disable();
        // Once disabled, the receiver fails the same query instead of sending it.
        assertTrue(receiver.sendCommand(JnpCommand.createQuery()).failed());
    }

    private static List<Satellite> gsv(String line) throws Exception {
        return ((GsvMessage) NmeaMessage.parseString(line)).getSatellites();
    }

    /**
     * Matches on both talker and number, because GP 5 and GA 5 are separate entries; returns null
     * if there is no match.
     */
    private static Satellite find(SatelliteSet set, String talker, int number) {
        for (Satellite s : set.getSatellites()) {
            if (s.getTalker().equals(talker) && s.getSatelliteNumber() == number) return s;
        }
        return null;
    }

    @Test
    public void satelliteSetMergesTracksAndAges() throws Exception {
        SatelliteSet set = new SatelliteSet();
        // Three GP satellites (5, 12, 15), then GA 5 as a fourth entry, then GP 5 again, which
        // updates the existing entry: the count stays 4, with elevation 45 and strength 48 from
        // the last report.
        set.addSatellites(gsv("$GPGSV,1,1,03,05,40,083,46,12,20,300,38,15,10,200,30*7F"));
        set.addSatellites(gsv("$GAGSV,1,1,01,05,30,100,40*00"));
        set.addSatellites(gsv("$GPGSV,1,1,01,05,45,090,48*00"));
        assertEquals(4, set.getSatelliteCount());
        assertEquals(45, find(set, "GP", 5).getElevation());
        assertEquals(48, find(set, "GP", 5).getStrength());

        // satellites of other systems stay unknown
        set.addGsa((GsaMessage) NmeaMessage.parseString("$GNGSA,A,3,05,12,,,,,,,,,,,1.8,0.9,1.5,1*00"));
        // The GSA lists 05 and 12, so GP 5 and GP 12 count as tracked, 2 in total, while GP 15 is
        // seen but untracked.
        assertEquals(2, set.getTrackedSatellitesCount());
        assertEquals(Satellite.TRACKING_UNTRACKED, find(set, "GP", 15).getTracking());
        assertEquals(Satellite.TRACKING_UNKNOWN, find(set, "GA", 5).getTracking());

        // next epoch: a satellite no longer used drops out
        set.addSatellites(gsv("$GPGSV,1,1,01,12,21,301,39*00"));
        set.addGsa((GsaMessage) NmeaMessage.parseString("$GNGSA,A,3,12,,,,,,,,,,,,1.8,0.9,1.5,1*00"));
        // Only 12 is in the new GSA, so the count falls to 1 and GP 5 becomes untracked.
        assertEquals(1, set.getTrackedSatellitesCount());
        assertEquals(Satellite.TRACKING_UNTRACKED, find(set, "GP", 5).getTracking());
        assertTrue(set.hasGsa());

        Thread.sleep(1100); // the app's classes read the real clock
        set.addSatellites(gsv("$GPGSV,1,1,01,12,22,302,40*00"));
        // Only GP 12 was refreshed after the sleep, so removing entries older than 1000 ms leaves
        // it alone, and the GSA state ages out with the rest.
        set.removeOldSatellites(1000);
        assertEquals(1, set.getSatelliteCount());
        assertEquals(12, set.getSatellites().get(0).getSatelliteNumber());
        assertFalse(set.hasGsa());
    }
}
