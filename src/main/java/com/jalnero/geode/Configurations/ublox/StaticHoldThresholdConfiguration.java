/*
 * Configures the receiver's static hold with a distance parameter and a speed threshold parameter.
 * refresh polls the navigation settings and loads the threshold in centimeters per second and the
 * distance in meters. save converts both back, rounds them to whole numbers and sends them
 * together on one navigation engine settings command. The threshold is free text, checked by
 * validateStaticHoldThreshold through a predicate over the text and the current unit system.
 */
package com.jalnero.geode.Configurations.ublox;

import android.util.Pair;

import com.google.common.base.Predicate;
import com.jalnero.geode.Commands.UBlox.NavigationEngineSettingsCommand;
import com.jalnero.geode.Commands.UBlox.PollNavigationSettingsCommand;
import com.jalnero.geode.Configurations.NumericConfigurationParameter;
import com.jalnero.geode.Configurations.ReceiverConfiguration;
import com.jalnero.geode.Configurations.StringConfigurationParameter;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.LocalizationHelper;
import com.jalnero.geode.Utility.Unit;
import com.jalnero.geode.Utility.UnitSystem;
import com.jalnero.geode.Utility.UnitValue;

public class StaticHoldThresholdConfiguration extends ReceiverConfiguration {

    public final static String KEY = "StaticHoldThreshold";
    private NumericConfigurationParameter mStaticHoldDistanceParameter = new NumericConfigurationParameter(this, 0, LocalizationHelper.getString(R.string.Distance), LocalizationHelper.getString(R.string.StaticHoldDistanceDescription));
    private StringConfigurationParameter mStaticHoldThresholdParameter;

    public StaticHoldThresholdConfiguration() {
        super(KEY, LocalizationHelper.getString(R.string.StaticHold), LocalizationHelper.getString(R.string.StaticHoldDescription));

        mStaticHoldDistanceParameter.setImperialUnit(Unit.Yard);
        mStaticHoldDistanceParameter.setMetricUnit(Unit.Meter);
        // Distance is shown in yards or meters and limited to 1 through 200.
        mStaticHoldDistanceParameter.setMinValue(1);
        mStaticHoldDistanceParameter.setMaxValue(200);
        addParameter(mStaticHoldDistanceParameter);

        // The predicate hands each entered string and unit system to the validator; the threshold
        // uses mph or km/h with the format string "%.1f".
        mStaticHoldThresholdParameter = new StringConfigurationParameter(this,
                LocalizationHelper.getString(R.string.Threshold),
                new Predicate<Pair<String, UnitSystem>>() {
            @Override
            public boolean apply(Pair<String, UnitSystem> input) {
                return validateStaticHoldThreshold(input.first, input.second);
            }
        }, Unit.MilesPerHour, Unit.KilometersPerHour, "%.1f");
        mStaticHoldThresholdParameter.setDescription(LocalizationHelper.getString(R.string.StaticHoldThresholdDescription));
        addParameter(mStaticHoldThresholdParameter);
    }

    @Override
    public void refresh(GnssReceiver receiver) {
        PollNavigationSettingsCommand command = new PollNavigationSettingsCommand();

        if(receiver.sendCommand(command).succeeded()) {
            mStaticHoldThresholdParameter.setValue(new UnitValue(command.getStaticHoldThreshold(), Unit.CentimetersPerSecond));
            // Both values are set only when the poll succeeds; otherwise they keep their previous
            // contents.
            mStaticHoldDistanceParameter.setValue(new UnitValue(command.getStaticHoldMaxDist(), Unit.Meter));
        }
    }

    @Override
    public void save(GnssReceiver receiver) {
        NavigationEngineSettingsCommand command = new NavigationEngineSettingsCommand();

        // Convert to the command's units (cm/s and meters) and round to integers.
        double threshold = mStaticHoldThresholdParameter.getUnitValue().convertTo(Unit.CentimetersPerSecond).toDouble();
        double distance = mStaticHoldDistanceParameter.getUnitValue().convertTo(Unit.Meter).toDouble();

        // For example, 5 mph is about 223.5 cm/s and is sent as 224.
        command.setStaticHold((int)Math.round(threshold), (int)Math.round(distance));
        receiver.sendCommand(command);
    }

    /**
     * Returns false for text that does not parse as a number. Otherwise it accepts 0 up to the
     * limit inclusive: 5.7 in imperial and 9.18 in metric, which both come to about 255 cm/s. Any
     * other unit system throws.
     */
    private boolean validateStaticHoldThreshold(String value, UnitSystem unitSystem) {
        double dValue;
        try {
            dValue = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return false;
        }

        switch(unitSystem) {
            case Imperial: return !(dValue > 5.7 || dValue < 0);
            case Metric: return !(dValue > 9.18 || dValue < 0);
            default:
                throw new UnsupportedOperationException("Unknown unit type.");
        }
    }

    /**
     * Returns the distance parameter object held by this configuration.
     */
    public NumericConfigurationParameter getStaticHoldDistanceParameter() {
        return mStaticHoldDistanceParameter;
    }

    public StringConfigurationParameter getStaticHoldThresholdParameter() {
        return mStaticHoldThresholdParameter;
    }
}
