/*
 * Builds a row of selectable buttons inside the given container, one per available item of a
 * pick-list configuration parameter. For each item with a non-empty description it also adds a row
 * to the configuration screen's description table. Each button carries its item as its tag, and
 * clicking it writes the item to the parameter and leaves that button as the only selected one.
 * Initialize must run first, because it creates the button list that refresh walks to make the
 * buttons match the parameter's current selection. Saving writes nothing, since clicks already
 * update the parameter, and canSave always returns true.
 */
package com.jalnero.geode.ViewControllers;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnero.geode.Configurations.PickListConfigurationParameter;
import com.jalnero.geode.Configurations.PickListItem;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;

import java.util.ArrayList;

public class PickListViewController extends ConfigurationParameterViewController {
    private final PickListConfigurationParameter _pickListParameter;
    private final ConfigurationViewController _configurationViewController;
    private final ViewGroup _contentContainer;
    private final LayoutInflater _layoutInflater;

    /**
     * Null until Initialize runs; refresh treats null as "nothing to update".
     */
    private ArrayList<Button> _pickListButtons;

    public PickListViewController(
            PickListConfigurationParameter pickListParameter,
            ConfigurationViewController configurationViewController,
            ViewGroup contentContainer) {
        this._pickListParameter = pickListParameter;
        this._configurationViewController = configurationViewController;
        this._contentContainer = contentContainer;
        this._layoutInflater = _configurationViewController.getLayoutInflater();
    }

    public void Initialize() {
        // The description table is looked up in the configuration view controller's layout, not in
        // the content container the buttons go into.
        TableLayout configDescriptionTable = (TableLayout)_configurationViewController.findViewById(R.id.config_description_table);
        _pickListButtons = new ArrayList<>();
        for (final PickListItem item : _pickListParameter.getAvailableItems()) {
            // Inflated with attachToRoot false so the container's layout params apply, then added
            // explicitly below.
            final Button pickListButton = (Button) _layoutInflater.inflate(R.layout.selectable_button, _contentContainer, false);
            _pickListButtons.add(pickListButton);
            // The item stored as the tag is how refresh finds which item a button stands for.
            pickListButton.setTag(item);
            pickListButton.setText(item.getDisplayName());
            _contentContainer.addView(pickListButton);
            String description = item.getDescription();
            // Items whose description is null or empty get a button but no description row.
            if (description != null && description.length() > 0) {
                TableRow descriptionRow = (TableRow) _layoutInflater.inflate(R.layout.configuration_description_row, configDescriptionTable, false);
                ((TextView) descriptionRow.findViewById(R.id.config_description_row_header)).setText(item.getDisplayName());
                ((TextView) descriptionRow.findViewById(R.id.config_description_row_value)).setText(description);
                configDescriptionTable.addView(descriptionRow);
            }
            PickListItem currentValue = _pickListParameter.getSelectedItem();
            // An item counts as selected when it is the same object or its getItem() value is
            // equal, so an equal item from another list still marks the button.
            if (currentValue != null && (_pickListParameter.getSelectedItem() == item || currentValue.getItem().equals(item.getItem()))) {
                pickListButton.setSelected(true);
            }
            // The parameter is updated before the visuals; the loop then clears every other button
            // of this list so exactly one shows as selected.
            pickListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _pickListParameter.select(item);
                    pickListButton.setSelected(true);
                    for (Button button : _pickListButtons) {
                        if (button == pickListButton) {
                            continue;
                        }
                        button.setSelected(false);
                    }
                }
            });
        }
    }

    @Override
    public void save(GnssReceiver receiver) {
    }

    @Override
    public void refresh(GnssReceiver receiver) {
        // Called before Initialize, there are no buttons to sync.
        if (_pickListButtons == null) {
            return;
        }
        for (final Button pickListButton : _pickListButtons) {
            PickListItem buttonItem = (PickListItem) pickListButton.getTag();
            PickListItem selectedItem = _pickListParameter.getSelectedItem();

            boolean matchesSelection = false;

            if (selectedItem != null) {
                if (selectedItem == buttonItem || selectedItem.getItem().equals(buttonItem.getItem())) {
                    matchesSelection = true;
                    // A change is posted to a main-looper Handler only when the state differs, so
                    // refresh may be called off the UI thread and the view updates later.
                    if (!pickListButton.isSelected()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pickListButton.setSelected(true);
                            }
                        });
                    }
                }
            }

            // Buttons that do not match are cleared, so when the parameter has no selected item
            // every selected button is cleared.
            if (!matchesSelection && pickListButton.isSelected()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pickListButton.setSelected(false);
                    }
                });
            }
        }
    }

    @Override
    public boolean canSave(GnssReceiver receiver) {
        return true;
    }
}
