package com.jalnero.geode.Configurations;

import java.util.List;

/**
 * Parameter choosing one item of a list. The selection is written on the UI thread and read by
 * refresh and save on a worker, hence volatile.
 */
public abstract class PickListConfigurationParameter extends ConfigurationParameter {
    private volatile PickListItem mSelectedItem;

    protected PickListConfigurationParameter(ReceiverConfiguration owner, String displayName, String description) {
        super(owner, displayName, description);
    }

    /** The items offered for selection, in display order. */
    public abstract List<PickListItem> getAvailableItems();

    /** Null until something is selected. */
    public PickListItem getSelectedItem() {
        return mSelectedItem;
    }

    public void select(PickListItem item) {
        mSelectedItem = item;
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.PickList;
    }
}
