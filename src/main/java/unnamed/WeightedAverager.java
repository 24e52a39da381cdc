/*
 * Averages the locations of ScanEntry objects into one GeoPoint, weighting each entry by a squared
 * value derived from its index. weightedAverage is the public path. The array variant copies its
 * entries into a Vector and uses weightedAverageWithCount, which also counts the entries and
 * averages their timeouts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class WeightedAverager {

    private static GeoPoint weightedAverageWithCount(Vector vector) {
        if (vector.size() == 0)
        {
            return new GeoPoint();
        }
        double timeoutSum = 0.0D;
        double latitudeSum = 0.0D;
        double longitudeSum = 0.0D;
        int weightSum = 0;
        double latitude = 0.0D;
        double longitude = 0.0D;
        double count = 0.0D;

        for (int k = 0; k < vector.size(); k++)
        {
            ScanEntry scanresult = (ScanEntry)vector.elementAt(k);
            // A negative index is raised by 100 before squaring, so -60 gives 40 and a weight of
            // 1600. A non-negative index is squared as it is.
            int weight = scanresult.getIndex();
            if (weight < 0)
            {
                weight += 100;
            }
            weight *= weight;
            weightSum += weight;
            latitudeSum += scanresult.getLocation().getLatitude() * weight;
            longitudeSum += scanresult.getLocation().getLongitude() * weight;
            // Timeouts are averaged without weights, so 10 and 20 give 15.
            timeoutSum += scanresult.getLocation().getTimeout();
            count += 1.0D;
        }

        // When every weight is zero (each index 0 or -100), the point stays at 0, 0.
        if (weightSum != 0)
        {
            latitude = latitudeSum / weightSum;
            longitude = longitudeSum / weightSum;
        }
        GeoPoint location = new GeoPoint(latitude, longitude, count);
        location.setTimeout((int)(timeoutSum / count));
        return location;
    }

    public static GeoPoint weightedAverage(Vector vector) {
        if (vector.size() == 0)
        {
            return new GeoPoint();
        }
        double longitudeSum = 0.0D;
        double latitudeSum = 0.0D;
        int weightSum = 0;
        double latitude = 0.0D;
        double longitude = 0.0D;
       
        for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            ScanEntry scanresult = (ScanEntry)enumeration.nextElement();
            // Always adds 100, unlike weightedAverageWithCount, which adds it only to negative
            // indexes. For example, index -70 gives 30 and a weight of 900.
            int weight = 100 + scanresult.getIndex();
            double squaredWeight = weight * weight;
            weightSum = (int)(weightSum + squaredWeight);
            latitudeSum += scanresult.getLocation().getLatitude() * squaredWeight;
            longitudeSum += scanresult.getLocation().getLongitude() * squaredWeight;
        }
       
        if (weightSum != 0)
        {
            latitude = latitudeSum / weightSum;
            longitude = longitudeSum / weightSum;
        }
        // The third argument is fixed at 1 here, while weightedAverageWithCount passes the number
        // of entries.
        return new GeoPoint(latitude, longitude, 1.0D);
    }

    private static GeoPoint weightedAverageArray(ScanEntry entries[]) {
        
        if (entries == null || entries.length == 0)
        {
            return new GeoPoint();
        }
        Vector vector = new Vector();
        for (int i = 0; i < entries.length; i++)
        {
            vector.addElement(entries[i]);
        }
        return weightedAverageWithCount(vector);
    }
}
