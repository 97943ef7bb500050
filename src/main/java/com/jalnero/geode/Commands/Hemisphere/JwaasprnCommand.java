package com.jalnero.geode.Commands.Hemisphere;

import com.jalnero.geode.Utility.GeodeSettings;

/**
 * "$JWAASPRN" asks for the SBAS satellites ("$>JWAASPRN,..."); createSet selects them by system.
 * The PRNs match the checks in JwaasprnMessage.
 */
public class JwaasprnCommand extends HemisphereCommand {
    private JwaasprnCommand() {
        super("JWAASPRN");
    }

    private JwaasprnCommand(Object... fields) {
        super("JWAASPRN", fields);
    }

    public static JwaasprnCommand createQuery() {
        return new JwaasprnCommand();
    }

    /**
     * tag is a GeodeSettings.Sbas value. None sends PRNs 0,0,0; Auto and any other tag send AUTO.
     */
    public static JwaasprnCommand createSet(String tag) {
        if (GeodeSettings.Sbas.EGNOS.equals(tag))
            return new JwaasprnCommand(120, 124, 126);
        if (GeodeSettings.Sbas.WAAS.equals(tag))
            return new JwaasprnCommand(133, 135, 138);
        if (GeodeSettings.Sbas.MSAS.equals(tag))
            return new JwaasprnCommand(129, 137);
        if (GeodeSettings.Sbas.GAGAN.equals(tag))
            return new JwaasprnCommand(127);
        if (GeodeSettings.Sbas.SDCM.equals(tag))
            return new JwaasprnCommand(125, 141, 140);
        if (GeodeSettings.Sbas.NONE.equals(tag))
            return new JwaasprnCommand(0, 0, 0);
        return new JwaasprnCommand("AUTO");
    }
}
