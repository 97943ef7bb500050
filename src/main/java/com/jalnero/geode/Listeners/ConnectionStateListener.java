package com.jalnero.geode.Listeners;

/**
 * Connection changes of a receiver. onDisabled comes at most once per enable, on a Looper thread.
 */
public interface ConnectionStateListener {
    void onEnabled();

    /**
     * @param expected true after disable(), false when the connection was lost or could not start
     */
    void onDisabled(boolean expected);
}
