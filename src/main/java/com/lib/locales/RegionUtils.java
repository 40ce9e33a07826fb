package com.lib.locales;

/**
 * Regions that decide which backend domain the app uses; the names are the entries of the
 * regions_values array, which the region spinner stores as pref_region.
 */
public class RegionUtils {
    public static final String RUSSIA = "Russia";
    public static final String EUROPE = "Europe";

    /**
     * Russia and Belarus belong to the Russian region, every other country to Europe.
     */
    public static String getRegionByCountryCode(String countryCode) {
        if (countryCode != null && (countryCode.equalsIgnoreCase("ru") || countryCode.equalsIgnoreCase("by"))) {
            return RUSSIA;
        }
        return EUROPE;
    }
}
