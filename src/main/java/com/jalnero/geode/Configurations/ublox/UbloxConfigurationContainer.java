package com.jalnero.geode.Configurations.ublox;

import com.jalnero.geode.Configurations.ConfigurationContainer;
import com.jalnero.geode.Configurations.ConfigurationGroup;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.LocalizationHelper;

/**
 * The u-blox configurations: a root group with a "Navigation" subgroup (the CFG-NAV5 settings)
 * and an "NMEA" subgroup (CFG-NMEA). The configurations read localized strings as they are built,
 * so create this only once LocalizationHelper is initialised.
 */
public class UbloxConfigurationContainer extends ConfigurationContainer {

    public UbloxConfigurationContainer() {
        ConfigurationGroup navigation = new ConfigurationGroup("Navigation", LocalizationHelper.getString(R.string.config_group_navigation));
        navigation.addConfiguration(new EnvironmentConfiguration());
        navigation.addConfiguration(new ElevationMaskAngleConfiguration());
        navigation.addConfiguration(new StaticHoldThresholdConfiguration());

        ConfigurationGroup nmea = new ConfigurationGroup("NMEA", LocalizationHelper.getString(R.string.config_group_nmea));
        nmea.addConfiguration(new NmeaTalkerConfiguration());

        ConfigurationGroup root = new ConfigurationGroup(ROOT, LocalizationHelper.getString(R.string.config_group_root));
        root.addChild(navigation);
        root.addChild(nmea);
        addGroup(root);
    }
}
