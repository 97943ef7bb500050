/*
 * Creates one log file per initialize call in the given directory, named after the local time to
 * the second, and appends each message as a line prefixed with HH:mm:ss. State is static and
 * shared, so initialize must succeed first; until then writeToLogFile drops messages.
 */
package com.jalnero.geode.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Writes timestamped lines to a log file
 */
public class GeodeLogger
{
    private static File mLogFile;
    private static boolean mInitialized;

    private GeodeLogger(){}

    public static boolean initialize( String path )
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        mLogFile = new File(path, sdf.format(cal.getTime()) + ".log");
        boolean created = false;

        try
        {
            if( !mLogFile.exists() )
            {
                created = mLogFile.createNewFile();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        if( created || mLogFile.exists() )
        {
            mInitialized = true;
        }

        // Returns true only when this call created the file; an existing file of the same name
        // still sets mInitialized but returns false.
        return created;
    }

    public static void writeToLogFile( String s )
    {
        if( mInitialized )
        {
            try
            {
                // The file is opened in append mode and closed after each line; on an IOException
                // the trace is printed and the message is lost.
                FileWriter fw = new FileWriter(mLogFile, true);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss> ");
                fw.append(sdf.format(cal.getTime()) + s + "\n");
                fw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
