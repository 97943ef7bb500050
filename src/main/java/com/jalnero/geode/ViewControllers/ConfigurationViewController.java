/*
 * Builds the view tree for one receiver configuration form and owns one child controller per
 * rendered input, passing refresh, save and canSave calls on to them. Initialize must run once
 * before findViewById, getView or any child lookup, because it inflates the container that those
 * methods read. Before Initialize, refresh and save skip the children and canSave reports true.
 * Child controllers reach back through this class for the inflater, the context, the receiver and
 * views inside the form, so each child is built with this instance and the shared content layout.
 */
package com.jalnero.geode.ViewControllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnero.geode.Configurations.ButtonConfigurationParameter;
import com.jalnero.geode.Configurations.CheckboxConfigurationParameter;
import com.jalnero.geode.Configurations.ConfigurationParameter;
import com.jalnero.geode.Configurations.NumericConfigurationParameter;
import com.jalnero.geode.Configurations.PickListConfigurationParameter;
import com.jalnero.geode.Configurations.ReceiverConfiguration;
import com.jalnero.geode.Configurations.StringConfigurationParameter;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for managing the views for a configuration form
 */
public class ConfigurationViewController{

    /**
     * The receiver is kept here so child controllers, such as button actions, can act on it; the
     * refresh and save methods take their own receiver argument instead.
     */
    public ConfigurationViewController(Context currentContext, LinearLayout parentLayout, LayoutInflater inflater, ReceiverConfiguration currentConfiguration, GnssReceiver receiver){

        _parentLayout = parentLayout;
        _layoutInflater = inflater;
        _configuration = currentConfiguration;
        _context = currentContext;
        _receiver = receiver;
    }

    public GnssReceiver getReceiver(){
        return _receiver;
    }

    public ReceiverConfiguration getConfiguration(){return _configuration;}

    /**
     * The configuration is refreshed from the receiver first, so each child controller then reads
     * the newly loaded parameter values into its views.
     */
    public void refresh(GnssReceiver receiver){
        _configuration.refresh(receiver);
        if(_parameterViewControllers == null) return;
        for(ConfigurationParameterViewController controller : _parameterViewControllers) {
            controller.refresh(receiver);
        }
    }

    /**
     * Order matters: the children first copy their view contents into the parameter objects, then
     * the configuration writes those parameters to the receiver; reversing it would save stale
     * values.
     */
    public void save(GnssReceiver receiver){
        if(_parameterViewControllers != null) {
            for (ConfigurationParameterViewController controller : _parameterViewControllers) {
                controller.save(receiver);
            }
        }
        _configuration.save(receiver);
    }

    /**
     * Returns false as soon as any child rejects its input, so one invalid field blocks the whole
     * form.
     */
    public boolean canSave(GnssReceiver receiver){
        if(_parameterViewControllers == null) {
            return true;
        }
        for (ConfigurationParameterViewController controller : _parameterViewControllers) {
            if(!controller.canSave(receiver)){
                return false;
            }
        }
        return true;
    }

