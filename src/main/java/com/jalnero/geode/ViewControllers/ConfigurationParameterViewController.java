package com.jalnero.geode.ViewControllers;

import com.jalnero.geode.GnssReceiver;

/**
 * Base of the controllers that show one parameter (or a block of them) inside a configuration
 * form. refresh and save may be called off the UI thread.
 */
public abstract class ConfigurationParameterViewController {

    /** Copies the parameter values into the views. */
    public abstract void refresh(GnssReceiver receiver);

    /** Copies the view values into the parameters; sending them is the configuration's job. */
    public abstract void save(GnssReceiver receiver);

    /** Whether the views hold values the parameters accept. */
    public abstract boolean canSave(GnssReceiver receiver);
}
