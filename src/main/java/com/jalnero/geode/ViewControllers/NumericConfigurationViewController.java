/*
 * Shows an integer parameter as an editable text field between minus and plus buttons, with a unit
 * label taken from the active unit system. The field's text is the working value: the buttons step
 * it, canSave checks that it parses, and save copies it into the parameter. Refresh goes the other
 * way, overwriting the text with the parameter's value.
 */
package com.jalnero.geode.ViewControllers;

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnero.geode.Configurations.NumericConfigurationParameter;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.LocalizationHelper;
import com.jalnero.geode.Utility.UnitHelper;

/**
 * View controller for a numeric (integer) configuration parameter, generating up/down buttons to either side.
 */
public class NumericConfigurationViewController extends ConfigurationParameterViewController {
    private final NumericConfigurationParameter _numericParameter;
    private final ConfigurationViewController _parent;
    private final ViewGroup _contentContainer;

    /**
     * Both views are set by Initialize, which must run before refresh, save, canSave or
     * getInputValue.
     */
    private EditText _numericEditText;
    private TextView _unitTextView;

    public NumericConfigurationViewController(NumericConfigurationParameter numericParameter, ConfigurationViewController parent, ViewGroup contentContainer){
        super();
        _numericParameter = numericParameter;
        _parent = parent;
        _contentContainer = contentContainer;
    }

    public void Initialize(){
        View numericParameterLayout = _parent.getLayoutInflater().inflate(R.layout.configuration_numeric_parameter, _contentContainer, false);

        _contentContainer.addView(numericParameterLayout);

        _numericEditText = (EditText)numericParameterLayout.findViewById(R.id.config_numeric_value);
        _numericEditText.setText(String.valueOf(_numericParameter.getValue()));
        _unitTextView = (TextView) numericParameterLayout.findViewById(R.id.config_numeric_label);
        _unitTextView.setText(_numericParameter.getUnitText(UnitHelper.getActiveUnitSystem()));
        ImageButton numericDownButton = (ImageButton)numericParameterLayout.findViewById(R.id.config_numeric_minus);
        ImageButton numericUpButton = (ImageButton)numericParameterLayout.findViewById(R.id.config_numeric_plus);

        numericDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping stops at the bounds: with a minimum of 0 and text showing 0, a tap
                // leaves the text unchanged, and text showing 1 becomes 0. Typed text beyond the
                // bounds is not clamped here.
                int currentValue = getInputValue();
                if(currentValue > _numericParameter.getMinValue()) {
                    _numericEditText.setText(String.valueOf(currentValue - 1));
                }
            }
        });

        numericUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentValue = getInputValue();
                if(currentValue < _numericParameter.getMaxValue()) {
                    _numericEditText.setText(String.valueOf(currentValue + 1));
                }
            }
        });
    }

    /**
     * Text that does not parse, such as empty input, a stray letter or a number too large for an
     * int, falls back to the parameter's stored value. A button tap after bad input therefore
     * steps from that value: with 5 stored and the text 'abc', minus gives 4.
     */
    public int getInputValue(){
        try {
            return Integer.parseInt(_numericEditText.getText().toString());
        }catch(NumberFormatException e){
            return _numericParameter.getValue(); //then just return the current value anyway
        }
    }

    @Override
    public void refresh(GnssReceiver receiver) {
        // Posted to the main looper so the text views are updated on the UI thread, whatever
        // thread calls refresh.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _numericEditText.setText(String.valueOf(_numericParameter.getValue()));
                _unitTextView.setText(_numericParameter.getUnitText(UnitHelper.getActiveUnitSystem()));
            }
        });
    }

    @Override
    public void save(GnssReceiver receiver) {
        // Invalid text leaves the parameter unchanged and only shows a message; the parent's save
        // still goes on to write the configuration.
        if(!canSave(receiver)){
            Snackbar.make(_parent.getView(), String.format(LocalizationHelper.getString(R.string.InvalidValueFor_), _numericParameter.getDisplayName()), Snackbar.LENGTH_LONG).show();
            return;
        }

        _numericParameter.setValue(getInputValue());
    }

    @Override
    public boolean canSave(GnssReceiver receiver) {
        try{
            Integer.parseInt(_numericEditText.getText().toString()); //then just verify that the text is actually an integer
            return true;
        }catch (NumberFormatException e){
            return false;
        }
    }
}