    public void Initialize(){
        // Inflated without a parent so it can be added to the caller's layout on the next line.
        _configurationView = _layoutInflater.inflate(R.layout.configuration_container, null);
        _parentLayout.addView(_configurationView);

        TextView configHeader = (TextView)_configurationView.findViewById(R.id.config_title);
        configHeader.setText(_configuration.getName());

        String description = _configuration.getDescription();
        List<ConfigurationParameter> parameters = _configuration.getParameters();

        // A null description hides the whole description title element instead of showing empty
        // text.
        if(description == null) {
            _configurationView.findViewById(R.id.config_description_title).setVisibility(View.GONE);
        }else{
            TextView configDescription = (TextView)_configurationView.findViewById(R.id.config_description);
            configDescription.setText(description);
        }

        TableLayout descriptionTableLayout = (TableLayout)_configurationView.findViewById(R.id.config_description_table);
        LinearLayout contentLayout = (LinearLayout)_configurationView.findViewById(R.id.config_content);

        _parameterViewControllers = new ArrayList<>();
        ArrayList<CheckboxConfigurationParameter> foundCheckboxParameters = new ArrayList<>();
        // Each parameter may add a description row to the table and, depending on its type, an
        // input view to the content layout. The two are independent, so a parameter with no
        // description still gets its input.
        for(ConfigurationParameter parameter : parameters){
            String definition = parameter.getDescription();
            if(definition != null) { // only generate a description row if there are details to show
                TableRow descriptionRow = (TableRow) _layoutInflater.inflate(R.layout.configuration_description_row, null);

                TextView description_row_header = (TextView) descriptionRow.findViewById(R.id.config_description_row_header);
                description_row_header.setText(parameter.getDisplayName());

                TextView description_row_value = (TextView) descriptionRow.findViewById(R.id.config_description_row_value);
                description_row_value.setText(definition);

                descriptionTableLayout.addView(descriptionRow);
            }

            switch(parameter.getParameterType()){
                case StringEntry:
                    StringConfigurationParameter stringParameter = (StringConfigurationParameter)parameter;
                    StringConfigurationViewController stringController = new StringConfigurationViewController(stringParameter, this, contentLayout);
                    stringController.Initialize();
                    _parameterViewControllers.add(stringController);
                    break;
                case DecimalEntry:
                    Toast.makeText(_context, "TODO - decimal configurations", Toast.LENGTH_LONG).show();
                    break;
                case NumericEntry:
                    NumericConfigurationParameter numericParameter = (NumericConfigurationParameter)parameter;
                    NumericConfigurationViewController numericController = new NumericConfigurationViewController(numericParameter, this, contentLayout);
                    numericController.Initialize();
                    _parameterViewControllers.add(numericController);
                    break;
                // Checkbox parameters are only collected here; they get no view until after the
                // loop.
                case CheckBox: //save, since checkboxes can be grouped into a series
                    foundCheckboxParameters.add((CheckboxConfigurationParameter)parameter);
                    break;
                case PickList:
                    PickListConfigurationParameter pickListParameter = (PickListConfigurationParameter)parameter;
                    PickListViewController pickListController = new PickListViewController(pickListParameter, this, contentLayout);
                    pickListController.Initialize();
                    _parameterViewControllers.add(pickListController);
                    break;
                case Button:
                    ButtonConfigurationParameter buttonParameter = (ButtonConfigurationParameter)parameter;
                    ButtonConfigurationViewController buttonController = new ButtonConfigurationViewController(buttonParameter, this, contentLayout);
                    buttonController.Initialize();
                    _parameterViewControllers.add(buttonController);
                default:

                    break;
            }
        }
        //render checkboxes for every found parameter, organized into rows
        if(foundCheckboxParameters.size() > 0){
            CheckboxParametersViewController checkboxController = new CheckboxParametersViewController(foundCheckboxParameters, this, contentLayout);
            checkboxController.Initialize();
            _parameterViewControllers.add(checkboxController);
        }
    }

    /**
     * Only valid after Initialize; the checkbox controller uses this to reach the description
     * table inside the form.
     */
    public View findViewById(int id){
        return _configurationView.findViewById(id);
    }

    public LayoutInflater getLayoutInflater(){
        return _layoutInflater;
    }

    public View getView(){
        return _configurationView;
    }

    /**
     * Public so child controllers can build dialogs and views with it.
     */
    public final Context _context;
    private View _configurationView;
    private final ReceiverConfiguration _configuration;
    /**
     * Null until Initialize runs, which is what the null checks in refresh, save and canSave rely
     * on.
     */
    private ArrayList<ConfigurationParameterViewController> _parameterViewControllers;
    private final LayoutInflater _layoutInflater;
    private final LinearLayout _parentLayout;
    private final GnssReceiver _receiver;
    private View view;
}
