package com.jalnero.geode.Commands.UBlox;

/**
 * Position fix modes of CFG-NAV5 (codes 1, 2, 3).
 */
public enum FixMode {
    Fix2D, Fix3D, Auto
}
