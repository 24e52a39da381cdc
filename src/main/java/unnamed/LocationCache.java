/*
 * Keeps up to 200 ScanEntry samples for one named location, merging any new sample that lies
 * within THRESHOLD planar distance of an existing one. Each add or setSample stamps lastUpdate,
 * and isExpired compares that stamp with the shared 15 s maxAge.
 */
package unnamed;

import java.util.Vector;

public final class LocationCache {
	
	private String name;
	
	/**
	 * Milliseconds. The field is static, so every cache uses the same limit.
	 */
	private static long maxAge = 15*1000;

	private long lastUpdate;
	
	private long getLastUpdate(){
		return lastUpdate;
	}
	
	private String getName(){
		return name;
	}
	
	public final boolean isExpired() {
        // Strictly greater than: a cache updated at time t is still current at t+15000 ms and
        // expired at t+15001 ms.
        return ((System.currentTimeMillis() - lastUpdate) > maxAge);
    }
	
    public LocationCache(String name) {
        lastUpdate = System.currentTimeMillis();
        this.name = name;
    } 
    
	/** Maximum number of samples to keep */
	private final static int MAX_SAMPLE_COUNT = 200;
	
	/** number of samples */
	private int sampleCount;
	
	/** Neighbourhood size */
    private final static double THRESHOLD = 0.0001; 
    
    /**
     * Public, so changes made directly to the vector do not refresh lastUpdate.
     */
    public Vector samples = new Vector();
    
    /**
     * Returns the sample with the lowest index, keeping the first one found on ties. It needs at
     * least one sample, because elementAt(0) is read first.
     */
    private ScanEntry findOldest() {
        ScanEntry oldest = (ScanEntry)samples.elementAt(0);
        for (int i = 1; i < samples.size(); i++) {
            if (((ScanEntry)samples.elementAt(i)).getIndex() < oldest.getIndex()) {
                oldest = (ScanEntry)samples.elementAt(i);
            }
        }
        return oldest;
    }
    
    public final void add(ScanEntry fp) {
        // Eviction runs before the merge check, so a full cache drops its oldest sample even when
        // fp then merges into an existing one.
        if (samples.size() >= MAX_SAMPLE_COUNT) {
            ScanEntry oldest = findOldest();
            samples.removeElement(oldest);
        }
        
        for (int i = 0; i < samples.size(); i++) {
            ScanEntry e = (ScanEntry)samples.elementAt(i);
            double distance;
            if ((distance = Utils.planarDistance(fp.getLocation(),
                                          e.getLocation())) < THRESHOLD) {
                // A sample close enough already exists: keep the newer index
                if (e.getIndex() < fp.getIndex()) {
                    e.setIndex(fp.getIndex());
                }
                lastUpdate = System.currentTimeMillis();
                return;
            }

        }
        
        samples.addElement(fp);
        lastUpdate = System.currentTimeMillis();
    }
    

	
    
    private ScanEntry getSample(int index) {
		return (ScanEntry) samples.elementAt(index);
	}

	private void setSample(ScanEntry sample, int index){
    	samples.setElementAt(sample, index);
    	lastUpdate = System.currentTimeMillis();
    } 
    
    private int size(){
    	return samples.size();
    }
    
    public final void clear(){
    	// Leaves lastUpdate unchanged, so expiry still counts from the last add.
    	samples.removeAllElements();
    }
}
