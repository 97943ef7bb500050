/*
 * Three connection stages: disconnected, connecting, connected.
 */
package com.jalnero.geode.Utility;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED
}
