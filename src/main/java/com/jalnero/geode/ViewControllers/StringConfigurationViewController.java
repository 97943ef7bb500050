/*
 * Shows one decimal configuration parameter as an editable text with a unit label inside a
 * configuration form. Initialize builds and fills the views; refresh rewrites them from the
 * parameter, and save writes the edited text back after checking it with canSave. The parameter is
 * always read and written together with the unit system that UnitHelper reports at that call, so
 * its text and unit label follow the settings. Initialize must run before refresh, save or
 * canSave, since they use the views it creates.
 */
package com.jalnero.geode.ViewControllers;

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnero.geode.Configurations.StringConfigurationParameter;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;
import com.jalnero.geode.Utility.LocalizationHelper;
import com.jalnero.geode.Utility.UnitHelper;

/**
 * View controller for a decimal text configuration parameter, shown in the active unit system.
 */
public class StringConfigurationViewController extends ConfigurationParameterViewController {
    private final StringConfigurationParameter _stringParameter;
    private final ConfigurationViewController _parent;
    private final ViewGroup _contentContainer;

    /**
     * Null until Initialize runs; every other method dereferences these two views.
     */
    private EditText _stringEditText;
    private TextView _unitTextView;

    public StringConfigurationViewController(StringConfigurationParameter stringParameter, ConfigurationViewController parent, ViewGroup contentContainer){
        super();
        _stringParameter = stringParameter;
        _parent = parent;
        _contentContainer = contentContainer;
    }

    public void Initialize(){
        // Inflated against the container for its layout params but not attached; addView attaches
        // it once.
        View stringParameterLayout = _parent.getLayoutInflater().inflate(R.layout.configuration_string_parameter, _contentContainer, false);
        _contentContainer.addView(stringParameterLayout);

        _stringEditText = (EditText) stringParameterLayout.findViewById(R.id.config_string_value);
        _unitTextView = (TextView) stringParameterLayout.findViewById(R.id.config_string_label);
        // The unit system is read from the preferences on each call, so the text and the label use
        // the setting current at this moment.
        _stringEditText.setText(_stringParameter.getText(UnitHelper.getActiveUnitSystem()));
        _unitTextView.setText(_stringParameter.getUnitText(UnitHelper.getActiveUnitSystem()));
    }

    @Override
    public void refresh(GnssReceiver receiver) {
        // refresh may run off the UI thread, so view writes are posted to the main looper. The
        // unit system is read when the runnable runs, not when refresh is called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _stringEditText.setText(_stringParameter.getText(UnitHelper.getActiveUnitSystem()));
                _unitTextView.setText(_stringParameter.getUnitText(UnitHelper.getActiveUnitSystem()));
            }
        });
    }

    @Override
    public void save(GnssReceiver receiver) {
        // Invalid text shows a snackbar and leaves the parameter unchanged. save runs off the UI
        // thread, so the snackbar is posted to the main looper.
        if(!canSave(receiver)){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(_parent.getView(), String.format(LocalizationHelper.getString(R.string.InvalidValueFor_), _stringParameter.getDisplayName()), Snackbar.LENGTH_LONG).show();
                }
            });
            return;
        }

        // Only reached after canSave accepted the text. The active unit system goes with the text
        // so the parameter can read it in the units the label shows.
        _stringParameter.setText(_stringEditText.getText().toString(), UnitHelper.getActiveUnitSystem());
    }

    @Override
    public boolean canSave(GnssReceiver receiver) {
        // Validity is judged by the parameter for the active unit system. The view is not checked
        // here.
        return _stringParameter.isValid(_stringEditText.getText().toString(), UnitHelper.getActiveUnitSystem());
    }
}
