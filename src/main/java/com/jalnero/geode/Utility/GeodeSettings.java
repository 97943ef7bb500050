/*
 * Holds the string keys of the app's preferences and the receiver message and mode names, nested
 * constant classes for the allowed values of each choice, and read-only maps of defaults by key.
 * Environment ties each environment name to a mask angle and a list of receiver modes, and
 * checkModes tests whether a set of modes matches that list exactly. The three default maps are
 * built once in static initializers, and the string map takes its entries from the nested classes'
 * getDefault methods.
 */
package com.jalnero.geode.Utility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeodeSettings
{
   // Keys
   public static final String PORT = "key_port";
   public static final String UNITS = "key_pref_units";
   public static final String POSITION_FORMAT = "key_pref_position_format";
   public static final String ENVIRONMENT = "key_config_environment";
   public static final String SBAS = "key_advanced_sbas";
   public static final String CORRECTION = "key_advanced_correction";
   public static final String BAUD = "key_advanced_baud";
   public static final String UPDATE_RATE = "key_config_update_rate";
   public static final String DEVICE_NAME = "key_device_name";
   public static final String DEVICE_ADDRESS = "key_device_address";
   public static final String DEVICE_DATE = "key_device_date";
   /**
    * GBS through GSV, like the names under Interface Params, are used directly as keys in
    * mBoolDefaults, so each name doubles as a preference key.
    */
   public static final String GBS = "GBS";
   public static final String GLL = "GLL";
   public static final String GNS = "GNS";
   public static final String GSV = "GSV";
   public static final String PRECISION = "key_nmea_precision";
   public static final String SHOW_HEMI = "key_pref_show_hemisphere";
   public static final String MOCK_LOC = "key_pref_mock_locations";
   public static final String MASK_ANGLE = "key_advanced_mask_angle";

   // NTRIP
   public static final String NTRIP_SERVER = "key_ntrip_server";
   public static final String NTRIP_SOURCE_TABLE = "key_ntrip_source_table";
   public static final String NTRIP_CURRENT_MP = "key_ntrip_current_mp";
   public static final String NTRIP_USER = "key_ntrip_user";
   public static final String NTRIP_PASSWORD = "key_ntrip_password";
   public static final String NTRIP_SEND_GGA = "key_ntrip_send_gga";
   public static final String NTRIP_PORT = "key_ntrip_port";
   public static final String NTRIP_ENABLED = "key_ntrip_enabled";

   // Terminal
   public static final String AUTOSCROLL = "key_terminal_autoscroll";
   public static final String TIMESTAMP = "key_terminal_timestamp";

   // Interface Params
   public static final String GPS_ONLY = "GPSONLY";
   public static final String MIXED = "MIXED";
   public static final String RTCM = "GLOFIX";
   public static final String BIN1 = "BIN1";
   public static final String BIN96 = "BIN96";
   public static final String BIN65 = "BIN65";
   public static final String BIN66 = "BIN66";
   public static final String BIN76 = "BIN76";
   public static final String BIN95 = "BIN95";
   public static final String GGA = "GGA";
   public static final String RMC = "RMC";
   public static final String VTG = "VTG";
   public static final String GSA = "GSA";
   public static final String ZDA = "ZDA";
   public static final String DTM = "DTM";
   public static final String GRS = "GRS";
   public static final String GST = "GST";
   public static final String TALKER_GLONASS = "GL";
   public static final String TALKER_GPS = "GP";
   public static final String SBAS_RANGING = "SBASR";
   public static final String NULL_NMEA = "NULLNMEA";
   public static final String TUNNEL = "TUNNEL";
   /**
    * Holds the same text as Environment.FOREST, so a string switch or map lookup cannot tell the
    * two apart.
    */
   public static final String FOREST = "FOREST";
   public static final String SURE_TRACK = "SURETRACK";
   public static final String RRE = "RRE";

   // Advanced Settings IDs
   public static class Environment
   {
      /**
       * These lists are fixed-size views from Arrays.asList: set works, but add and remove throw
       * UnsupportedOperationException, and getModes hands out these shared instances.
       */
      static final List<String> OpenSkyModes;
      static final List<String> ForestModes;
      static final List<String> FastModes;

      public final static String OPEN_SKY = "OPENSKY";
      public final static String FOREST = "FOREST";
      public final static String FAST = "FAST";
      public final static String CUSTOM = "CUSTOM";
      /**
       * These are the per-environment angles returned by getMaskAngle; they are separate from the
       * MASK_ANGLE entry in mIntDefaults, which is 5.
       */
      static final int OpenSkyMask = 10;
      static final int ForestMask = 10;
      static final int FastMask = 5;

      static
      {
         // Forest and fast share the same four modes; open sky differs only by having SURE_TRACK
         // in place of SBAS_RANGING.
         OpenSkyModes = Arrays.asList(MIXED, SURE_TRACK, RTCM, NULL_NMEA);
         ForestModes  = Arrays.asList(MIXED, SBAS_RANGING, RTCM, NULL_NMEA);
         FastModes    = Arrays.asList(MIXED, SBAS_RANGING, RTCM, NULL_NMEA);
      }

      /**
       * Unknown names, CUSTOM included, keep the open-sky starting value of 10; a null name throws
       * NullPointerException from the string switch.
       */
      public static int getMaskAngle(String environment)
      {
         int maskAngle = OpenSkyMask;
         switch(environment)
         {
            case Environment.OPEN_SKY:
               maskAngle = OpenSkyMask;
               break;
            case Environment.FOREST:
               maskAngle = ForestMask;
               break;
            case Environment.FAST:
               maskAngle = FastMask;
               break;
         }

         return maskAngle;
      }

      /**
       * As in getMaskAngle, any other name, CUSTOM included, falls back to the open-sky list.
       */
      public static List<String> getModes(String environment)
      {
         switch(environment)
         {
            case Environment.OPEN_SKY:
               return OpenSkyModes;
            case Environment.FOREST:
               return ForestModes;
            case Environment.FAST:
               return FastModes;
            default:
               return OpenSkyModes;
         }
      }

      /**
       * Tests for an exact match: the sizes must be equal and every listed mode must be present.
       * Since neither the list nor the set has duplicates, equal size plus containment means both
       * hold the same elements. Example: FOREST with {MIXED, SBAS_RANGING, RTCM, NULL_NMEA}
       * returns true; adding TUNNEL makes the size 5 and returns false.
       */
      public static boolean checkModes(String environment, Set<String> modesToCheck)
      {
         List<String> modes = getModes(environment);
         if( modesToCheck.size() != modes.size() )
         {
            return false;
         }

         for( String mode : modes )
         {
            if( !modesToCheck.contains(mode) )
            {
               return false;
            }
         }

         return true;
      }

      public static String getDefault()
      {
         return Environment.OPEN_SKY;
      }
   }

   public static class Sbas
   {
      public final static String EGNOS = "EGNOS";
      public final static String WAAS = "WAAS";
      public final static String MSAS = "MSAS";
      public final static String GAGAN = "GAGAN";
      public final static String SDCM = "SDCM";
      /**
       * AUTO and NONE are mixed case while the region names are upper case, so string comparisons
       * against them must match that case.
       */
      public final static String AUTO = "Auto";
      public final static String NONE = "None";

      public static String getDefault()
      {
         return  Sbas.AUTO;
      }
   }

   public static class Correction
   {
      public final static String SBAS = "SBAS";
      public final static String NTRIP = "NTRIP";
      /**
       * NONE and AUTO hold the same text as Sbas.NONE and Sbas.AUTO.
       */
      public final static String NONE = "None";
      public final static String AUTO = "Auto";

      public static String getDefault()
      {
         return Correction.AUTO;
      }
   }

   public static class Units
   {
      public final static String METRIC = "metric";
      public final static String FEET = "feet";

      public static String getDefault()
      {
         return Units.FEET;
      }
   }

   public static class Baud
   {
      public final static String BAUD_115200 = "115200";
      public final static String BAUD_57600 = "57600";
      public final static String BAUD_38400 = "38400";
      public final static String BAUD_19200 = "19200";
      public final static String BAUD_9600  = "9600";

      public static String getDefault()
      {
         return Baud.BAUD_115200;
      }
   }

   /**
    * Port has no getDefault and PORT has no entry in mStringDefaults, so getStringDefault(PORT)
    * returns null.
    */
   public static class Port
   {
      public final static String PORTA = "PORTA";
      public final static String PORTB = "PORTB";
      public final static String OTHER = "OTHER";
   }

   public static class PositionFormat
   {
      public final static String DEC = "dec";
      public final static String DEG_MIN = "deg_min";
      public final static String DEG_MIN_SEC = "DEG_MIN_SEC";

      public static String getDefault()
      {
         return PositionFormat.DEC;
      }
   }

   // Default settings
   private static final Map<String, Boolean> mBoolDefaults;
   static {
      // The map is filled in a HashMap and then wrapped unmodifiable, so the defaults cannot be
      // changed through mBoolDefaults after class initialization. Only GGA, GSA, GST, GSV, RMC,
      // RRE, VTG and the GPS talker default to true.
      Map<String, Boolean> aMap = new HashMap<>();
      aMap.put(DTM, false);
      aMap.put(GBS, false);
      aMap.put(GGA, true);
      aMap.put(GLL, false);
      aMap.put(GNS, false);
      aMap.put(GRS, false);
      aMap.put(GSA, true);
      aMap.put(GST, true);
      aMap.put(GSV, true);
      aMap.put(RMC, true);
      aMap.put(RRE, true);
      aMap.put(VTG, true);
      aMap.put(ZDA, false);
      aMap.put(TALKER_GPS, true);
      aMap.put(TALKER_GLONASS, false);
      aMap.put(BIN1, false);
      aMap.put(BIN65, false);
      aMap.put(BIN66, false);
      aMap.put(BIN76, false);
      aMap.put(BIN95, false);
      aMap.put(BIN96, false);
      aMap.put(FOREST, false);
      aMap.put(RTCM, false);
      aMap.put(GPS_ONLY, false);
      aMap.put(MIXED, false);
      aMap.put(NULL_NMEA, false);
      aMap.put(SBAS_RANGING, false);
      aMap.put(TUNNEL, false);
      aMap.put(SURE_TRACK, false);
      aMap.put(AUTOSCROLL, false);
      aMap.put(TIMESTAMP, false);
      aMap.put(MOCK_LOC, false);
      aMap.put(SHOW_HEMI, false);
      aMap.put(NTRIP_SEND_GGA, false);
      aMap.put(NTRIP_ENABLED, false);
      mBoolDefaults = Collections.unmodifiableMap(aMap);
   }

   /**
    * Returns the unboxed default. A key absent from the map, such as UNITS, gives null, and
    * unboxing it throws NullPointerException.
    */
   public static boolean getBoolDefault(String key)
   {
      return mBoolDefaults.get(key);
   }

   private static final Map<String, Integer> mIntDefaults;
   static {
      Map<String, Integer> aMap = new HashMap<>();
      aMap.put(UPDATE_RATE, 1);
      aMap.put(PRECISION, 8);
      aMap.put(MASK_ANGLE, 5);
      mIntDefaults = Collections.unmodifiableMap(aMap);
   }

   /**
    * Only UPDATE_RATE, PRECISION and MASK_ANGLE have entries; any other key throws
    * NullPointerException on unboxing.
    */
   public static int getIntDefault(String key)
   {
      return mIntDefaults.get(key);
   }

   private static final Map<String, String> mStringDefaults;
   static {
      Map<String, String> aMap = new HashMap<>();
      // These entries call the nested classes' getDefault methods, so changing one of those
      // changes the stored default too. Device and NTRIP keys default to empty strings.
      aMap.put(UNITS,  Units.getDefault());
      aMap.put(POSITION_FORMAT, PositionFormat.getDefault());
      aMap.put(ENVIRONMENT, Environment.getDefault());
      aMap.put(SBAS, Sbas.getDefault());
      aMap.put(CORRECTION, Correction.getDefault());
      aMap.put(BAUD, Baud.getDefault());
      aMap.put(DEVICE_ADDRESS, "");
      aMap.put(DEVICE_DATE, "");
      aMap.put(DEVICE_NAME, "");
      aMap.put(NTRIP_SERVER, "");
      aMap.put(NTRIP_PORT, "");
      aMap.put(NTRIP_SOURCE_TABLE, "");
      aMap.put(NTRIP_USER, "");
      aMap.put(NTRIP_PASSWORD, "");
      aMap.put(NTRIP_CURRENT_MP, "");
      mStringDefaults = Collections.unmodifiableMap(aMap);
   }

   public static String getStringDefault(String key)
   {
      // Unlike the other two getters, this returns null without throwing for a key that has no
      // entry.
      return mStringDefaults.get(key);
   }

   private GeodeSettings() {}
}
