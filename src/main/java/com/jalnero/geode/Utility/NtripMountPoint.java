package com.jalnero.geode.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A mount point from an NTRIP caster's source table. toString is the mount point name, which is
 * what the settings store and compare and what the NTRIP request sends.
 */
public class NtripMountPoint {
    private final String mMountPoint;

    public NtripMountPoint(String mountPoint) {
        mMountPoint = mountPoint;
    }

    public String getMountPoint() {
        return mMountPoint;
    }

    @Override
    public String toString() {
        return mMountPoint;
    }

    /**
     * Reads the "STR;" lines of a caster reply (header, CAS and NET lines are skipped). The
     * mount point is the second field. The list is mutable.
     */
    public static List<NtripMountPoint> parseMountPoints(String sourceTable) {
        List<NtripMountPoint> mountPoints = new ArrayList<>();
        for (String line : sourceTable.split("\n")) {
            line = line.trim();
            if (!line.startsWith("STR;")) {
                continue;
            }
            String[] fields = line.split(";");
            if (fields.length > 1 && !fields[1].trim().isEmpty()) {
                mountPoints.add(new NtripMountPoint(fields[1].trim()));
            }
        }
        return mountPoints;
    }
}
