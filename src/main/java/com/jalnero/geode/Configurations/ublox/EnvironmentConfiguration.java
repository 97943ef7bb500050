/*
 * Lets the user pick the receiver's dynamic platform model from a localized list. refresh polls
 * the navigation settings and, on success, selects the reported model in the inner pick list. save
 * reads the selection back, casts it to the platform model and sends it on a navigation engine
 * settings command. The inner list class supplies a display name, a description and an eligibility
 * test for each model. It is bound to the enclosing configuration instance, so it can only be
 * created through one.
 */
package com.jalnero.geode.Configurations.ublox;

import android.util.Log;

import com.jalnero.geode.Commands.UBlox.DynamicPlatformModel;
import com.jalnero.geode.Commands.UBlox.NavigationEngineSettingsCommand;
import com.jalnero.geode.Commands.UBlox.PollNavigationSettingsCommand;
import com.jalnero.geode.Configurations.EnumPickListConfigurationParameter;
import com.jalnero.geode.Configurations.ReceiverConfiguration;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.LocalizationHelper;

/**
 * Configures the UBlox environment (dynamic platform model).
 */
public class EnvironmentConfiguration extends ReceiverConfiguration {

    public static final String KEY = "Environment";
    /**
     * Created with the enclosing instance; the constructor then registers it as the
     * configuration's only parameter.
     */
    private UBloxPlatformPickList mPickList = new UBloxPlatformPickList();

    public EnvironmentConfiguration()
    {
        super(KEY, LocalizationHelper.getString(R.string.Environment), LocalizationHelper.getString(R.string.EnvironmentDescription));

        addParameter(mPickList);
    }

    @Override
    public void refresh(GnssReceiver receiver)
    {
        PollNavigationSettingsCommand command = new PollNavigationSettingsCommand();
        if(receiver.sendCommand(command).succeeded()) {
            mPickList.select(command.getPlatformModel());
        }
    }

    @Override
    public void save(GnssReceiver receiver)
    {
        // With no selection nothing is sent; the method only logs a warning and returns.
        if(mPickList.getSelectedItem() == null)
        {
            Log.w("UBX", "Failed to save environment setting because no option was selected.");
            return;
        }

        NavigationEngineSettingsCommand command = new NavigationEngineSettingsCommand();
        // The cast relies on the pick list holding only DynamicPlatformModel items.
        command.setPlatformModel((DynamicPlatformModel)mPickList.getSelectedItem().getItem());

        receiver.sendCommand(command);
    }


    public class UBloxPlatformPickList extends EnumPickListConfigurationParameter<DynamicPlatformModel>
    {

        public UBloxPlatformPickList() {
            // Passes the outer configuration to the base parameter, which ties this list to it.
            super(EnvironmentConfiguration.this);
        }

        @Override
        protected String getDisplayValue(DynamicPlatformModel model) {
            // Every model has a localized name; a value added to the enum without a case here
            // throws.
            switch(model) {
                case Portable: return LocalizationHelper.getString(R.string.Portable);
                case Stationary: return LocalizationHelper.getString(R.string.Stationary);
                case Pedestrian: return LocalizationHelper.getString(R.string.Pedestrian);
                case Automotive: return LocalizationHelper.getString(R.string.Automotive);
                case Sea: return LocalizationHelper.getString(R.string.Sea);
                case Airborne1G: return LocalizationHelper.getString(R.string.Air1G);
                case Airborne2G: return LocalizationHelper.getString(R.string.Air2G);
                case Airborne4G: return LocalizationHelper.getString(R.string.Air4G);
                default:
                    throw new IllegalArgumentException("Unknown dynamic platform model.");
            }
        }

        @Override
        protected boolean isEligible(DynamicPlatformModel model) {
            // Only Portable, Pedestrian and Automotive are eligible; the other five models get
            // names and descriptions but return false here.
            switch(model) {
                case Portable:
                case Pedestrian:
                case Automotive: return true;
                default: return false;
            }
        }

        @Override
        protected String getDescription(DynamicPlatformModel model)
        {
            // Mirrors the display switch, mapping each model to its localized description and
            // throwing for any unlisted value.
            switch(model) {
                case Portable: return LocalizationHelper.getString(R.string.PortableDescription);
                case Stationary: return LocalizationHelper.getString(R.string.StationaryDescription);
                case Pedestrian: return LocalizationHelper.getString(R.string.PedestrianDescription);
                case Automotive: return LocalizationHelper.getString(R.string.AutomotiveDescription);
                case Sea: return LocalizationHelper.getString(R.string.SeaDescription);
                case Airborne1G: return LocalizationHelper.getString(R.string.Airborne1GDescription);
                case Airborne2G: return LocalizationHelper.getString(R.string.Airborne2GDescription);
                case Airborne4G: return LocalizationHelper.getString(R.string.Airborne4GDescription);
                default:
                    throw new IllegalArgumentException("Unknown dynamic platform model.");
            }
        }
    }
}
