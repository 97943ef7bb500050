package com.jalnero.geode.Configurations;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pick list over the constants of an enum. The enum class is read from the subclass's generic
 * superclass (e.g. "extends EnumPickListConfigurationParameter&lt;DynamicPlatformModel&gt;"), so
 * subclasses must name a concrete enum type.
 */
public abstract class EnumPickListConfigurationParameter<T extends Enum<T>> extends PickListConfigurationParameter {
    private List<PickListItem> mAvailableItems;

    public EnumPickListConfigurationParameter(ReceiverConfiguration owner) {
        super(owner, null, null);
    }

    protected abstract String getDisplayValue(T item);

    /** Whether the constant is offered in getAvailableItems. */
    protected abstract boolean isEligible(T item);

    protected abstract String getDescription(T item);

    /**
     * Built on first use rather than in the constructor, because it calls the overridable methods.
     * Eligibility is tested first, so getDisplayValue never sees a constant that is not offered.
     */
    @Override
    public synchronized List<PickListItem> getAvailableItems() {
        if (mAvailableItems == null) {
            List<PickListItem> items = new ArrayList<>();
            for (T constant : getEnumClass().getEnumConstants()) {
                if (isEligible(constant)) {
                    items.add(new PickListItem(constant, getDisplayValue(constant), getDescription(constant)));
                }
            }
            mAvailableItems = Collections.unmodifiableList(items);
        }
        return mAvailableItems;
    }

    /**
     * Accepts any constant, eligible or not, since the receiver may report one that is not
     * offered. Such a constant gets its own item, so no offered item shows as selected and save
     * writes the receiver's value back unchanged.
     */
    public void select(T item) {
        for (PickListItem available : getAvailableItems()) {
            if (available.getItem() == item) {
                select(available);
                return;
            }
        }
        select(new PickListItem(item, getDisplayValue(item), getDescription(item)));
    }

    @SuppressWarnings("unchecked")
    private Class<T> getEnumClass() {
        Class<?> type = getClass();
        while (type.getSuperclass() != EnumPickListConfigurationParameter.class) {
            type = type.getSuperclass();
        }
        return (Class<T>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
