/*
 * Checks that NmeaMessage.parseString handles NMEA sentences and "$>" receiver replies, including
 * empty fields, a checksum glued to the last field and field counts that vary. It also checks that
 * a parsed message and a list of receiver commands come back unchanged through Android Parcel
 * round trips. The generic parse helper casts to whatever type the call site expects, so a wrong
 * message class fails there as a ClassCastException. Robolectric supplies working Parcel and
 * Intent classes off device.
 */
package com.jalnero.geode.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import com.jalnero.geode.Commands.Hemisphere.JascMsgCommand;
import com.jalnero.geode.Commands.Hemisphere.JnpCommand;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.Commands.UBlox.NavigationEngineSettingsCommand;
import com.jalnero.geode.GeodeService;
import com.jalnero.geode.Utility.FixQualityEnum;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing of sentences and receiver replies, and parcelling (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Differential fix (quality 2) at 45°30.07407' N, 73°36.14074' W; its last field, 0133, is the
     * station id, and the checksum follows it directly.
     */
    private static final String GGA_FIX = "$GPGGA,093015.50,4530.07407,N,07336.14074,W,2,12,0.9,50.000,M,-32.1,M,3.0,0133*4B";

    @SuppressWarnings("unchecked")
    private static <T> T parse(String line) throws Exception {
        // Unchecked cast: the type is inferred from the assignment or cast at each call, so a
        // mismatch surfaces at that call, not here.
        return (T) NmeaMessage.parseString(line);
    }

    @Test
    public void ggaWithoutFixAndChecksumAfterTheLastField() throws Exception {
        // the checksum that ends the line is not part of the last field
        assertEquals("0133", ((GgaMessage) parse(GGA_FIX + "\r\n")).getDiffId());

        // No-fix GGA: only the time is filled, every position and correction field is empty and
        // the quality field is 0.
        GgaMessage none = parse("$GPGGA,093016.00,,,,,0,00,,,M,,M,,*66");
        assertTrue(none.hasUtcTime());
        assertFalse(none.hasLatitude() || none.hasLongitude() || none.hasHdop() || none.hasAltitude()
                || none.hasGeoSep() || none.hasDiffAge() || none.hasDiffId());
        assertEquals(FixQualityEnum.INVALID, none.getFixQuality());
        // too short to be a GGA
        assertEquals(null, NmeaMessage.parseString("$GPGGA,093016.00,,,*00"));
    }

    @Test
    public void rmcWithoutFixAndRrePairCount() throws Exception {
        RmcMessage still = parse("$GPRMC,093015.50,V,,,,,,,010124,,,N*4F");
        assertFalse(still.hasSpeed() || still.hasHeading());

        // the pair count varies: the errors are the last two fields
        RreMessage rre = parse("$GPRRE,3,05,0.2,12,-0.1,24,0.3,0.84,1.52*70");
        assertEquals(0.84, rre.getHorizontalError(), 1e-9);
        assertEquals(1.52, rre.getVertError(), 1e-9);
        // One pair (05, 0.2), then an empty horizontal error and a vertical error of 2.0, with no
        // checksum at all.
        RreMessage one = parse("$GPRRE,1,05,0.2,,2.0");
        assertFalse(one.hasHorizError());
        assertTrue(one.hasVertError());
    }

    @Test
    public void gsaWithAndWithoutTheSystemId() throws Exception {
        // NMEA 4.10 ends with the system id; an earlier GSA, 18 fields, ends with VDOP
        String fields = "A,3,02,05,07,09,13,15,18,21,26,29,30,31,1.8,0.9,1.5";
        // The GN line carries a 19th field (system id 1) and the GP line stops at VDOP, so only
        // the first one should report a system id.
        for (String gsa : new String[] {"$GNGSA," + fields + ",1*00", "$GPGSA," + fields + "*00"}) {
            GsaMessage m = parse(gsa);
            assertEquals(1.8f, m.getPdop(), 1e-6);
            assertEquals(0.9f, m.getHdop(), 1e-6);
            assertEquals(1.5f, m.getVdop(), 1e-6);
            assertEquals(12, m.getSatellites().size());
            assertEquals(gsa.startsWith("$GN"), m.hasGsid());
        }
    }

    @Test
    public void receiverRepliesNoJobReaches() throws Exception {
        try {
            ((JshowMessage) parse("$>JSHOW,XYZ,1")).getChild();
            fail("unknown JSHOW child");
        } catch (ParseException expected) {
        }
        // no rate code: the base rate
        assertEquals(5, ((JkMessage) parse("$>JK,SHOW,01/01/3000,0")).getMaxRate());
        // An include list naming SBAS and rtcm3 is expected to count as NTRIP but not as
        // automatic.
        JdiffxMessage ntrip = parse("$>JDIFFX,INCLUDE,SBAS,rtcm3");
        assertTrue(ntrip.isNtrip());
        assertFalse(ntrip.isAuto());
        assertTrue(NmeaMessage.parseString("$>STARTED") instanceof StartedMessage);
        assertFalse(((JwaasprnMessage) parse("$>JWAASPRN")).isGagan());
        // An unrecognized proprietary sentence still parses to an UnknownMessage instead of null,
        // unlike a GGA that is too short.
        assertTrue(NmeaMessage.parseString("$PXYZ,1,2") instanceof UnknownMessage);
    }

    @Test
    public void parcelRoundTripOfAMessageAndACommandList() throws Exception {
        Parcel p = Parcel.obtain();
        p.writeParcelable(NmeaMessage.parseString(GGA_FIX), 0);
        // Rewind before reading; otherwise the read would start after the data just written.
        p.setDataPosition(0);
        GgaMessage back = p.readParcelable(NmeaMessage.class.getClassLoader());
        p.recycle();
        // 073 36.14074 W gives -(73 + 36.14074 / 60) = -73.6023457 to seven decimals, so the
        // coordinate and the station id survive the parcel.
        assertEquals(-73.6023457, back.getLongitude(), 1e-7);
        assertEquals("0133", back.getDiffId());

        NavigationEngineSettingsCommand nav5 = new NavigationEngineSettingsCommand();
        nav5.setStaticHold(224, 183);
        ArrayList<ReceiverCommand> sent = new ArrayList<>(Arrays.asList(
                JascMsgCommand.createSet("GP", "GGA", 1, "PORTA"), JnpCommand.createQuery(), nav5));
        Intent intent = new Intent().putParcelableArrayListExtra(GeodeService.COMMAND_LIST, sent);
        p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Sets the loader that the extras use when they are unparcelled on the next get, so the
        // command subclasses can be resolved.
        received.setExtrasClassLoader(ReceiverCommand.class.getClassLoader());
        ArrayList<ReceiverCommand> got = received.getParcelableArrayListExtra(GeodeService.COMMAND_LIST);
        assertEquals(sent.size(), got.size());
        // Each command must come back as the same subclass with identical bytes, which covers the
        // u-blox settings, the JASC set and the JNP query alike.
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(sent.get(i).getClass(), got.get(i).getClass());
            assertArrayEquals(sent.get(i).getBytes(), got.get(i).getBytes());
        }
    }
}
