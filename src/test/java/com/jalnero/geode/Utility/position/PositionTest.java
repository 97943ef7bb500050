/*
 * Checks GeodePosition and a u-blox static-hold configuration under Robolectric. The first test
 * feeds one message of each type and checks that each value comes from the higher-priority source
 * until that value ages past the limit, after which the lower-priority sources win. The second
 * checks the UTC string's hour formatting. The third sets units to feet, converts the static-hold
 * threshold and distance between unit systems, checks the input limits and reads the two values
 * from the command bytes that save() produces.
 */
package com.jalnero.geode.Utility.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.Configurations.NumericConfigurationParameter;
import com.jalnero.geode.Configurations.StringConfigurationParameter;
import com.jalnero.geode.Configurations.ublox.StaticHoldThresholdConfiguration;
import com.jalnero.geode.Utility.FixQualityEnum;
import com.jalnero.geode.Utility.GeodeSettings;
import com.jalnero.geode.Utility.Unit;
import com.jalnero.geode.Utility.UnitSystem;
import com.jalnero.geode.Utility.UnitValue;
import com.jalnero.geode.messages.GgaMessage;
import com.jalnero.geode.messages.GsaMessage;
import com.jalnero.geode.messages.GstMessage;
import com.jalnero.geode.messages.NmeaMessage;
import com.jalnero.geode.messages.RmcMessage;
import com.jalnero.geode.messages.RreMessage;
import com.jalnero.geode.messages.VtgMessage;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Position merging, time string and units (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    /**
     * The cast is unchecked, so a message of the wrong type fails with a ClassCastException where
     * the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T msg(String line) throws Exception {
        return (T) NmeaMessage.parseString(line);
    }

    @Test
    public void mergesSourcesByPriorityUntilTheyAge() throws Exception {
        // Fix quality 4 and HDOP 0.9; the latitude 4530.07407 gives 45 + 30.07407 / 60 =
        // 45.5012345.
        GgaMessage gga = msg("$GPGGA,093015.50,4530.07407,N,07336.14074,W,4,12,0.9,50.000,M,-32.1,M,1.0,0133*4B");
        // GSA gives PDOP 1.8, HDOP 1.1 and VDOP 1.5; its HDOP loses to the GGA's 0.9 until that
        // value ages.
        GsaMessage gsa = msg("$GNGSA,A,3,05,12,15,,,,,,,,,,1.8,1.1,1.5,1*00");
        // The three GST deviations 1.0, 2.0 and 2.0 feed the 3D RMS.
        GstMessage gst = msg("$GPGST,093015.50,1.2,0.9,0.5,45.0,1.0,2.0,2.0*6A");
        // RRE gives 0.84 as the horizontal error and 1.52 as the vertical error.
        RreMessage rre = msg("$GPRRE,1,05,0.2,0.84,1.52*70");
        RmcMessage rmc10 = msg("$GPRMC,093015.50,A,4530.07407,N,07336.14074,W,10.0,90.0,010124,,,D*6C");
        RmcMessage rmc11 = msg("$GPRMC,093015.50,A,4530.07407,N,07336.14074,W,11.0,80.0,010124,,,D*6C");
        // VTG gives 12.5 knots at 271.3°, while the two RMC lines give 10 knots at 90° and 11
        // knots at 80°.
        VtgMessage vtg = msg("$GPVTG,271.3,T,285.6,M,12.5,N,23.2,K,D*2E");
        // parsed first, so the updates below are well inside the 1 s age
        GeodePosition p = new GeodePosition(1000);
        p.updateFromMessage(gga);
        p.updateFromMessage(gsa);
        p.updateFromMessage(gst);
        p.updateFromMessage(rre);
        p.updateFromMessage(rmc10);
        p.updateFromMessage(vtg);
        // The RMC received after the VTG must still not replace its speed.
        p.updateFromMessage(rmc11);

        assertEquals(45.5012345, p.getLatitude(), 1e-7);
        assertEquals(FixQualityEnum.RTK, p.getFixQuality());
        assertEquals(0.9f, p.getHdop(), 1e-6);          // GGA HDOP beats GSA
        assertEquals(1.8f, p.getPdop(), 1e-6);
        assertEquals(1.5f, p.getVdop(), 1e-6);
        assertEquals(1.732f, p.get3DRms(), 1e-3);       // sqrt((1 + 4 + 4) / 3)
        assertEquals(0.84f, p.getEhe(), 1e-6);
        assertEquals(1.52f, p.getEve(), 1e-6);
        assertEquals(12.5f, p.getSpeedKnots(), 1e-6);   // VTG beats RMC (before and after it)
        assertEquals(271.3f, p.getTrueHeading(), 1e-4);
        assertTrue(p.hasSpeed(1000) && p.hasHdop(1000) && p.hasCoordinates(1000));

        Thread.sleep(1100); // the app's classes read the real clock
        // With a 1000 ms limit, each value updated 1.1 s ago counts as stale.
        assertFalse(p.hasSpeed(1000) || p.hasHdop(1000) || p.hasCoordinates(1000) || p.hasEhe(1000));
        // The no-argument checks ignore age, so the stale values are still held.
        assertTrue(p.hasSpeed() && p.hasHdop());
        // aged out: the weaker sources may now replace them
        p.updateFromMessage(rmc11);
        p.updateFromMessage(gsa);
        assertEquals(11.0f, p.getSpeedKnots(), 1e-6);
        assertEquals(80.0f, p.getTrueHeading(), 1e-6);
        assertEquals(1.1f, p.getHdop(), 1e-6);
        assertTrue(p.hasSpeed(1000));
    }

    @Test
    public void utcTimeBeforeAndAfterTen() throws Exception {
        GeodePosition p = new GeodePosition();
        // The hour has no leading zero, so 093015.50 reads "9:30:15.50", while two-digit hours
        // stay as they are.
        p.updateFromMessage((GgaMessage) msg("$GPGGA,093015.50,,,,,0,00,,,M,,M,,*66"));
        assertEquals("9:30:15.50", p.getTimeString());
        p.updateFromMessage((GgaMessage) msg("$GPGGA,123519.00,,,,,0,00,,,M,,M,,*66"));
        assertEquals("12:35:19.00", p.getTimeString());
        p.updateFromMessage((GgaMessage) msg("$GPGGA,141523.40,,,,,0,00,,,M,,M,,*66"));
        assertEquals("14:15:23.40", p.getTimeString());
    }

    @Test
    public void staticHoldUnitConversions() {
        // The feet setting is written to PREFERENCES before the configuration is built, so that it
        // applies to the parameters.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString(GeodeSettings.UNITS, GeodeSettings.Units.FEET).commit();
        StaticHoldThresholdConfiguration config = new StaticHoldThresholdConfiguration();
        StringConfigurationParameter threshold = config.getStaticHoldThresholdParameter();
        NumericConfigurationParameter distance = config.getStaticHoldDistanceParameter();
        // 224 cm/s is 224 / 44.704 ≈ 5.01 mph, shown as "5.0", and 224 × 0.036 ≈ 8.06 km/h, shown
        // as "8.1".
        threshold.setValue(new UnitValue(224, Unit.CentimetersPerSecond));
        // With feet set, 200 m is read back as yards: 200 / 0.9144 ≈ 218.7, rounded to 219.
        distance.setValue(new UnitValue(200, Unit.Meter));
        assertEquals("5.0", threshold.getText(UnitSystem.Imperial));
        assertEquals("8.1", threshold.getText(UnitSystem.Metric));
        assertEquals(219, distance.getValue());
        // The accepted limit lies near 255 cm/s: 5.7 mph ≈ 254.8 and 9.18 km/h ≈ 255.0 pass, while
        // 5.8 mph ≈ 259.3 and 9.2 km/h ≈ 255.6 fail, as do negative and non-numeric input.
        assertTrue(threshold.isValid("5.7", UnitSystem.Imperial) && threshold.isValid("9.18", UnitSystem.Metric));
        assertFalse(threshold.isValid("5.8", UnitSystem.Imperial) || threshold.isValid("9.2", UnitSystem.Metric)
                || threshold.isValid("-1", UnitSystem.Metric) || threshold.isValid("x", UnitSystem.Metric));

        // what save() sends: 4.5 mph = 201.168 cm/s, 200 yd = 182.88 m
        threshold.setText("4.5", UnitSystem.Imperial);
        distance.setValue(200);
        List<ReceiverCommand> sent = new ArrayList<>();
        // The lambda records every command save() sends and reports success for each one.
        config.save(command -> { sent.add(command); return CommandResult.success(); });
        byte[] frame = sent.get(0).getBytes();
        // The frame has a 6-byte header before its payload; payload byte 22 holds the threshold
        // rounded to 201 cm/s.
        assertEquals(201, frame[6 + 22] & 0xFF);
        // Payload bytes 28 and 29 hold the distance as a little-endian 16-bit value, 182.88 m
        // rounded to 183.
        assertEquals(183, (frame[6 + 28] & 0xFF) | (frame[6 + 29] & 0xFF) << 8);
    }
}
