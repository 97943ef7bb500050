package com.jalnero.geode.Commands.UBlox;

import com.jalnero.geode.Utility.ByteHelper;

/**
 * Set form of CFG-NAV5. Only the fields given through a setter are applied: each setter raises its
 * mask bit, and the receiver leaves unmasked fields as they are.
 */
public class NavigationEngineSettingsCommand extends ConfigureCommand {
    private static final byte CfgNav5 = 0x24;
    private static final int PAYLOAD_LENGTH = 36;

    private static final int MASK_DYN = 0x0001;
    private static final int MASK_MIN_EL = 0x0002;
    private static final int MASK_STATIC_HOLD = 0x0040;

    public NavigationEngineSettingsCommand() {
        super(CfgNav5, false, true);
        setPayload(new byte[PAYLOAD_LENGTH]);
    }

    public void setPlatformModel(DynamicPlatformModel model) {
        getPayload()[2] = model.getCode();
        addMask(MASK_DYN);
    }

    /** Minimum elevation in degrees for a satellite to be used (I1). */
    public void setMinElevation(int degrees) {
        getPayload()[12] = (byte) Math.max(-128, Math.min(127, degrees));
        addMask(MASK_MIN_EL);
    }

    /** Static hold threshold in cm/s (0..255) and the distance in m (0..65535) that ends it. */
    public void setStaticHold(int thresholdCmPerS, int maxDistanceM) {
        getPayload()[22] = (byte) Math.max(0, Math.min(255, thresholdCmPerS));
        ByteHelper.toBytesLE((short) Math.max(0, Math.min(0xFFFF, maxDistanceM)), getPayload(), 28);
        addMask(MASK_STATIC_HOLD);
    }

    private void addMask(int bit) {
        int mask = (ByteHelper.getShortLE(getPayload(), 0) & 0xFFFF) | bit;
        ByteHelper.toBytesLE((short) mask, getPayload(), 0);
    }
}
