package com.iab.omid.library.mobilefuse.adsession;

/** Stand-in for the Open Measurement SDK's Partner (name and version), in the package the callers import. */
public class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
