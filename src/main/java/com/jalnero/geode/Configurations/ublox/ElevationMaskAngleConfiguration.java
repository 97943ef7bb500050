/*
 * Exposes the receiver's minimum satellite elevation as one numeric parameter limited to 0 through
 * 60. refresh polls the navigation settings and copies the reported minimum elevation into the
 * parameter only when the poll succeeds. save puts the parameter's value on a new navigation
 * engine settings command and sends it without checking the result.
 */
package com.jalnero.geode.Configurations.ublox;

import com.jalnero.geode.Commands.UBlox.NavigationEngineSettingsCommand;
import com.jalnero.geode.Commands.UBlox.PollNavigationSettingsCommand;
import com.jalnero.geode.Configurations.NumericConfigurationParameter;
import com.jalnero.geode.Configurations.ReceiverConfiguration;
import com.jalnero.geode.GnssReceiver;

public class ElevationMaskAngleConfiguration extends ReceiverConfiguration {

    public static final String KEY = "ElevationMask";
    NumericConfigurationParameter mParam = new NumericConfigurationParameter(this, 5, null, null);

    public ElevationMaskAngleConfiguration() {
        super(KEY, "Elevation Mask Angle",
                "Minimum elevation of a satellite above the horizon in order to be used in the navigation solution. Low elevation satellites may provide degraded accuracy, due to the long signal path through the atmosphere.");
        mParam.setMinValue(0);
        mParam.setMaxValue(60);

        addParameter(mParam);
    }

    @Override
    public void refresh(GnssReceiver receiver) {
        PollNavigationSettingsCommand command = new PollNavigationSettingsCommand();
        if(receiver.sendCommand(command).succeeded())
        {
            // On a failed poll the parameter keeps whatever value it held before.
            mParam.setValue(command.getMinElevation());
        }
    }

    @Override
    public void save(GnssReceiver receiver) {
        NavigationEngineSettingsCommand command = new NavigationEngineSettingsCommand();
        command.setMinElevation(mParam.getValue());

        receiver.sendCommand(command);
    }

}
