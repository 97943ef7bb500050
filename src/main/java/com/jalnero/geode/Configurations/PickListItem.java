package com.jalnero.geode.Configurations;

/**
 * One choice of a pick list: the value itself plus the text shown for it.
 */
public class PickListItem {
    private final Object mItem;
    private final String mDisplayName;
    private final String mDescription;

    public PickListItem(Object item, String displayName, String description) {
        mItem = item;
        mDisplayName = displayName;
        mDescription = description;
    }

    public Object getItem() {
        return mItem;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /** May be null, in which case no description row is shown. */
    public String getDescription() {
        return mDescription;
    }
}
