package com.pelverix.osgi.bundle;

import com.google.gson.Gson;

import java.util.List;

/**
 * Turns recorded bundles into the JSON of the bundle registry file.
 */
public final class BundleInfoParser {

    private BundleInfoParser() {
    }

    // Unset values are null and Gson leaves them out of each object.
    public static String toJson(List<BundleInfo> bundleInfoList) {
        return new Gson().toJson(bundleInfoList);
    }
}
