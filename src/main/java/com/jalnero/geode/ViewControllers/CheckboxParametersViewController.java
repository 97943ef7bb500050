package com.jalnero.geode.ViewControllers;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.jalnero.geode.Configurations.CheckboxConfigurationParameter;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View controller for handling a list of consecutive boolean parameters to be rendered as checkboxes
 */
public class CheckboxParametersViewController extends ConfigurationParameterViewController {
    private final ConfigurationViewController _parent;
    private final ViewGroup _contentContainer;
    private final List<CheckboxConfigurationParameter> _checkboxConfigurations;
    /**
     * Stays null until Initialize runs. refresh checks for that; save needs Initialize to have run
     * first.
     */
    private List<CheckBox> _checkBoxes;

    public CheckboxParametersViewController(List<CheckboxConfigurationParameter> _checkboxConfigurations, ConfigurationViewController _parent, ViewGroup _contentContainer){
        super();
        this._checkboxConfigurations = _checkboxConfigurations;

        this._parent = _parent;
        this._contentContainer = _contentContainer;
    }

    @Override
    public void refresh(GnssReceiver receiver) {
        List<CheckBox> checkBoxes = _checkBoxes; //save this for thread consistency
        if(checkBoxes == null) return;
        for(final CheckBox checkBox : checkBoxes){
            // The tag is the parameter object attached in Initialize. It is the link between each
            // view and its value.
            final CheckboxConfigurationParameter parameter = (CheckboxConfigurationParameter) checkBox.getTag();
            // Only boxes whose state differs are updated. The change is posted to the main looper
            // because refresh may run off the UI thread, and views must be changed on the main
            // thread.
            if(parameter.isChecked() != checkBox.isChecked()) {
                //(re)set the checked state to the value read from the configuration object being held by the controller
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkBox.setChecked(parameter.isChecked());
                    }
                });
            }
        }
    }

    @Override
    public void save(GnssReceiver receiver) {
        for(CheckBox checkBox : _checkBoxes){
            CheckboxConfigurationParameter parameter = (CheckboxConfigurationParameter)checkBox.getTag();
            // Copies the view state into the parameter objects only. Sending the values to the
            // receiver is left to the parent's configuration save.
            parameter.setChecked(checkBox.isChecked());
        }
    }

    @Override
    public boolean canSave(GnssReceiver receiver) {
        return true; //as long as it's a boolean, it's always alright (maybe)
    }

    public void Initialize(){
        TableLayout tableLayout = (TableLayout) _parent.findViewById(R.id.config_description_table);
        LayoutInflater inflater = _parent.getLayoutInflater();
        _checkBoxes = new ArrayList<>();

        //set the number of checkboxes to go on each row
        double checkboxesPerRow;
        // Sizes 1 give 1 per row; 2, 4 and 5 give 2; 3 and 6–11 give 3; 12 or more give 4. For
        // example, 5 parameters give rows of 2, 2 and 1.
        if(_checkboxConfigurations.size() > 11) {
            checkboxesPerRow = 4.0;
        }else if(_checkboxConfigurations.size() > 5 || _checkboxConfigurations.size() == 3) {
            checkboxesPerRow = 3.0;
        }else if(_checkboxConfigurations.size() > 1){
            checkboxesPerRow = 2.0;
        }else{
            checkboxesPerRow = 1.0;
        }

        // Index into _checkboxConfigurations, carried across rows. The row count is ceil(size /
        // perRow) in double division, so 7 parameters at 3 per row give ceil(2.33) = 3 rows.
        int currentCheckbox = 0;
        // iterate over each row of checkboxes
        for(int currentRow = 0; currentRow < Math.ceil(_checkboxConfigurations.size() / checkboxesPerRow); currentRow++) {
            // generate and add the view for the checkboxes row
            LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.configuration_checkbox_parameters, _contentContainer, false);

            LinearLayout.LayoutParams leftCheckboxParams;

            // configure the first checkbox, shared with the inflated layout. Save the weight to later layouts
            final CheckBox firstCheckbox = (CheckBox) checkboxLayout.findViewById(R.id.config_checkbox);
            // The first box of each row comes from the inflated layout; the others in the row are
            // built in code.
            final CheckboxConfigurationParameter firstParameter = _checkboxConfigurations.get(currentCheckbox);
            firstCheckbox.setTag(firstParameter);
            firstCheckbox.setText(firstParameter.getDisplayName());
            _checkBoxes.add(firstCheckbox);
            if(firstParameter.isChecked()) {
                firstCheckbox.setChecked(true); // set the default value if necessary
            }

            leftCheckboxParams = (LinearLayout.LayoutParams) firstCheckbox.getLayoutParams();
            // Each box gets weight 1/perRow, e.g. 0.25 with 4 per row. Boxes added later copy this
            // weight so a row's boxes share width equally.
            leftCheckboxParams.weight = 1.0F / (float) checkboxesPerRow; //save the weight to the first element

            currentCheckbox++; //indicate that we've already set the leftmost checkbox in this layout

            // begin generating the necessary number of checkboxes
            for(int column = 1; column < checkboxesPerRow; column++){
                // The loop variable counts columns from 1, because column 0 came from the layout.
                // This guard ends the last row early once the parameters run out.
                if(currentCheckbox < _checkboxConfigurations.size()) {
                    // generate the checkbox
                    CheckBox newCheckBox = new CheckBox(_parent._context);

                    // populate the definition for the checkbox. Part of the label IS the definition
                    final CheckboxConfigurationParameter newParameter = _checkboxConfigurations.get(currentCheckbox);

                    newCheckBox.setTag(newParameter);

                    // Width 0 with a weight lets the weight decide the width.
                    newCheckBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, leftCheckboxParams.weight)); //undo changing style
                    checkboxLayout.addView(newCheckBox);
                    newCheckBox.setText(newParameter.getDisplayName());
                    if(newParameter.isChecked()) {
                        newCheckBox.setChecked(true); // set the default if necessary
                    }

                    _checkBoxes.add(newCheckBox);

                    currentCheckbox++;
                }
            }
            // The row is attached only after all of its checkboxes are in place.
            _contentContainer.addView(checkboxLayout);
        }
    }
}
