package com.jalnero.geode.Commands.UBlox;

import com.jalnero.geode.Utility.ByteHelper;

/**
 * CFG-CFG: saves the current configuration (all sections) to BBR, flash and EEPROM.
 */
public class SaveConfigCommand extends ConfigureCommand {
    private static final byte CfgCfg = 0x09;
    private static final int SAVE_MASK_ALL = 0x0000FFFF;
    private static final byte DEVICE_BBR_FLASH_EEPROM_SPI = 0x17;

    public SaveConfigCommand() {
        super(CfgCfg, false, true);
        byte[] payload = new byte[13];
        ByteHelper.toBytesLE(SAVE_MASK_ALL, payload, 4);
        payload[12] = DEVICE_BBR_FLASH_EEPROM_SPI;
        setPayload(payload);
    }
}
