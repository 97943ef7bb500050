package com.jalnero.geode.Configurations;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of configurations plus buttons to its subgroups. Both lists are never null, and the
 * children keep the order they were added in, which is the order of their buttons.
 */
public class ConfigurationGroup {
    private final String mKey;
    private final String mDisplayName;
    private final List<ReceiverConfiguration> mConfigurations = new ArrayList<>();
    private final List<ConfigurationGroup> mChildren = new ArrayList<>();

    public ConfigurationGroup(String key, String displayName) {
        mKey = key;
        mDisplayName = displayName;
    }

    public void addConfiguration(ReceiverConfiguration configuration) {
        mConfigurations.add(configuration);
    }

    public void addChild(ConfigurationGroup child) {
        mChildren.add(child);
    }

    public String getKey() {
        return mKey;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public List<ReceiverConfiguration> getConfigurations() {
        return mConfigurations;
    }

    public List<ConfigurationGroup> getChildren() {
        return mChildren;
    }
}
