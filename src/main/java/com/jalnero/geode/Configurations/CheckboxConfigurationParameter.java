package com.jalnero.geode.Configurations;

/**
 * Boolean parameter shown as a checkbox. The state is read from worker threads, hence volatile.
 */
public class CheckboxConfigurationParameter extends ConfigurationParameter {
    private volatile boolean mChecked;

    public CheckboxConfigurationParameter(ReceiverConfiguration owner, boolean checked, String displayName, String description) {
        super(owner, displayName, description);
        mChecked = checked;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.CheckBox;
    }
}
