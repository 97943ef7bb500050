package com.jalnero.geode.Commands.Hemisphere;

import com.jalnero.geode.Commands.ReceiverCommand;

import java.nio.charset.StandardCharsets;

/**
 * Hemisphere command line "$ID[,field...]" sent with "\r\n" and no checksum. Subclasses keep a
 * no-arg constructor for ReceiverCommand.CREATOR, whose restored bytes then win over the line.
 */
public abstract class HemisphereCommand extends ReceiverCommand {
    private final String mLine;

    /**
     * Builds "$" + id followed by ",field" for each field (String.valueOf), e.g. ("JNP", 8) gives
     * "$JNP,8".
     */
    protected HemisphereCommand(String id, Object... fields) {
        StringBuilder line = new StringBuilder("$").append(id);
        for (Object field : fields) {
            line.append(',').append(field);
        }
        mLine = line.toString();
    }

    @Override
    public byte[] getBytes() {
        if (mRestoredBytes != null)
            return mRestoredBytes.clone();
        return (mLine + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }
}
