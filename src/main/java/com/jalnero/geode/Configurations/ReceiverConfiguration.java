package com.jalnero.geode.Configurations;

import com.jalnero.geode.GnssReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One receiver setting, made of parameters shown in the order they were added. refresh and save
 * do blocking receiver I/O and are called off the UI thread.
 */
public abstract class ReceiverConfiguration {
    private final String mName;
    private final String mDescription;
    private final List<ConfigurationParameter> mParameters = new ArrayList<>();

    /** Nothing looks a configuration up by its key, so the key is not kept. */
    public ReceiverConfiguration(String key, String name, String description) {
        mName = name;
        mDescription = description;
    }

    protected void addParameter(ConfigurationParameter parameter) {
        mParameters.add(parameter);
    }

    public List<ConfigurationParameter> getParameters() {
        return Collections.unmodifiableList(mParameters);
    }

    public String getName() {
        return mName;
    }

    /** A null description hides the description title. */
    public String getDescription() {
        return mDescription;
    }

    /** Reads the setting from the receiver into the parameters. */
    public abstract void refresh(GnssReceiver receiver);

    /** Writes the parameters' values to the receiver. */
    public abstract void save(GnssReceiver receiver);
}
