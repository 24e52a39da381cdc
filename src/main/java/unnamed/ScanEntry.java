/*
 * Contract for a scan observation that carries a signal strength, an index, a key and a location,
 * and can compare, copy and binary-write itself.
 */
package unnamed;

public interface ScanEntry
{
  public abstract int getSignalStrength();

  public abstract int getIndex();

  public abstract void setIndex(int paramInt);

  public abstract boolean isSameAs(ScanEntry paramScanEntry);

  public abstract void setLocation(GeoPoint paramGeoPoint);

  public abstract void binaryWrite(DataWriter paramDataWriter);

  public abstract String getKey();

  public abstract ScanEntry copy();

  public abstract GeoPoint getLocation();
}
