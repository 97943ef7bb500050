/*
 * Renders a configuration parameter as a single button that, when tapped, opens a confirmation
 * dialog whose buttons run the parameter's actions against the parent's receiver. Initialize
 * builds the view and must run before anything is shown. The refresh, save and canSave methods
 * exist only to fit the shared controller contract, since the button holds no value of its own to
 * load, store or validate.
 */
package com.jalnero.geode.ViewControllers;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalnero.geode.Configurations.ButtonConfigurationParameter;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.R;

/**
 * Controller for a button configuration parameter input
 */
public class ButtonConfigurationViewController extends ConfigurationParameterViewController {
    private final ButtonConfigurationParameter _buttonParameter;
    private final ConfigurationViewController _parent;
    private final LinearLayout _contentContainer;

    public ButtonConfigurationViewController(final ButtonConfigurationParameter buttonParameter, final ConfigurationViewController parent, final LinearLayout contentContainer){
        super();
        _buttonParameter = buttonParameter;
        _parent = parent;
        _contentContainer = contentContainer;
    }

    /**
     * The button is inflated against the container for its layout parameters but attached by hand.
     * The dialog is rebuilt on every click, so it always reflects the parameter's current captions
     * and actions.
     */
    public void Initialize() {
        Button button = (Button) _parent.getLayoutInflater().inflate(R.layout.selectable_button, _contentContainer, false);
        _contentContainer.addView(button);
        button.setText(_buttonParameter.getLabel());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_parent._context);
                builder.setTitle(_buttonParameter.getConfirmMessageCaption());
                builder.setMessage(_buttonParameter.getConfirmMessageText());
                builder.setIcon(R.drawable.ic_alert_black_18dp);
                // Actions map by position: the first becomes the positive button, the second the
                // negative, the third the neutral. A fourth or later action still advances the
                // counter but hits the default case and gets no button. With an empty action list
                // the dialog shows only its title, message and icon.
                int currentAction = 0; //pick the first 3 actions to send to the dialog, ignore the rest
                for(ButtonConfigurationParameter.ButtonAction action : _buttonParameter.getActions()) {
                    switch (currentAction) {
                        case 0:
                            builder.setPositiveButton(action.getLabel(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The receiver is fetched from the parent when the dialog
                                    // button is pressed, not when the dialog is built.
                                    action.getAction().invoke(_parent.getReceiver());
                                }
                            });
                            break;
                        case 1:
                            builder.setNegativeButton(action.getLabel(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    action.getAction().invoke(_parent.getReceiver());
                                }
                            });
                            break;
                        case 2:
                            builder.setNeutralButton(action.getLabel(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    action.getAction().invoke(_parent.getReceiver());
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    currentAction++;
                }
                builder.show();
            }
        });
    }

    @Override
    public void refresh(GnssReceiver receiver) {

    }

    @Override
    public void save(GnssReceiver receiver) {

    }

    /**
     * Always true, so this controller never blocks the parent form from saving.
     */
    @Override
    public boolean canSave(GnssReceiver receiver) {
        return true;
    }
}
