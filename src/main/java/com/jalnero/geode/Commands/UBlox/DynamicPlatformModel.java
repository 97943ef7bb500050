package com.jalnero.geode.Commands.UBlox;

/**
 * Dynamic platform models of CFG-NAV5, with their dynModel codes.
 */
public enum DynamicPlatformModel {
    Portable(0), Stationary(2), Pedestrian(3), Automotive(4), Sea(5), Airborne1G(6), Airborne2G(7), Airborne4G(8);

    private final byte mCode;

    DynamicPlatformModel(int code) {
        mCode = (byte) code;
    }

    public byte getCode() { return mCode; }
}
