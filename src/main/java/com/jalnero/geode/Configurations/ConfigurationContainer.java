package com.jalnero.geode.Configurations;

import java.util.HashMap;
import java.util.Map;

/**
 * All configuration groups of a receiver, found by key. A receiver without configurations has an
 * empty container.
 */
public class ConfigurationContainer {
    /** Key of the top-level group. */
    public static final String ROOT = "Root";

    private final Map<String, ConfigurationGroup> mGroups = new HashMap<>();

    /**
     * Registers the group and, recursively, every subgroup it holds at this point, so any screen
     * can reopen a subgroup by its key. Build the tree before adding it.
     */
    public void addGroup(ConfigurationGroup group) {
        mGroups.put(group.getKey(), group);
        for (ConfigurationGroup child : group.getChildren()) {
            addGroup(child);
        }
    }

    public boolean hasGroup(String key) {
        return mGroups.containsKey(key);
    }

    /** Null for an unknown key; check hasGroup first. */
    public ConfigurationGroup getGroup(String key) {
        return mGroups.get(key);
    }
}
