package com.jalnero.geode.Configurations;

import android.util.Pair;

import com.google.common.base.Predicate;
import com.jalnero.geode.Utility.Unit;
import com.jalnero.geode.Utility.UnitSystem;
import com.jalnero.geode.Utility.UnitValue;

import java.util.Locale;

/**
 * Decimal value edited as text in the active unit system's unit. The text is formatted with
 * Locale.US so the validator's Double.parseDouble always reads it back. Text equal to what
 * getText shows counts as unchanged: it is always valid and setText keeps the exact stored value,
 * so saving an unedited field neither drifts by rounding nor fails on a rounded-up maximum.
 */
public class StringConfigurationParameter extends ConfigurationParameter {
    private final Predicate<Pair<String, UnitSystem>> mValidator;
    private final Unit mImperialUnit;
    private final Unit mMetricUnit;
    private final String mFormat;
    private volatile UnitValue mValue;

    public StringConfigurationParameter(ReceiverConfiguration owner, String displayName, Predicate<Pair<String, UnitSystem>> validator,
                                        Unit imperialUnit, Unit metricUnit, String format) {
        super(owner, displayName, null);
        mValidator = validator;
        mImperialUnit = imperialUnit;
        mMetricUnit = metricUnit;
        mFormat = format;
        mValue = new UnitValue(0, metricUnit);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public UnitValue getUnitValue() {
        return mValue;
    }

    public void setValue(UnitValue value) {
        mValue = value;
    }

    private Unit getUnit(UnitSystem system) {
        return system == UnitSystem.Metric ? mMetricUnit : mImperialUnit;
    }

    public String getUnitText(UnitSystem system) {
        return getUnit(system).getSymbol();
    }

    public String getText(UnitSystem system) {
        return String.format(Locale.US, mFormat, mValue.convertTo(getUnit(system)).toDouble());
    }

    public boolean isValid(String text, UnitSystem system) {
        return text.equals(getText(system)) || mValidator.apply(new Pair<>(text, system));
    }

    /** Call only with valid text. Unchanged text leaves the stored value as it is. */
    public void setText(String text, UnitSystem system) {
        if (!text.equals(getText(system))) {
            mValue = new UnitValue(Double.parseDouble(text), getUnit(system));
        }
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.StringEntry;
    }
}
