package com.jalnero.geode.Utility;

/**
 * Kind of receiver. The name() is what the key_receiver_type preference stores.
 */
public enum ReceiverType {
    NONE, GEODE, UBLOX, GENERIC
}
