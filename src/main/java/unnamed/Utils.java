/*
 * Static helpers shared across the program: platform selection and preference defaults, text
 * splitting and hex or UTF-8 byte conversion, distance and outlier filtering of scan entries by
 * location, filtering entries by kind, simple property-list XML, and a lazily loaded settings
 * file. Loading the class builds one instance, whose constructor picks a platform-specific
 * AppController by reflection. The static block then takes that controller's two settings stores
 * and writes a default into any key that has none. Outlier removal maps entries to their
 * locations, measures each point against the centroid and the spread, then keeps only entries
 * whose points survive. All fields are static, so every caller shares the controller, allowed-item
 * list, callback and settings cache.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

final public class Utils
{
   /**
    * Built during class initialization, before the static block, so the constructor has already
    * set platformUtil when the block reads it; getSetting also uses this instance to reach the
    * class for resource loading.
    */
   final private static Utils instance = new Utils();

   /**
    * Declared without an initializer, so the value the constructor stored while building instance
    * is not overwritten when class initialization reaches this field.
    */
   private static AppController platformUtil;

   private static Hashtable settings;
   private static SettingsStore prefs;
   private static SettingsStore secondaryPrefs;
   private static LocationTracker2 callback;

   /**
    * Holds trimmed, lowercased names from addAllowed; duplicates are kept.
    */
   private static Vector allowedItems = new Vector();

   /**
    * Runs after the constructor has loaded the platform util, so its stores receive the defaults.
    */
   static
   {
      if (platformUtil != null)
      {
         prefs = platformUtil.getSettings();
         secondaryPrefs = platformUtil.getPreferences();
         initSignalDefaults();
         initFrequencyDefaults();
         initConnectionDefaults();
      }
   }

   public Utils()
   {
      // Every branch but the first returns early when a controller is already set, so later
      // constructions keep the first one. Any failure, such as a class that cannot be loaded, is
      // printed and leaves platformUtil unchanged, and a null controller makes the static block
      // skip all defaults.
      try
      {
         Class classUtil = null;

         // BlackBerry
         if (PlatformDetector.detectPlatform() == 3)
         {
            classUtil = Class.forName("com.talrino.blackberry.BBUtil");
            platformUtil = (AppController) classUtil.newInstance();
         }

         if (PlatformDetector.isSupportedPlatform())
         {
            if (platformUtil != null) return;

            classUtil = Class.forName("unnamed.AppController");
            platformUtil = (AppController) classUtil.newInstance();
         }
         // Emulator
         else if (PlatformDetector.detectPlatform() == 10)
         {
            if (platformUtil != null) return;

            classUtil = Class.forName("com.talrino.emulator.EUtil");
            platformUtil = (AppController) classUtil.newInstance();
         }
         // Server
         else if (PlatformDetector.detectPlatform() == 11)
         {
            if (platformUtil != null) return;

            classUtil = Class.forName("com.talrino.server.SUtil");
            platformUtil = (AppController) classUtil.newInstance();
         }
         else
         {
            if (platformUtil == null)
            {
               classUtil = Class.forName("com.talrino.laptop.LUtil");
               platformUtil = (AppController) classUtil.newInstance();
            }
         }
      }
      catch (Exception e)
      {
         System.out.println(e.toString());
      }
   }

   /**
    * Writes only keys that are missing, so values already stored are kept; minimums default to 0
    * and maximums to -100.
    */
   static private void initSignalDefaults()
   {
      if (prefs.getString("MinCellSig") == null)
         prefs.putString("MinCellSig","0");
      if (prefs.getString("MaxCellSig") == null)
         prefs.putString("MaxCellSig","-100");
      if (prefs.getString("MinWiFiSig") == null)
         prefs.putString("MinWiFiSig","0");
      if (prefs.getString("MaxWiFiSig") == null)
         prefs.putString("MaxWiFiSig","-100");
   }

   static private void initFrequencyDefaults()
   {
      if (prefs.getString("mainThreaderFrequency") == null)
         prefs.putString("mainThreaderFrequency","10000");
   }

   /**
    * Settings that are parsed or compared without a null check: Wi-Fi on, server connection
    * allowed, buddy tracking off, never synced.
    */
   static private void initConnectionDefaults()
   {
      if (prefs.getString("wifiSettings") == null)
         prefs.putString("wifiSettings","1");
      if (prefs.getString("allowServerConnection") == null)
         prefs.putString("allowServerConnection","true");
      if (prefs.getString("trackerEnabled") == null)
         prefs.putString("trackerEnabled","false");
      // Kept in the second store, unlike the other defaults written here.
      if (secondaryPrefs.getString("LastSyncDate") == null)
         secondaryPrefs.putString("LastSyncDate","0");
   }

   public static AppController getPlatformUtil()
   {
      return platformUtil;
   }

   /**
    * Decodes one-, two- and three-byte sequences but stores each result in a single byte, so only
    * the low 8 bits of a code point remain. A sequence cut off at the end of the array throws
    * ArrayIndexOutOfBoundsException.
    */
   private static byte[] utf8Decode(byte[] value)
   {
      byte[] tempBuffer = new byte[value.length];
      int i = 0;
      int j = 0;

      while (i < value.length)
      {
         int v = value[i++] & 0xFF;

         switch (v >>> 5)
         {
          case 0 :
          case 1 :
          case 2 :
          case 3 :
          case 4 :
          case 5 :
            // Covers ASCII and also lone continuation bytes 0x80 to 0xBF, which are kept with the
            // top bit cleared.
            tempBuffer[j++] = (byte) (v & 0x7F);
            break;
          case 6 :
            // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
            v = ( (v & 0x1F) << 6) |
                (value[i++] & 0x3F);
            tempBuffer[j++] = (byte) v;
            break;
          case 7 :
            v = ( (v & 0xF) << 12) |
                ( (value[i++] & 0x3F) << 6) |
                (value[i++] & 0x3F);
            tempBuffer[j++] = (byte) v;
            break;
         }
      }

      // The output can only be as long as the input or shorter, so the buffer is trimmed to the
      // bytes written.
      byte[] output = new byte[j];

      System.arraycopy(tempBuffer, 0, output, 0, j);

      return output;
   }

   private static byte[] utf8Encode(byte[] value)
   {
      // Three bytes per input byte is the largest sequence this encoder writes.
      byte[] tempBuffer = new byte[value.length * 3];
      int j = 0;

      for (int i = 0; i < value.length; i++)
      {
         // Treats each byte as unsigned, so values lie in 0 to 255 and each becomes one or two
         // output bytes; for example 0xE9 becomes 0xC3 0xA9.
         int v = (value[i] < 0) ? (0x100 + value[i]) : value[i];

         if (v < 0x80)
            tempBuffer[j++] = (byte) v;
         else if (v < 0x800)
         {
            tempBuffer[j++] = (byte) (0xC0 | (v >> 6));
            tempBuffer[j++] = (byte) (0x80 | (v & 0x3F));
         }
         else
         {
            tempBuffer[j++] = (byte) (0xE0 | (v >> 12));
            tempBuffer[j++] = (byte) (0x80 | ( (v >> 6) & 0x3F));
            tempBuffer[j++] = (byte) (0x80 | (v & 0x3F));
         }
      }

      byte[] output = new byte[j];

      System.arraycopy(tempBuffer, 0, output, 0, j);

      return output;
   }

   public static String serialize(ScanEntry[] scan)
   {
      String serialized = "";

      for (int i = 0; i < scan.length; i++)
      {
         ScanEntry current = scan[i];

         // Each entry becomes its text form, a comma and its index, with entries joined by
         // semicolons; an empty array yields an empty string.
         serialized += current.toString() + "," + current.getIndex() + ";";
      }

      // Remove final ;
      if (serialized.length() != 0)
         serialized = serialized.substring(0, serialized.length() - 1);

      return serialized;
   }

   /**
    * Splits on the literal delimiter, not a pattern. The result always has at least one element:
    * "a,,b" gives three parts with an empty middle one, and a trailing delimiter gives an empty
    * last part.
    */
   public static String[] split(String source, String delimiter)
   {
      try
      {
         Vector workingList = new Vector();
         int startPosition = 0;
         int separatorPosition = source.indexOf(delimiter);

         while (separatorPosition != -1)
         {
            workingList.addElement(new String(source.substring(startPosition,
               separatorPosition)));
            startPosition = separatorPosition + delimiter.length();
            separatorPosition = source.indexOf(delimiter, startPosition);
         }

         // The text after the last delimiter, or the whole string when none is found, is always
         // added.
         workingList.addElement(new String(source.substring(startPosition,
            source.length())));

         String[] returnList = new String[workingList.size()];

         for (int i = 0; i < workingList.size(); i++)
            returnList[i] = workingList.elementAt(i).toString();

         return returnList;
      }
      catch (Exception e)
      {
         // On failure, such as a null source, the exception text is returned as the only element
         // instead of being thrown.
         String[] error = {e.toString()};

         return error;
      }
   }

   /**
    * Removes each digit 0 to 9 in turn; "a1b22" becomes "ab".
    */
   private static String stripDigits(String source)
   {
      String baseString = source;

      for (int i = 0; i < 10; i++)
         baseString = replace(baseString, "" + i, "");

      return baseString;
   }

   /**
    * Splits on the pattern, appends the replacement after every part, then cuts the trailing copy.
    * Example: "a1b1" with "1" replaced by "X" splits to "a", "b", "" and joins to "aXbXX", trimmed
    * to "aXbX".
    */
   public static String replace(String source, String pattern, String replace)
   {
      String output = "";
      String[] sections = split(source, pattern);

      for (int i = 0; i < sections.length; i++)
         output += sections[i] + replace;

      return output.substring(0, output.length() - replace.length());
   }

   public static String toHex(byte[] array)
   {
      String output = "";

      for (int i = 0; i < array.length; i++)
      {
         // Masking to 0xFF gives one or two hex digits; a single digit is padded, so 0x0A becomes
         // "0A".
         String converted = Integer.toHexString(array[i] & 0xFF);

         if (converted.length() == 8)
            converted =
               converted.substring(converted.length() - 2,
                                   converted.length());
         else if (converted.length() == 1)
            converted = "0" + converted;

         output += converted.toUpperCase();
      }

      return output;
   }

   /**
    * A null list is ignored; each comma-separated name is trimmed and lowercased before it is
    * stored.
    */
   public static void addAllowed(String allowed)
   {
      if (allowed == null)
         return;

      String[] tokens = split(allowed, ",");

      for (int i = 0; i < tokens.length; i++)
         allowedItems.addElement(tokens[ i ].trim().toLowerCase());
   }

   /**
    * Matches case-insensitively because stored names are lowercase; the item must not be null.
    */
   public static boolean isAllowed(String item)
   {
      return allowedItems.contains(item.toLowerCase());
   }

   /**
    * Reads two hex digits per byte and ignores a trailing odd character; a non-hex pair throws
    * NumberFormatException.
    */
   private static byte[] fromHex(String value)
   {
      byte[] array = new byte[value.length() / 2];

      for (int i = 0; i < value.length() / 2; i++)
      {
         int replaceVal = Integer.parseInt(value.substring(i << 1,
            (i << 1) + 2), 16);

         array[i] = (byte) Integer.parseInt(value.substring(i << 1,
            (i << 1) + 2), 16);
      }

      return array;
   }

   /**
    * Returns null only when both arrays are null; otherwise a null array counts as empty and the
    * elements of a come before those of b.
    */
   public static ScanEntry[] concat(ScanEntry[] a, ScanEntry[] b)
   {
      if ( (a == null) && (b == null))
         return null;

      Vector workingList = new Vector();

      if (a != null)
      {
         for (int i = 0; i < a.length; i++)
            workingList.addElement(a[ i ]);
      }

      if (b != null)
      {
         for (int i = 0; i < b.length; i++)
            workingList.addElement(b[ i ]);
      }

      ScanEntry[] rv = new ScanEntry[workingList.size()];

      workingList.copyInto(rv);

      return rv;
   }

   /**
    * Euclidean distance in degrees of latitude and longitude, not metres; points (0,0) and (3,4)
    * are 5 apart.
    */
   public static double planarDistance(GeoPoint a, GeoPoint b)
   {
      double deltaLat = a.getLatitude() - b.getLatitude();
      double deltaLon = a.getLongitude() - b.getLongitude();
      double dist = Math.sqrt(deltaLat * deltaLat + deltaLon * deltaLon);

      return dist;
   }

   private static double haversineDistance(GeoPoint a, GeoPoint b)
   {
      // Radius in kilometres; the result is converted to metres below.
      double R = 6376.5;

      double lon1 = a.getLongitude() * (Math.PI / 180);
      double lat1 = a.getLatitude() * (Math.PI / 180);
      double lon2 = b.getLongitude() * (Math.PI / 180);
      double lat2 = b.getLatitude() * (Math.PI / 180);

      double dlon = lon2 - lon1;
      double dlat = lat2 - lat1;

      double a1 = Math.sin(dlat / 2) * Math.sin(dlat / 2) +
                  Math.cos(lat1) * Math.cos(lat2) *
                  Math.sin(dlon / 2) * Math.sin(dlon / 2);
      // Uses the local atan2; both arguments are never negative here, so it returns a central
      // angle between 0 and pi.
      double c = 2 * atan2(Math.sqrt(a1), Math.sqrt(1 - a1));
      double d = R * c * 1000;

      return d;
   }

   /**
    * Returns 90 or -90 when the points share a latitude, including -90 for identical points.
    * Example: deltaX 1 and deltaY -1 give atan(-1) = -45, then 180 - 45 = 135, then 315 because
    * deltaY is negative.
    */
   private static double bearing(GeoPoint a, GeoPoint b)
   {
      double deltaX = b.getLongitude() - a.getLongitude();
      double deltaY = b.getLatitude() - a.getLatitude();
      double degrees;

      if (deltaY == 0)
      {
         if (deltaX > 0)
            return 90;
         else
            return -90;
      }
      else
      {
         degrees = atan(deltaX / deltaY) * 180 / Math.PI;

         if (degrees > 0)
         {
            degrees = degrees;

            if ( (deltaY / Math.abs(deltaY)) > 0)
               degrees = degrees + 180;
         }
         else
         {
            degrees = 180 + (degrees);
            if ( (deltaY / Math.abs(deltaY)) < 0)
               degrees = degrees + 180;
         }
      }

      return degrees;
   }

   // Arctangent by range reduction and a rational approximation
   private static double atan(double x)
   {
      boolean sgn = false;
      boolean inv = false;
      int n = 0;
      double y, PIBY2, PIBY6, PIBY12, SQRT3, x2;

      // Works on a non-negative argument no greater than 1; the sign and the reciprocal are
      // restored at the end.
      if (x < 0)
      {
         x = -x;
         sgn = true;
      }

      if (x > 1.0)
      {
         x = 1 / x;
         inv = true;
      }

      PIBY2 = 1.5707963267948966;
      PIBY6 = 0.5235987755982988;
      PIBY12 = 0.2617993877991494;
      SQRT3 = 1.7320508075688772;

      // Reduce the argument by 30 degrees until it is below 15 degrees
      while (x > PIBY12)
      {
         n++;
         y = x * SQRT3;
         // Applies atan(x) = pi/6 + atan((x*sqrt3 - 1)/(x + sqrt3)), so each pass removes 30
         // degrees. For x = 1 two passes give about -0.268, whose arctangent near -0.262 plus
         // 2*pi/6 yields pi/4.
         x = (y - 1) * (1 / (x + SQRT3));
      }

      x2 = x * x;
      // A rational approximation that is accurate only for small arguments, which the reduction
      // loop provides.
      y = (((0.55913709 / (x2 + 1.4087812)) + 0.60310579) - (x2 * 0.05160454)) *
          x;

      while (n > 0)
      {
         y = y + PIBY6;
         n--;
      }

      // atan(x) = pi/2 - atan(1/x) undoes the reciprocal taken for arguments above 1.
      if (inv)
         y = PIBY2 - y;

      if (sgn)
         y = -y;

      return (y);
   }

   /**
    * Quadrant handling around the local atan; the origin returns 0 and points on the vertical axis
    * return plus or minus pi/2.
    */
   private static double atan2(double y, double x)
   {
      if ( (x == 0) && (y == 0))
         return 0;
      else if (x > 0)
         return atan(y / x);
      else if (x < 0)
      {
         if (y < 0)
            return -(Math.PI - atan(y / x));
         else
            return Math.PI - atan( -y / x);
      }
      else
      {
         if (y >= 0)
            return Math.PI / 2;
         else
            return -(Math.PI / 2);
      }
   }

   /**
    * Mean planar distance from each point to the centroid; an empty array returns 0.
    */
   private static double averageDistance(GeoPoint[] points)
   {
      if (points.length == 0)
         return 0;

      double distance = 0;
      GeoPoint center = centroid(points);

      for (int i = 0; i < points.length; i++)
         distance += planarDistance(points[i], center);

      return distance / points.length;
   }

   /**
    * Arithmetic mean of latitudes and longitudes; an empty array gives NaN coordinates, so callers
    * check the length first.
    */
   private static GeoPoint centroid(GeoPoint[] points)
   {
      double latTotal = 0;
      double longTotal = 0;

      for (int i = 0; i < points.length; i++)
      {
         longTotal += points[i].getLongitude();
         latTotal += points[i].getLatitude();
      }

      GeoPoint center = new GeoPoint();

      center.setLatitude(latTotal / points.length);
      center.setLongitude(longTotal / points.length);

      return center;
   }

   /**
    * Returns the first entry for which isSameAs holds, or null when none matches.
    */
   private static ScanEntry findMatching(ScanEntry[] a, ScanEntry ref)
   {
      ScanEntry match = null;

      for (int i = 0; i < a.length; i++)
      {
         if (a[i].isSameAs(ref))
         {
            match = a[i];
            break;
         }
      }

      return match;
   }

   /**
    * Population standard deviation of distances to the centroid. Example: points at latitude 0, 2
    * and 4 have distances 2, 0 and 2, mean 4/3, and deviation sqrt(8/9), about 0.943.
    */
   public static double distanceStdDev(GeoPoint[] pts)
   {
      if (pts.length == 0)
         return 0;

      GeoPoint center = centroid(pts);

      double meanDist = averageDistance(pts);

      // Calculate standard deviation
      double sd = 0;

      for (int i = 0; i < pts.length; i++)
         sd += ( (meanDist - planarDistance(pts[i], center)) * (meanDist -
            planarDistance(pts[i], center)));

      sd = Math.sqrt(sd / pts.length);

      return sd;
   }

   /**
    * Changes the given vector in place: entries without a location are dropped, then entries whose
    * points were judged outliers are removed.
    */
   public static void removeOutliers(Vector a)
   {
      if ( (a == null) || (a.size() == 0))
         return;

      Vector ptList = new Vector();
      Hashtable reverseLookup = new Hashtable();

      for (int i = 0; i < a.size(); i++)
      {
         ScanEntry current = (ScanEntry) a.elementAt(i);

         if (current.getLocation() != null)
         {
            // Locations that compare equal share one key, so a later entry replaces an earlier one
            // in the table.
            reverseLookup.put(current.getLocation(), current);
            ptList.addElement(current.getLocation());
         }
         else
         {
            // Stepping the index back revisits the element that shifted into this slot.
            a.removeElementAt(i);
            i--;
         }
      }

      GeoPoint[] a2 = new GeoPoint[ptList.size()];

      ptList.copyInto(a2);
      a2 = removeOutlierPoints(a2);

      Vector workingList = new Vector();

      for (int i = 0; i < a2.length; i++)
         workingList.addElement(a2[i]);

      // Keys missing from the survivors mark outlier locations; the loop below removes entries
      // holding that same location object, walking backwards so removals do not shift unvisited
      // indexes.
      Enumeration list = reverseLookup.keys();

      while (list.hasMoreElements())
      {
         GeoPoint gp = (GeoPoint) list.nextElement();

         if (!workingList.contains(gp))
            for (int i = a.size() - 1; i >= 0; i--)
               if (((ScanEntry) a.elementAt(i)).getLocation() == gp)
                  a.removeElementAt(i);
      }
   }

   /**
    * Returns a new array of the entries whose locations survive outlier removal, dropping entries
    * without a location; entries with equal locations collapse to the last one added.
    */
   private static ScanEntry[] filterClustered(ScanEntry[] a)
   {
      if ( (a == null) || (a.length == 0))
         return a;

      Hashtable reverseLookup = new Hashtable();
      Vector ptList = new Vector();

      for (int i = 0; i < a.length; i++)
         if (a[i].getLocation() != null)
         {
            reverseLookup.put(a[i].getLocation(), a[i]);
            ptList.addElement(a[i].getLocation());
         }

      GeoPoint[] a2 = new GeoPoint[ptList.size()];

      ptList.copyInto(a2);
      a2 = removeOutlierPoints(a2);

      Vector workingList = new Vector();

      for (int i = 0; i < a2.length; i++)
         workingList.addElement(reverseLookup.get(a2[i]));

      ScanEntry[] rv = new ScanEntry[workingList.size()];

      workingList.copyInto(rv);
      return rv;
   }

   /**
    * Two points more than 10000 metres apart are both discarded, since neither can be preferred;
    * with three or more, points farther than 2.5 standard deviations from the centroid are
    * dropped.
    */
   private static GeoPoint[] removeOutlierPoints(GeoPoint[] a)
   {
      double MINIMUM_STD_DEV = 0.005;
      GeoPoint outlierPt = null;
      Vector workingList = new Vector();

      if (a.length <= 1)
         return a;

      if (a.length == 2)
      {
         if (haversineDistance(a[0], a[1]) > 10000)
            a = new GeoPoint[0];

         return a;
      }

      GeoPoint center = centroid(a);
      double sd = distanceStdDev(a);

      // A zero spread means all points coincide, so nothing is removed.
      if (sd == 0)
         return a;

      for (int i = 0; i < a.length; i++)
      {
         double distance = planarDistance(a[i], center);

         // Outliers are removed only when the spread exceeds 0.005 degrees; with a spread of 0.004
         // every point is kept, however far.
         if ( (distance > 2.5 * sd) && (sd > MINIMUM_STD_DEV))
         {
            // Don't add outliers
         }
         else
            workingList.addElement(a[i]);
      }

      GeoPoint[] newPoints = new GeoPoint[workingList.size()];

      workingList.copyInto(newPoints);

      return newPoints;
   }

   /**
    * Expects "H:M Y/M/D" with a single space between time and date; fewer parts throw
    * ArrayIndexOutOfBoundsException.
    */
   public static Date parseDate(String dateString)
   {
      String[] temp = split(dateString, " ");
      String time = temp[0];
      String date = temp[1];

      String[] timeTokens = split(time, ":");
      String[] dateTokens = split(date, "/");
      Calendar cal = Calendar.getInstance();

      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTokens[0]));
      cal.set(Calendar.MINUTE, Integer.parseInt(timeTokens[1]));
      cal.set(Calendar.YEAR, Integer.parseInt(dateTokens[0]));
      // The text gives months from 1, while Calendar counts from 0.
      cal.set(Calendar.MONTH, Integer.parseInt(dateTokens[1]) - 1);
      cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTokens[2]));

      // Seconds and milliseconds are not set, so they come from the current time returned by
      // Calendar.getInstance.
      return cal.getTime();
   }

   /**
    * Pads the integer part with leading zeros to digits and cuts or zero-fills the fraction to
    * places, with no rounding. ("3.14159", 3, 2) gives "003.14" and ("7", 2, 3) gives "07.000".
    */
   public static String formatDecimal(String value, int digits, int places)
   {
      int pointPosition = value.indexOf(".");
      String integer = (pointPosition == -1) ?
                       value : value.substring(0, pointPosition);
      String fraction = (pointPosition == -1) ?
                        "" : value.substring(pointPosition + 1);
      String decimalPlaces = "";

      for (int i = integer.length(); i < digits; i++)
         integer = "0" + integer;

      // Use only the allotted number of decimal places
      for (int i = 0; i < places; i++)
      {
         if (i < fraction.length())
            decimalPlaces += fraction.substring(i, i + 1);
         else
            decimalPlaces += "0";
      }

      // With zero places the decimal point is left out.
      if (!decimalPlaces.equals(""))
         decimalPlaces = "." + decimalPlaces;

      return integer + decimalPlaces;
   }

   /**
    * Reads two hex digits per character and XORs each value with a fixed key; it reverses
    * xorEncodeHex for characters below 256.
    */
   private static String xorDecodeHex(String hexString)
   {
      String returnValue = "";

      for (int i = 0; i < hexString.length() / 2; i++)
      {
         char decodeChar = (char) Integer.parseInt(
                              hexString.substring(i << 1, (i << 1) + 2), 16);

         decodeChar = (char) (decodeChar ^ (char) 111);

         returnValue += decodeChar;
      }

      return returnValue;
   }

   private static String xorEncodeHex(String rawString)
   {
      String returnValue = "";

      for (int i = 0; i < rawString.length(); i++)
      {
         char encodeChar = rawString.charAt(i);
         char xorChar = (char) 111;

         encodeChar = (char) (encodeChar ^ xorChar);

         // Only the last two hex digits are kept, so any bits above the low byte are lost.
         String hexRep = "0" + Integer.toHexString(encodeChar);

         returnValue += hexRep.substring(hexRep.length() - 2);
      }

      return returnValue;
   }

   /**
    * Keeps entries whose getSignalStrength is 1, 2 or 3; copyInto throws ArrayStoreException if a
    * kept entry is not a CellTower.
    */
   private static CellTower[] selectTypesOneToThree(ScanEntry[] entries)
   {
      Vector workingList = new Vector();

      for (int i = 0; i < entries.length; i++)
      {
         if ( (entries[i].getSignalStrength() == 1) ||
              (entries[i].getSignalStrength() == 2) ||
              (entries[i].getSignalStrength() == 3))
            workingList.addElement(entries[i]);
      }

      CellTower[] selected = new CellTower[workingList.size()];

      workingList.copyInto(selected);

      return selected;
   }

   /**
    * Same as above for one value of getSignalStrength.
    */
   private static CellTower[] filterByType(ScanEntry[] a, int type)
   {
      Vector workingList = new Vector();

      for (int i = 0; i < a.length; i++)
         if (a[i].getSignalStrength() == type)
            workingList.addElement(a[i]);

      CellTower[] selected = new CellTower[workingList.size()];

      workingList.copyInto(selected);

      return selected;
   }

   /**
    * Drops entries without a location as well as those whose location origin equals type.
    */
   private static ScanEntry[] excludeType(ScanEntry[] a, int type)
   {
      Vector workingList = new Vector();

      for (int i = 0; i < a.length; i++)
         if (a[i].getLocation() != null && a[i].getLocation().getOrigin() != type)
            workingList.addElement(a[i]);

      ScanEntry[] selected = new ScanEntry[workingList.size()];

      workingList.copyInto(selected);

      return selected;
   }

   /**
    * Returns a new vector and leaves the input unchanged; unlocated entries are dropped too.
    */
   public static Vector filterOutType(Vector a, int type)
   {
      Vector rv = new Vector();

      for (int i = 0; i < a.size(); i++)
         if (((ScanEntry) a.elementAt(i)).getLocation() != null &&
             ((ScanEntry) a.elementAt(i)).getLocation().getOrigin() != type)
         rv.addElement((ScanEntry) a.elementAt(i));

      return rv;
   }

   /**
    * Returns only the entries whose location is null.
    */
   private static ScanEntry[] filterUnlocated(ScanEntry[] a)
   {
      ScanEntry[] unlocated = null;
      Vector workingList = new Vector();

      for (int i = 0; i < a.length; i++)
         if (a[i].getLocation() == null)
            workingList.addElement(a[i]);

      unlocated = new ScanEntry[workingList.size()];

      workingList.copyInto(unlocated);

      return unlocated;
   }

   /**
    * Keeps entries whose getSignalStrength is 0; each must be an AccessPoint or copyInto throws
    * ArrayStoreException.
    */
   private static AccessPoint[] selectTypeZero(ScanEntry[] entries)
   {
      Vector workingList = new Vector();

      for (int i = 0; i < entries.length; i++)
         if (entries[i].getSignalStrength() == 0)
            workingList.addElement(entries[i]);

      AccessPoint[] selected = new AccessPoint[workingList.size()];

      workingList.copyInto(selected);

      return selected;
   }

   /**
    * True only when every character is an ASCII digit, so signs and decimal points fail; an empty
    * string returns true.
    */
   private static boolean isNumeric(String value)
   {
      String allowedValues = "0123456789";
      boolean isNumeric = true;

      for (int i = 0; i < value.length() && isNumeric; i++)
      {
         if (allowedValues.indexOf(value.charAt(i)) == -1)
            isNumeric = false;
         else
            isNumeric = true;
      }

      return isNumeric;
   }

   /**
    * Leaves the plist element open, so the caller writes the contents and closes it; write errors
    * are swallowed silently.
    */
   private static void writePlistHeader(PlistWriter output)
   {
      try
      {
         output.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
         output.writeRaw("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
         output.startTag("plist");
         output.attribute("", "version", "1.0");
      }
      catch (Exception e)
      {
         return;
      }
   }

   /**
    * Flattens every key with a string value into one table, with later duplicate keys winning. A
    * value counts as empty only when "<string />" follows "</key>" directly; text is not
    * unescaped.
    */
   public static Hashtable parsePlist(String a)
   {
      Hashtable values = new Hashtable();
      int keyOpen = a.indexOf("<key>");
      int keyClose = a.indexOf("</key>");

      while (keyOpen >= 0)
      {
         String key = a.substring(keyOpen + 5, keyClose);
         String value = "";
         int valueTagStart = -1;
         int valueTagEnd = -1;

         if (!a.substring(keyClose + 6).startsWith("<string />"))
         {
            valueTagStart = a.indexOf("<string>", keyClose);
            valueTagEnd = a.indexOf("</string>", valueTagStart);
            value = a.substring(valueTagStart + 8, valueTagEnd);
         }
         else
            valueTagEnd = a.indexOf("<string />", keyClose);

         values.put(key, value);

         // Searching resumes after the value just read, so the next key is found past it.
         keyOpen = a.indexOf("<key>", valueTagEnd);
         keyClose = a.indexOf("</key>", valueTagEnd);
      }

      return values;
   }

   public static int getTimeZoneOffsetHours()
   {
      TimeZone tz = TimeZone.getDefault();

      // Whole hours of the raw offset, truncated toward zero and without daylight saving; +5:30
      // gives 5.
      return ((tz.getRawOffset() / 3600000) % 24);
   }

   /**
    * A single static holder, so each call replaces the callback for all callers.
    */
   public static void setCallback(LocationTracker2 cb)
   {
      callback = cb;
   }

   public static LocationTracker2 getCallback()
   {
      return callback;
   }

   /**
    * Loads the settings resource once and answers from the cached table; a missing or unreadable
    * file leaves it empty, so every lookup returns null.
    */
   public static String getSetting(String name)
   {
      // On first invocation, load in the settings file
      if (settings == null)
      {
         // Assigned before loading, so a failed load is not tried again on later calls.
         settings = new Hashtable();

         try
         {
            InputStream stream =
               instance.getClass().getResourceAsStream("/Resources/settings.txt");

            if (stream != null)
            {
               InputStreamReader streamReader =
                  new InputStreamReader(new BufferedInput(stream));
               LineReader reader = new LineReader(streamReader);
               String line = reader.readLine();

               while (line != null)
               {
                  // Settings stored one per line on the form "X=Y"
                  String[] values = Utils.split(line, "=");

                  // Lines need exactly one "=", so "a=b=c" is skipped, and the first value for a
                  // key wins over later lines.
                  if ( (values.length == 2) && !settings.containsKey(values[ 0 ]))
                     settings.put(values[ 0 ], values[1]);

                  line = reader.readLine();
               }

               stream.close();
            }
         }
         catch (Exception e)
         {
            System.out.println(e.toString());
         }
      }

      return (String) settings.get(name);
   }
}
