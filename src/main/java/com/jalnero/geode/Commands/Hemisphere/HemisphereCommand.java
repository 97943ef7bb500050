package com.jalnero.geode.Commands.Hemisphere;

import com.jalnero.geode.Commands.ReceiverCommand;

import java.nio.charset.StandardCharsets;

/**
 * Hemisphere command line "$ID[,field...]" sent with "\r\n" and no checksum. Subclasses keep a
 * no-arg constructor for ReceiverCommand.CREATOR, whose restored bytes then replace the line.
 */
public abstract class HemisphereCommand extends ReceiverCommand {
    /** The line with "\r\n". */
    private byte[] mBytes;

    /**
     * Builds "$" + id followed by ",field" for each field (String.valueOf), e.g. ("JNP", 8) gives
     * "$JNP,8".
     */
    protected HemisphereCommand(String id, Object... fields) {
        StringBuilder line = new StringBuilder("$").append(id);
        for (Object field : fields) {
            line.append(',').append(field);
        }
        mBytes = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getBytes() {
        return mBytes.clone();
    }

    @Override
    protected void restore(byte[] bytes) {
        if (bytes != null)
            mBytes = bytes;
    }
}
