package com.pelverix.osgi.bundle;

/**
 * Name, version, category and last-modified time read from a bundle's manifest.
 */
public class BundleInfo {

    private final String name;
    private final String version;
    private String category;
    private String lastModified;

    public BundleInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
