/*
 * Serializable record of a titled group of EzLocation entries with a code, tag, summary, enabled
 * flag and raw byte payload, ordered by its timestamp. The location set starts null and must be
 * supplied through setLocations() before addLocation() can add to it.
 */
package com.telrinia.ooredoo.android.eztoken.widgets.location;

import com.telrinia.ooredoo.android.eztoken.appdata.EzLocation;

import java.io.Serializable;
import java.util.HashSet;

public class LocationGroup implements Serializable, Comparable<LocationGroup> {

    private static final long serialVersionUID = 0L;

    private String title, subtitle, code, summary, tag;
    private long timestamp;
    /**
     * Raw set that can hold any object, although addLocation() only adds EzLocation.
     */
    private HashSet locations;
    private boolean enabled;
    private byte[] data;

    @Override
    public int compareTo(LocationGroup other) {
        // Orders ascending by timestamp; for example, 5 against 9 gives -1. Equal timestamps
        // compare as 0, so a TreeSet would keep only one of two such groups.
        return (timestamp == other.timestamp) ? 0 : ((timestamp > other.timestamp) ? 1 : -1);
    }

    public String getTag() {
        return tag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps the given set itself, so later changes made through either reference are shared.
     */
    public void setLocations(HashSet locations) {
        this.locations = locations;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Returns false for a null location, a null set, or a location the set already holds by
     * equals().
     */
    public boolean addLocation(EzLocation location) {
        if (location != null && locations != null) {
            return locations.add(location);
        }
        return false;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCode() {
        return code;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public HashSet getLocations() {
        return locations;
    }

    public byte[] getData() {
        return data;
    }

    public String getSummary() {
        return summary;
    }
}
