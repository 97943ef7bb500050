/*
 * Turns latitude and longitude in degrees into display strings: decimal, degrees with decimal
 * minutes, or degrees, minutes and decimal seconds, chosen by the format string. With the
 * hemisphere flag, the absolute value is formatted and an N/S or E/W letter is appended; otherwise
 * the sign stays in the number. The private helpers split a coordinate by truncating toward zero,
 * so their parts carry the coordinate's sign.
 */
package com.jalnero.geode.Utility;

/**
 * Class GeodeFormatter
 * Helper class to format geodetic values.
 */
public class GeodeFormatter
{
    public final static String DECIMAL = "dec";
    public final static String MINUTES = "deg_m";
    public final static String SECONDS = "deg_m_s";

    protected GeodeFormatter() { }

    public static String GetLatitudeString(double lat, String format, boolean hemisphere)
    {
        String latStr;
        if( hemisphere )
        {
            latStr = GetCoordinateString(Math.abs(lat), format);
            // Zero takes the S branch, because only values above zero count as north.
            latStr = (lat > 0) ? latStr + " N" : latStr + " S";
        }
        else
        {
            latStr = GetCoordinateString(lat, format);
        }

        return latStr;
    }

    public static String GetLongitudeString(double lon, String format, boolean hemisphere)
    {
        String lonStr;
        if( hemisphere )
        {
            lonStr = GetCoordinateString(Math.abs(lon), format);
            lonStr = (lon > 0) ? lonStr + " E" : lonStr + " W";
        }
        else
        {
            lonStr = GetCoordinateString(lon, format);
        }

        return lonStr;
    }

    private static String GetCoordinateString(double coordinate, String format)
    {
        String coordinateStr = "";

        // A format other than the three constants falls to default and returns an empty string; a
        // null format throws NullPointerException from the string switch.
        switch( format )
        {
            case DECIMAL:
                coordinateStr = String.format("%.8f", coordinate);
                coordinateStr += (char)0x00B0;
                break;

            case MINUTES:
                double decimalMinutes = GetCoordinateDecimalMinutes(coordinate);
                decimalMinutes = Math.abs(decimalMinutes);
                // Degrees come from a truncating cast, the sign is written before them, so it stays
                // between 0 and -1, and the minutes are made positive. For example, 45.5 prints as
                // 45° 30.00000' and -0.1276 as -0° 7.65600'.
                coordinateStr = String.format("%s%d\u00b0 %.5f'", coordinate < 0 ? "-" : "", Math.abs((int)coordinate), decimalMinutes);
                break;

            case SECONDS:
                int min = GetCoordinateMinutes(coordinate);
                min = Math.abs(min);
                double sec = GetCoordinateDecimalSeconds(coordinate);
                sec = Math.abs(sec);
                // Example: 45.5125 splits into 45 degrees, 30 minutes (truncated from 30.75) and
                // 0.75 * 60 = 45.0000 seconds.
                coordinateStr = String.format("%s%d\u00b0 %d' %.4f\"", coordinate < 0 ? "-" : "", Math.abs((int) coordinate), min, sec);
                break;

            default:
                break;
        }
        return coordinateStr;
    }

    private static int GetCoordinateMinutes(double coordinate)
    {
        // Example: -12.25 gives d = -12 and -0.25 * 60 = -15, so the minutes keep the input's sign
        // and callers take the absolute value.
        double d = (int)coordinate;
        return (int)((coordinate - d) * 60);
    }

    private static int GetCoordinateSeconds(double coordinate)
    {
        double d = (int)coordinate;
        double min = (coordinate - d) * 60;
        d = (int)min;
        return (int)((min - d) * 60);
    }

    private static double GetCoordinateDecimalMinutes(double coordinate)
    {
        double d = (int) coordinate;
        return (coordinate - d) * 60;
    }

    private static double GetCoordinateDecimalSeconds(double coordinate)
    {
        double d = (int) coordinate;
        double min = (coordinate - d) * 60;
        d = (int) min;
        return (min - d)*60;
    }
}
