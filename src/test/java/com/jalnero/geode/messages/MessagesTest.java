package com.jalnero.geode.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import com.jalnero.geode.Commands.Hemisphere.JascMsgCommand;
import com.jalnero.geode.Commands.Hemisphere.JdiffCommand;
import com.jalnero.geode.Commands.Hemisphere.JnpCommand;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.Commands.UBlox.NavigationEngineSettingsCommand;
import com.jalnero.geode.GeodeService;
import com.jalnero.geode.Utility.FixQualityEnum;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing of sentences and receiver replies, parcelling, and the command lines sent (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String GGA_FIX = "$GPGGA,093015.50,4530.07407,N,07336.14074,W,2,12,0.9,50.000,M,-32.1,M,3.0,0133*4B";

    @SuppressWarnings("unchecked")
    private static <T> T parse(String line) throws Exception {
        return (T) NmeaMessage.parseString(line);
    }

    /** The child of a "$>JSHOW,<child>,..." line. */
    @SuppressWarnings("unchecked")
    private static <T> T child(String line) throws Exception {
        return (T) ((JshowMessage) parse(line)).getChild();
    }

    @Test
    public void ggaWithAndWithoutFix() throws Exception {
        GgaMessage fix = parse(GGA_FIX + "\r\n");
        assertEquals(45.5012345, fix.getLatitude(), 1e-7);
        assertEquals(-73.6023457, fix.getLongitude(), 1e-7);
        assertEquals(FixQualityEnum.DGPS, fix.getFixQuality());
        assertEquals(12, fix.getNumSatellites());
        assertEquals(0.9f, fix.getHdop(), 1e-6);
        assertEquals(50.0, fix.getAltitude(), 1e-9);
        assertEquals(-32.1f, fix.getGeoSep(), 1e-6);
        assertEquals(3.0, fix.getDiffAge(), 1e-9);
        // the checksum that ends the line is not part of the last field
        assertEquals("0133", fix.getDiffId());
        assertEquals(93015.5f, fix.getUtcTime(), 1e-3);

        GgaMessage none = parse("$GPGGA,093016.00,,,,,0,00,,,M,,M,,*66");
        assertTrue(none.hasUtcTime());
        assertFalse(none.hasLatitude() || none.hasLongitude() || none.hasHdop() || none.hasAltitdue()
                || none.hasGeoSep() || none.hasDiffAge() || none.hasDiffId());
        assertEquals(FixQualityEnum.INVALID, none.getFixQuality());
        // too short to be a GGA
        assertEquals(null, NmeaMessage.parseString("$GPGGA,093016.00,,,*00"));
    }

    @Test
    public void gstRmcVtgAndRre() throws Exception {
        GstMessage gst = parse("$GPGST,093015.50,1.2,0.9,0.5,45.0,0.031,0.024,0.058*6A");
        assertEquals(1.2f, gst.getRms(), 1e-6);
        assertEquals(0.031, gst.getLatError(), 1e-9);
        assertEquals(0.024, gst.getLngError(), 1e-9);
        assertEquals(0.058f, gst.getAltError(), 1e-6);

        RmcMessage rmc = parse("$GPRMC,093015.50,A,4530.07407,N,07336.14074,W,12.5,271.3,010124,,,D*6C");
        assertEquals(12.5, rmc.getSpeed(), 1e-9);
        assertEquals(271.3, rmc.getHeading(), 1e-9);
        RmcMessage still = parse("$GPRMC,093015.50,V,,,,,,,010124,,,N*4F");
        assertFalse(still.hasSpeed() || still.hasHeading());

        VtgMessage vtg = parse("$GPVTG,271.3,T,285.6,M,12.5,N,23.2,K,D*2E");
        assertEquals(271.3f, vtg.getHeading(), 1e-4);
        assertEquals(285.6f, vtg.getMagneticHeading(), 1e-4);
        assertEquals(12.5, vtg.getSpeed(), 1e-9);

        // the pair count varies: the errors are the last two fields
        RreMessage rre = parse("$GPRRE,3,05,0.2,12,-0.1,24,0.3,0.84,1.52*70");
        assertEquals(0.84, rre.getHorizontalError(), 1e-9);
        assertEquals(1.52, rre.getVertError(), 1e-9);
        RreMessage one = parse("$GPRRE,1,05,0.2,,2.0");
        assertFalse(one.hasHorizError());
        assertTrue(one.hasVertError());
    }

    @Test
    public void jshowChildrenByTypeAndPort() throws Exception {
        JshowAscMessage asc = child("$>JSHOW,ASC,GPGGA,1.0");
        assertTrue(asc.isThisPort());
        assertEquals("GPGGA", asc.getNmeaMessage());
        assertEquals("GP", asc.getTalkerId());
        assertEquals("GGA", asc.getNmea());
        assertEquals(1, asc.getRate());
        JshowAscMessage other = child("$>JSHOW,ASC,GPGSV,0.2,OTHER\r\n");
        assertFalse(other.isThisPort());
        assertEquals(0, other.getRate());

        JshowBaudMessage baud = child("$>JSHOW,BAUD,19200,OTHER");
        assertFalse(baud.isThisPort());
        assertEquals("19200", baud.getBaud());
        assertEquals(10, ((JshowMaskMessage) child("$>JSHOW,MASK,10.0")).getAngle());
        JshowBinMessage bin = child("$>JSHOW,BIN,95,1.0,OTHER");
        assertEquals(95, bin.getBinNumber());
        assertFalse(bin.isThisPort());
        try {
            child("$>JSHOW,XYZ,1");
            fail("unknown JSHOW child");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void receiverReplies() throws Exception {
        JkMessage jk = parse("$>JK,01/01/3000,1,1");
        assertTrue(jk.hasGlonass());
        assertEquals(10, jk.getMaxRate());
        JkMessage show = parse("$>JK,SHOW,01/01/3000,0");
        assertFalse(show.hasGlonass());
        assertEquals(5, show.getMaxRate());
        assertEquals(20, ((JkMessage) parse("$>JK,SHOW,01/01/3000,3,2")).getMaxRate());

        assertEquals(7, ((JnpMessage) parse("$>JNP,7")).getPrecision());

        JmodeMessage mode = parse("$>JMODE,TUNNEL,NO");
        assertEquals("TUNNEL", mode.getMode());
        assertFalse(mode.isEnabled());
        assertEquals(Arrays.asList("GLOFIX", "MIXED"), ((JmodesMessage) parse("$>JMODES,GLOFIX,MIXED\r\n")).getModes());
        assertEquals(Collections.emptyList(), ((JmodesMessage) parse("$>JMODES")).getModes());

        JdiffxMessage all = parse("$>JDIFFX,INCLUDE,ALL");
        assertTrue(all.isAuto());
        assertFalse(all.isNtrip());
        JdiffxMessage ntrip = parse("$>JDIFFX,INCLUDE,SBAS,rtcm3");
        assertTrue(ntrip.isNtrip());
        assertFalse(ntrip.isAuto());
        JdiffxMessage none = parse("$>JDIFFX,INCLUDE");
        assertFalse(none.isAuto() || none.isNtrip());

        assertTrue(NmeaMessage.parseString("$> Save Complete") instanceof SaveCompleteMessage);
        assertTrue(NmeaMessage.parseString("$>STARTED") instanceof StartedMessage);
        assertTrue(NmeaMessage.parseString("$PXYZ,1,2") instanceof UnknownMessage);
    }

    @Test
    public void parcelRoundTripOfAMessageAndACommandList() throws Exception {
        Parcel p = Parcel.obtain();
        p.writeParcelable(NmeaMessage.parseString(GGA_FIX), 0);
        p.setDataPosition(0);
        GgaMessage back = p.readParcelable(NmeaMessage.class.getClassLoader());
        p.recycle();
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
        received.setExtrasClassLoader(ReceiverCommand.class.getClassLoader());
        ArrayList<ReceiverCommand> got = received.getParcelableArrayListExtra(GeodeService.COMMAND_LIST);
        assertEquals(sent.size(), got.size());
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(sent.get(i).getClass(), got.get(i).getClass());
            assertArrayEquals(sent.get(i).getBytes(), got.get(i).getBytes());
        }
    }

    @Test
    public void commandLines() {
        assertEquals("$JASC,GPGGA,1,PORTA\r\n", line(JascMsgCommand.createSet("GP", "GGA", 1, "PORTA")));
        assertEquals("$JNP\r\n", line(JnpCommand.createQuery()));
        assertEquals("$JDIFF,INCLUDE,RTCM3,RTCM2,CMR,ROX\r\n", line(JdiffCommand.createSourceSet("NTRIP")));
    }

    private static String line(ReceiverCommand command) {
        return new String(command.getBytes(), StandardCharsets.US_ASCII);
    }
}
