/*
 * Keeps the most recent received and typed lines in a buffer that outlives the view, so lines
 * added while the view is gone appear when it is recreated. Typed commands go to GeodeService as
 * an intent extra. The capture button asks the host activity, found in onAttach, to toggle
 * recording and shows the title it returns. The recording start time comes from the activity-wide
 * TimerViewModel; each change restarts a Handler loop that redraws the elapsed time every second
 * while a recording runs. Timestamp and autoscroll options are read from "PREFERENCES" each time
 * lines are added or shown.
 */
package com.jalnero.geode.MainScreens;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnero.geode.GeodeService;
import com.jalnero.geode.R;
import com.jalnero.geode.SavedFilesActivity.SavedFilesActivity;
import com.jalnero.geode.TimerViewModel;
import com.jalnero.geode.Utility.GeodeSettings;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * A fragment that shows the raw lines from the receiver, sends typed commands to it and starts or
 * stops recording them to a file.
 */
public class TerminalFragment extends Fragment {

    /**
     * Implemented by the host activity, which starts and stops the data recording.
     */
    public interface CaptureBtnInterface {
        /**
         * Read when the view is created, to set the button's first text.
         */
        String getCaptureButtonTitle();

        /**
         * Called on every capture button press; the returned string becomes the button text.
         */
        String dataCapturePressed();
    }

    /**
     * addLine drops the oldest lines past this count, e.g. after 501 additions only the last 500
     * remain.
     */
    private static final int MAX_LINES = 500;

    private final LinkedList<String> mLines = new LinkedList<>();
    /**
     * Bound to the Looper of the thread that constructed the fragment, so showTimer runs on that
     * thread.
     */
    private final Handler mTimerHandler = new Handler();
    private CaptureBtnInterface mCaptureBtnInterface;
    private TextView mOutputText;
    private ScrollView mOutputScroll;
    private EditText mInputText;
    private Button mCaptureButton;
    private TextView mTimerText;
    // start time of the current recording, 0 or less when nothing is recorded
    private long mStartTime = 0;

    /**
     * Draws the timer, then reschedules itself one second later while a recording runs. With
     * mStartTime at 0 it draws 00:00:00 once and stops.
     */
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            showTimer();
            if (mStartTime > 0) {
                mTimerHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves button presses without effect and
        // the title unset.
        if (context instanceof CaptureBtnInterface) {
            mCaptureBtnInterface = (CaptureBtnInterface) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);
        mOutputText = (TextView) view.findViewById(R.id.terminal_output);
        mOutputScroll = (ScrollView) view.findViewById(R.id.terminal_output_scroll);
        mInputText = (EditText) view.findViewById(R.id.terminal_input);
        mCaptureButton = (Button) view.findViewById(R.id.terminal_capture_button);
        mTimerText = (TextView) view.findViewById(R.id.terminal_timer);

        view.findViewById(R.id.terminal_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand();
            }
        });
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCaptureBtnInterface != null) {
                    mCaptureButton.setText(mCaptureBtnInterface.dataCapturePressed());
                }
            }
        });
        view.findViewById(R.id.terminal_saved_files_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SavedFilesActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws lines that were added while no view existed.
        showLines();
        if (mCaptureBtnInterface != null) {
            mCaptureButton.setText(mCaptureBtnInterface.getCaptureButtonTitle());
        }

        // The same view model instance as MainActivity, which posts the recording start time
        TimerViewModel timerViewModel = ViewModelProviders.of(getActivity()).get(TimerViewModel.class);
        // Tied to the view lifecycle, so it stops with the view. LiveData hands the current value
        // to a new observer, which restores the button and timer after the view is recreated.
        timerViewModel.getStartTime().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(@Nullable Long startTime) {
                // A null value is treated as no recording.
                mStartTime = (startTime == null) ? 0 : startTime;
                mCaptureButton.setText(mStartTime > 0 ? R.string.stop_data_capture : R.string.start_data_capture);
                // Removing first keeps at most one pending tick, so repeated start times do not
                // start parallel loops.
                mTimerHandler.removeCallbacks(mTimerRunnable);
                mTimerRunnable.run();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops the loop before the view goes away. The null mOutputText makes showLines skip
        // until the next view exists, while mLines keeps collecting.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mOutputText = null;
        super.onDestroyView();
    }

    /**
     * Adds one line. sent is true for a command typed here and false for a line from the receiver.
     */
    public void addMessage(String msg, boolean sent) {
        addLine(msg, sent, isPreferenceSet(GeodeSettings.TIMESTAMP));
        showLines();
    }

    public void addNmeaMessages(ArrayList<String> lines) {
        // Read once, so every line of one batch is stamped the same way.
        boolean timestamp = isPreferenceSet(GeodeSettings.TIMESTAMP);
        for (String line : lines) {
            addLine(line, false, timestamp);
        }
        showLines();
    }

    private void addLine(String msg, boolean sent, boolean timestamp) {
        // trim strips surrounding whitespace such as CR/LF. Typed lines get "> ", e.g. sent
        // "abc\r\n" becomes "> abc".
        String line = (sent ? "> " : "") + msg.trim();
        if (timestamp) {
            // The stamp is the time the line is added and goes before the prefix, e.g. "08:15:30 >
            // abc".
            line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line;
        }
        mLines.add(line);
        while (mLines.size() > MAX_LINES) {
            mLines.removeFirst();
        }
    }

    private void showLines() {
        if (mOutputText == null) {
            return;
        }
        // The whole buffer is rewritten on every call.
        mOutputText.setText(TextUtils.join("\n", mLines));
        if (isPreferenceSet(GeodeSettings.AUTOSCROLL)) {
            // Posted so that the scroll runs after layout has measured the new text; scrolling at
            // once would use the old height.
            mOutputScroll.post(new Runnable() {
                @Override
                public void run() {
                    mOutputScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    private void showTimer() {
        // Whole seconds since the start, clamped to 0 if the clock is behind the start time.
        long seconds = mStartTime > 0 ? Math.max(0, (System.currentTimeMillis() - mStartTime) / 1000) : 0;
        // For example, 3725 s gives 01:02:05. Hours are not wrapped, so they can take more than
        // two digits.
        mTimerText.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }

    /**
     * Sends the typed text followed by CR LF. The service drops it when no receiver is connected.
     */
    private void sendCommand() {
        String text = mInputText.getText().toString().trim();
        // Empty or whitespace-only input sends nothing and adds no line.
        if (text.isEmpty()) {
            return;
        }
        Intent intent = new Intent(getActivity(), GeodeService.class);
        // Encoded as ASCII; String.getBytes replaces characters outside ASCII with '?'.
        intent.putExtra(GeodeService.TERMINAL_KEY, (text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        getActivity().startService(intent);
        // The line is echoed whether or not the service could deliver it.
        addMessage(text, true);
        mInputText.setText("");
    }

    private boolean isPreferenceSet(String key) {
        Context context = getContext();
        if (context == null) {
            // Before attach or after detach, every setting reads as off.
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // GeodeSettings supplies the default for a key that was never stored.
        return prefs.getBoolean(key, GeodeSettings.getBoolDefault(key));
    }
}
