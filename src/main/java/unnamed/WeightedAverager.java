package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class WeightedAverager {

    /**
     * Weight is the index squared, with 100 added first when the index is negative: -60 → 40 →
     * 1600. The third GeoPoint value is the entry count, and the timeout is the mean of the
     * entries' timeouts.
     */
    private static GeoPoint weightedAverageWithCount(Vector vector) {
        if (vector.size() == 0)
        {
            return new GeoPoint();
        }
        double d = 0.0D;
        double d1 = 0.0D;
        double d2 = 0.0D;
        int i = 0;
        double d3 = 0.0D;
        double d4 = 0.0D;
        double d5 = 0.0D;

        for (int k = 0; k < vector.size(); k++)
        {
            ScanEntry scanresult = (ScanEntry)vector.elementAt(k);
            int l = scanresult.getIndex();
            if (l < 0)
            {
                l += 100;
            }
            l *= l;
            i += l;
            d1 += scanresult.getLocation().getLatitude() * (double)l;
            d2 += scanresult.getLocation().getLongitude() * (double)l;
            d += (double)scanresult.getLocation().getTimeout();
            d5 += 1.0D;
        }

        // If all weights are zero, latitude and longitude stay 0.
        if (i != 0)
        {
            d3 = d1 / (double)i;
            d4 = d2 / (double)i;
        }
        GeoPoint location = new GeoPoint(d3, d4, d5);
        location.setTimeout((int)(d / d5));
        return location;
    }

    /**
     * Weight is (100 + index) squared for every entry: -60 → 1600, and 0 → 10000. The third value
     * is always 1. An empty vector gives a default GeoPoint.
     */
    public static GeoPoint weightedAverage(Vector vector) {
        if (vector.size() == 0)
        {
            return new GeoPoint();
        }
        double d = 0.0D;
        double d1 = 0.0D;
        int i = 0;
        double d2 = 0.0D;
        double d3 = 0.0D;
       
        for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            ScanEntry scanresult = (ScanEntry)enumeration.nextElement();
            int weight = 100 + scanresult.getIndex();
            double d5 = weight * weight;
            i = (int)((double)i + d5);
            d1 += scanresult.getLocation().getLatitude() * d5;
            d += scanresult.getLocation().getLongitude() * d5;
        }
       
        if (i != 0)
        {
            d2 = d1 / (double)i;
            d3 = d / (double)i;
        }
        return new GeoPoint(d2, d3, 1.0D);
    }

    private static GeoPoint weightedAverageArray(ScanEntry bluetoothscanresult[]) {
        
        // Null or empty input gives a default GeoPoint. Otherwise it averages the same way as
        // weightedAverageWithCount.
        if (bluetoothscanresult == null || bluetoothscanresult.length == 0)
        {
            return new GeoPoint();
        }
        Vector vector = new Vector();
        for (int i = 0; i < bluetoothscanresult.length; i++)
        {
            vector.addElement(bluetoothscanresult[i]);
        }
        return weightedAverageWithCount(vector);
    }
}
