package com.jalnero.geode.Configurations;

/**
 * Base of every configuration parameter. The owner adds its parameters itself (addParameter), so
 * a parameter never registers with it.
 */
public abstract class ConfigurationParameter {

    /** How a parameter is rendered; ConfigurationViewController switches on it. */
    public enum ParameterType { StringEntry, DecimalEntry, NumericEntry, CheckBox, PickList, Button }

    private final String mDisplayName;
    protected String mDescription;

    /**
     * The owner is usually passed as "this" from a field initialiser; nothing reads it, so it is
     * not kept. A null description means no description row is shown.
     */
    protected ConfigurationParameter(ReceiverConfiguration owner, String displayName, String description) {
        mDisplayName = displayName;
        mDescription = description;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDescription() {
        return mDescription;
    }

    public abstract ParameterType getParameterType();
}
