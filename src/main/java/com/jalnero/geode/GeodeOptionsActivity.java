package com.jalnero.geode;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalnero.geode.Commands.ReceiverCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the receiver option screens. The GeodeService is bound while the screen is resumed.
 * Once bound, queued commands are sent and initPreferences() is called. Subclasses register their
 * broadcast receivers after super.onResume(), so replies to those queries are not missed.
 */
public abstract class GeodeOptionsActivity extends AppCompatActivity {

    private GeodeService.GeodeServiceBinder mGeodeServiceBinder;
    private boolean mIsBound = false;
    // Commands sent while the service is not bound, sent in order once it is
    private final List<ReceiverCommand> mCommandQueue = new ArrayList<>();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GeodeOptionsActivity.this.onServiceConnected((GeodeService.GeodeServiceBinder) service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGeodeServiceBinder = null;
        }
    };

    protected abstract void initPreferences();

    protected abstract void savePreferences();

    /**
     * Target of android:onClick on the description titles. Subclasses toggle their descriptions.
     */
    public abstract void onDescriptionToggleClick(View v);

    protected void onServiceConnected(GeodeService.GeodeServiceBinder binder) {
        mGeodeServiceBinder = binder;
        if (!mCommandQueue.isEmpty()) {
            binder.sendCommandList(new ArrayList<>(mCommandQueue));
            mCommandQueue.clear();
        }
        initPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsBound = bindService(new Intent(this, GeodeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
        mGeodeServiceBinder = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void sendCommand(ReceiverCommand command) {
        if (mGeodeServiceBinder != null) {
            mGeodeServiceBinder.sendCommand(command);
        } else {
            mCommandQueue.add(command);
        }
    }

    protected void sendCommandList(List<ReceiverCommand> commands) {
        if (mGeodeServiceBinder != null) {
            mGeodeServiceBinder.sendCommandList(commands);
        } else {
            mCommandQueue.addAll(commands);
        }
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(getApplicationContext());
    }

    /**
     * Shows the description view textId when it is hidden, otherwise hides it.
     */
    protected void toggleTextViewVisibility(int textId, int titleId) {
        View text = findViewById(textId);
        text.setVisibility(text.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    protected boolean isChecked(int id) {
        return ((CompoundButton) findViewById(id)).isChecked();
    }

    protected void setChecked(int id, boolean checked) {
        ((CompoundButton) findViewById(id)).setChecked(checked);
    }

    /**
     * Returns the number in the text view, or 0 if it is empty or not a number.
     */
    protected int getNumber(int id) {
        try {
            return Integer.parseInt(((TextView) findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void setNumber(int id, int value) {
        ((TextView) findViewById(id)).setText(Integer.toString(value));
    }

    /**
     * Returns the tag of the selected child of the container, or null if none is selected.
     */
    protected String getSelectedTag(int containerId) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getTag() != null && child.isSelected()) {
                return child.getTag().toString();
            }
        }
        return null;
    }

    /**
     * Selects the tagged child with the given id and deselects the other tagged children.
     */
    protected void selectButton(int buttonId, int containerId) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getTag() != null) {
                child.setSelected(child.getId() == buttonId);
            }
        }
    }

    /**
     * Selects the tagged child whose tag equals the given tag and deselects the others.
     */
    protected void selectByTag(int containerId, String tag) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getTag() != null) {
                child.setSelected(child.getTag().equals(tag));
            }
        }
    }
}
