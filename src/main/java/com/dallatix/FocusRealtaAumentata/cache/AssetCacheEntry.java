/*
 * Holds the id, data file name, timestamp and size of one cached package. ARMediaCacheManager keys
 * these entries by package id and counts a package as cached only when id, timestamp and file name
 * all match. An entry can also report whether its timestamp is recent.
 */
package com.dallatix.FocusRealtaAumentata.cache;

import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

/**
 * Contiene la struttura dati di un elemento della cache
 */
public class AssetCacheEntry {
    private String package_id;
    private String package_data;
    /**
     * Set only by the constructor, since no setter exists; the cache check compares it by long
     * value.
     */
    private Long package_timestamp;
    private Long package_size;

    public String getPackage_id() {
        return this.package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public String getPackage_data() {
        return this.package_data;
    }

    public void setPackage_data(String package_data) {
        this.package_data = package_data;
    }

    public Long getPackage_timestamp() {
        return this.package_timestamp;
    }

    public AssetCacheEntry(String package_id, String package_data, Long package_timestamp, Long package_size) {
        this.package_id = package_id;
        this.package_data = package_data;
        this.package_timestamp = package_timestamp;
        this.package_size = package_size;
    }

    public boolean isRecent() {
        return this.isNewerThanDays();
    }

    /**
     * @return vero se il timestamp del package non è più vecchio di 3 giorni
     */
    private boolean isNewerThanDays() {
        // A missing timestamp counts as not recent rather than failing in GeneralUtil.
        if (this.package_timestamp == null) {
            return false;
        } else {
            return GeneralUtil.isNewerThanDays(this.package_timestamp, 3);
        }
    }

    public Long getPackage_size() {
        return this.package_size;
    }

    public void setPackage_size(Long package_size) {
        this.package_size = package_size;
    }

}
