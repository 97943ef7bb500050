/*
 * Reads and writes the NMEA talker ID the receiver puts on its sentences. refresh polls the NMEA
 * protocol settings, maps the main talker byte to a talker ID and selects it in the pick list.
 * save polls the same settings again and sends a configure command that carries back the polled
 * filter, flags, satellite limits, numbering and BeiDou talker ID. In that command the version is
 * re-encoded into one byte, and only the main and GSV talker IDs are replaced from the current
 * selection. If the poll fails in either method, nothing is selected or sent.
 */
package com.jalnero.geode.Configurations.ublox;

import android.util.Log;

import com.jalnero.geode.Commands.UBlox.ConfigureNmeaProtocolCommand;
import com.jalnero.geode.Commands.UBlox.PollNmeaProtocolCommand;
import com.jalnero.geode.Configurations.EnumPickListConfigurationParameter;
import com.jalnero.geode.Configurations.ReceiverConfiguration;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.LocalizationHelper;
import com.jalnero.geode.Utility.NmeaTalkerId;
import com.jalnero.geode.Version;

public class NmeaTalkerConfiguration extends ReceiverConfiguration {

    public static final String KEY = "NmeaTalker";
    private NmeaTalkerParameter mTalker = new NmeaTalkerParameter();

    public NmeaTalkerConfiguration()
    {
        super(KEY, LocalizationHelper.getString(R.string.NMEATalkerId), LocalizationHelper.getString(R.string.NMEATalkerIdDescription));

        addParameter(mTalker);
    }

    @Override
    public void refresh(GnssReceiver receiver)
    {
        PollNmeaProtocolCommand command = new PollNmeaProtocolCommand();
        if(receiver.sendCommand(command).succeeded()) {
            NmeaTalkerId talkerId;
            try {
                // An id byte with no matching talker ID falls back to Auto after logging the raw
                // byte as an integer, so the list still gets a selection.
                talkerId = NmeaTalkerId.fromId(command.getMainTalkerId());
            } catch(IllegalArgumentException iae) {
                Log.e("UBX", "Got unknown NMEA talker id: " + (int)command.getMainTalkerId());
                talkerId = NmeaTalkerId.Auto;
            }

            Log.i("UBX", String.format("Current talker ID: %s", talkerId));

            mTalker.select(talkerId);
        }
    }

    @Override
    public void save(GnssReceiver receiver)
    {
        // With no selection, as after a failed refresh poll, nothing is sent, as for the
        // environment setting.
        if(mTalker.getSelectedItem() == null)
        {
            Log.w("UBX", "Failed to save NMEA talker ID because no option was selected.");
            return;
        }

        // The current settings are polled first so the configure command can carry them back
        // unchanged; only the talker fields differ.
        PollNmeaProtocolCommand command = new PollNmeaProtocolCommand();
        if(receiver.sendCommand(command).succeeded()) {
            NmeaTalkerId talkerId = (NmeaTalkerId)mTalker.getSelectedItem().getItem();
            byte talkerIdByte = talkerId.getId();
            // Auto sends gsvTalkerId as 0; any specific talker sends 1.
            byte gsvTalkerId = (byte)(talkerId == NmeaTalkerId.Auto ? 0 : 1);
            Log.i("UBX", String.format("Updating talker ID to %s", talkerId));
            receiver.sendCommand(new ConfigureNmeaProtocolCommand(
                    command.getFilter(),
                    encodeVersion(command.getNmeaVersion()),
                    command.getMaxNumSv(),
                    command.getFlags(),
                    command.getGnssToFilter(),
                    command.getSvNumbering(),
                    talkerIdByte,
                    gsvTalkerId,
                    command.getBdsTalkerId()));
        }
    }

    /**
     * Packs the major number into the high four bits and the minor into the low four; version 4.1
     * becomes 0x41, or 65. Each part is masked to four bits, so a major of 17 would encode as 1.
     */
    private byte encodeVersion(Version version) {
        return (byte)(((version.getMajor() & 0xF) << 4) | (version.getMinor() & 0xF));
    }

    /**
     * Pick list of talker IDs bound to the enclosing configuration; save casts its selected item
     * back to NmeaTalkerId.
     */
    public class NmeaTalkerParameter extends EnumPickListConfigurationParameter<NmeaTalkerId> {
        public NmeaTalkerParameter() {
            super(NmeaTalkerConfiguration.this);
        }

        @Override
        protected String getDisplayValue(NmeaTalkerId talkerId) {
            // Only Auto is localized; the fixed IDs show as their two-letter prefixes, and
            // unlisted values throw.
            switch(talkerId) {
                case Auto: return LocalizationHelper.getString(R.string.Auto);
                case Gp: return "GP";
                case Gl: return "GL";
                case Gn: return "GN";
                case Ga: return "GA";
                case Gb: return "GB";
                default:
                    throw new IllegalArgumentException("Unknown NmeaTalkerId value.");
            }
        }

        @Override
        protected String getDescription(NmeaTalkerId talkerId) {
            // Ga and Gb, and any other unlisted value, have no description and return null.
            switch(talkerId) {
                case Auto: return LocalizationHelper.getString(R.string.TalkerIdAutoDescription);
                case Gp: return LocalizationHelper.getString(R.string.TalkerIdGpDescription);
                // TODO: localize this
                case Gl: return "Selecting this ensures the GLONASS constellation is active.  Sets the \u201cGL\u201d Talker ID prefix in any enabled and compatible NMEA strings for GLONASS-enabled receivers";
                case Gn: return LocalizationHelper.getString(R.string.TalkerIdGnDescription);
                default: return null;
            }

        }

        @Override
        protected boolean isEligible(NmeaTalkerId item) {
            // Only Gp, Auto and Gn are offered; Gl, Ga and Gb have display names, and Gl even a
            // description, but they are not eligible.
            switch(item) {
                case Gp:
                case Auto:
                case Gn: return true;
                default: return false;
            }
        }
    }
}
