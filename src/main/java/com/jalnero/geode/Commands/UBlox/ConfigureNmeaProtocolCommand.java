package com.jalnero.geode.Commands.UBlox;

import com.jalnero.geode.Utility.ByteHelper;

/**
 * Set form of CFG-NMEA. With a two-byte bdsTalkerId the 20-byte V1 payload is sent, otherwise the
 * 12-byte V0 one, so the length matches what the receiver answered to the poll.
 */
public class ConfigureNmeaProtocolCommand extends ConfigureCommand {

    /** For unparcelling only; restore() brings the payload back. */
    private ConfigureNmeaProtocolCommand() {
        super(PollNmeaProtocolCommand.CfgNmea, false, true);
    }

    public ConfigureNmeaProtocolCommand(byte filter, byte nmeaVersion, byte maxNumSv, byte flags, int gnssToFilter,
                                        byte svNumbering, byte mainTalkerId, byte gsvTalkerId, byte[] bdsTalkerId) {
        this();
        boolean v1 = bdsTalkerId != null && bdsTalkerId.length == 2;
        byte[] payload = new byte[v1 ? PollNmeaProtocolCommand.V1_LENGTH : PollNmeaProtocolCommand.V0_LENGTH];
        payload[0] = filter;
        payload[1] = nmeaVersion;
        payload[2] = maxNumSv;
        payload[3] = flags;
        ByteHelper.toBytesLE(gnssToFilter, payload, 4);
        payload[8] = svNumbering;
        payload[9] = mainTalkerId;
        payload[10] = gsvTalkerId;
        if (v1) {
            payload[11] = 1;
            payload[12] = bdsTalkerId[0];
            payload[13] = bdsTalkerId[1];
        }
        setPayload(payload);
    }
}
