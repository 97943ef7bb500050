package com.jalnero.geode.Commands;

/**
 * Outcome of NmeaReceiver.sendCommand. getResult() is "Success" or the failure reason.
 */
public class CommandResult {
    private final boolean mSucceeded;
    private final String mResult;

    private CommandResult(boolean succeeded, String result) {
        mSucceeded = succeeded;
        mResult = result;
    }

    public static CommandResult success() {
        return new CommandResult(true, "Success");
    }

    public static CommandResult failure(String reason) {
        return new CommandResult(false, reason == null ? "Failure" : reason);
    }

    public boolean succeeded() {
        return mSucceeded;
    }

    public boolean failed() {
        return !mSucceeded;
    }

    /** Human-readable outcome, printed in failure logs. */
    public String getResult() {
        return mResult;
    }
}
