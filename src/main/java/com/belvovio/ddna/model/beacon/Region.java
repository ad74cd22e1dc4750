package com.belvovio.ddna.model.beacon;

/**
 * A set of iBeacons: those with the given proximity UUID, major and minor.
 */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final int major;
    private final int minor;

    /**
     * Major and minor are the unsigned 16-bit values of the advertisement, passed as short.
     */
    public Region(String uniqueId, String proximityUuid, short major, short minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid.toLowerCase();
        this.major = major & 0xffff;
        this.minor = minor & 0xffff;
    }

    public boolean matchesIBeacon(IBeacon beacon) {
        return beacon != null && proximityUuid.equals(beacon.getProximityUuid())
                && major == beacon.getMajor() && minor == beacon.getMinor();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
