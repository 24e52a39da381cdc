/*
 * Groups scan entries by their toString key and tags each entry with a recent location reading.
 * When a group has expired, or a flush was requested, its samples are averaged into one location,
 * which is handed to the listener's onFix. The tagging reading is either lastReading, which
 * addReading sets after a spread check against recent readings, or a reading passed straight to
 * processBatch. Both batch methods share groups and flushRequested; each one first files the
 * entries and then scans every group for any to emit.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScanManager
{
    private static double SPIKE_RATIO = 6.0D;
    private static double MIN_RATIO = 0.1D;
    /**
     * A reading exactly 3000 ms old is still attached to incoming entries; an older one is not.
     */
    private long maxAgeMillis = 3000L;
    GeoPoint lastReading = null;
    private Hashtable groups = new Hashtable();
    private boolean flushRequested = false;
    private LocationTracker2 listener;
    private WeightedAverager builder = new WeightedAverager();
    /**
     * history holds at most this many readings: once it is full, each new reading drops the
     * oldest.
     */
    int windowSize = 5;
    Vector history = new Vector();

    public ScanManager(LocationTracker2 listener_)
    {
        listener = listener_;
    }

    // A reading is rejected when it makes the spread of the recent history more than triple
    public final void addReading(GeoPoint reading)
    {
        boolean accept = false;
        // Until the window is full there is no spread to compare against, so every reading is
        // accepted.
        if (history.size() < windowSize)
        {
            accept = true;
        }
        else
        {
            GeoPoint[] arrayHistory = new GeoPoint[history.size()];
            history.copyInto(arrayHistory);
            double stdDev = Utils.distanceStdDev(arrayHistory);
            GeoPoint[] nextArrayHistory = new GeoPoint[history.size() + 1];
            history.copyInto(nextArrayHistory);
            nextArrayHistory[(nextArrayHistory.length - 1)] = reading;
            double newStdDev = Utils.distanceStdDev(nextArrayHistory);
            // A zero spread on either side accepts the reading. For example, a spread of 10
            // growing to 35 exceeds 30 and is rejected, while 10 growing to 25 is accepted.
            if (!((newStdDev != 0.0D) && (stdDev != 0.0D) && (newStdDev > 3.0D * stdDev))) {
                accept = true;
            }
            history.removeElementAt(0);
        }
        // Rejected readings still enter history, so they count in the spread used for later
        // checks.
        history.addElement(reading);
        if (accept) {
            lastReading = reading;
        }
    }

    /**
     * Runs the same spread test as addReading but returns the verdict instead of setting
     * lastReading; both methods push into the same history.
     */
    private boolean acceptReading(GeoPoint gp)
    {
        boolean accept = false;
        if (history.size() < windowSize)
        {
            accept = true;
        }
        else
        {
            GeoPoint[] arrayHistory = new GeoPoint[history.size()];
            history.copyInto(arrayHistory);
            double stdDev = Utils.distanceStdDev(arrayHistory);
            GeoPoint[] nextArrayHistory = new GeoPoint[history.size() + 1];
            history.copyInto(nextArrayHistory);
            nextArrayHistory[(nextArrayHistory.length - 1)] = gp;
            double newStdDev = Utils.distanceStdDev(nextArrayHistory);
            if (!((newStdDev != 0.0D) && (stdDev != 0.0D) && (newStdDev > 3.0D * stdDev))) {
                accept = true;
            }
            history.removeElementAt(0);
        }
        history.addElement(gp);
        return accept;
    }

    /**
     * Makes the next batch call emit every group whatever its expiry; that call then clears the
     * flag.
     */
    private void requestFlush()
    {
        flushRequested = true;
    }

    public final void processBatchCached(ScanEntry[] adata)
    {
        GeoPoint reading;
        // A missing or stale lastReading skips tagging, but expired groups are still emitted
        // below.
        if (((reading = lastReading) != null) && (System.currentTimeMillis() - reading.getTimestamp() <= maxAgeMillis))
        {
            for (int i = 0; i < adata.length; i++)
            {
                ScanEntry data;
                // Entries are grouped by toString(), not getKey(), so entries with equal strings
                // share one LocationCache.
                String key = (data = adata[i]).toString();
                LocationCache lc;
                if ((lc = (LocationCache)groups.get(key)) == null)
                {
                    lc = new LocationCache(key);
                    groups.put(key, lc);
                }
                data.setLocation(reading);
                lc.add(data);
            }
        }
        Enumeration e = groups.keys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            LocationCache lc;
            if (((lc = (LocationCache)groups.get(key)).isExpired()) || (flushRequested))
            {
                // The origin code is 5 by default. It becomes 2 when filtering out type 2 leaves
                // no samples, in which case the unfiltered samples are kept. It becomes 1 when
                // that filtered set is non-empty but filtering out type 1 from it leaves nothing.
                int signalStrength = 5;
                Vector locs;
                if ((locs = Utils.filterOutType(lc.samples, 2)).size() != 0)
                {
                    lc.samples = locs;
                    if (Utils.filterOutType(lc.samples, 1).size() == 0) {
                        signalStrength = 1;
                    }
                }
                else
                {
                    signalStrength = 2;
                }
                Utils.removeOutliers(lc.samples);
                Utils.removeOutliers(lc.samples);
                // Keys starting with "01" read the cell signal settings and all others the WiFi
                // ones; a missing or non-numeric setting makes Integer.parseInt throw. Both
                // branches then take the weighted average of the group's samples.
                if (key.startsWith("01"))
                {
                    int minSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MinCellSig"));
                    int maxSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MaxCellSig"));
                    reading = WeightedAverager.weightedAverage(lc.samples);
                }
                else
                {
                    int minSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MinWiFiSig"));
                    int maxSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MaxWiFiSig"));
                    reading = WeightedAverager.weightedAverage(lc.samples);
                }
                reading.setOrigin(signalStrength);
                if (listener != null)
                {
                    ScanEntry data2;
                    (data2 = (ScanEntry)lc.samples.elementAt(0)).setLocation(reading);
                    listener.onFix(data2);
                }
                // The group is cleared and removed, so later entries with this key start a fresh
                // cache.
                lc.clear();
                groups.remove(key);
                System.gc();
            }
        }
        // The flag is cleared after a single pass, so one flush request covers exactly one batch.
        flushRequested = false;
    }

    /**
     * Works like processBatchCached but tags entries with the given reading; the reading variable
     * is then reused for each emitted group's average.
     */
    public final void processBatch(ScanEntry[] adata, GeoPoint reading)
    {
        if ((reading != null) && (System.currentTimeMillis() - reading.getTimestamp() <= maxAgeMillis))
        {
            for (int i = 0; i < adata.length; i++)
            {
                ScanEntry data;
                String key = (data = adata[i]).toString();
                LocationCache lc;
                if ((lc = (LocationCache)groups.get(key)) == null)
                {
                    lc = new LocationCache(key);
                    groups.put(key, lc);
                }
                data.setLocation(reading);
                lc.add(data);
            }
        }
        Enumeration e = groups.keys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            LocationCache lc;
            if (((lc = (LocationCache)groups.get(key)).isExpired()) || (flushRequested))
            {
                int signalStrength = 5;
                Vector locs;
                if ((locs = Utils.filterOutType(lc.samples, 2)).size() != 0)
                {
                    lc.samples = locs;
                    if (Utils.filterOutType(lc.samples, 1).size() == 0) {
                        signalStrength = 1;
                    }
                }
                else
                {
                    signalStrength = 2;
                }
                Utils.removeOutliers(lc.samples);
                Utils.removeOutliers(lc.samples);
                if (key.startsWith("01"))
                {
                    int minSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MinCellSig"));
                    int maxSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MaxCellSig"));
                    reading = WeightedAverager.weightedAverage(lc.samples);
                }
                else
                {
                    int minSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MinWiFiSig"));
                    int maxSig = Integer.parseInt(Utils.getPlatformUtil().getSettings().getString("MaxWiFiSig"));
                    reading = WeightedAverager.weightedAverage(lc.samples);
                }
                reading.setOrigin(signalStrength);
                if (listener != null)
                {
                    ScanEntry data2;
                    (data2 = (ScanEntry)lc.samples.elementAt(0)).setLocation(reading);
                    listener.onFix(data2);
                }
                lc.clear();
                groups.remove(key);
                System.gc();
            }
        }
        flushRequested = false;
    }
}
