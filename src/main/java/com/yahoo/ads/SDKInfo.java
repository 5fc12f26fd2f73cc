package com.yahoo.ads;

/**
 * Informational structure about the SDK build
 */
public final class SDKInfo {
    /**
     * The SDK version
     */
    public final String version;

    /**
     * The SDK Build Id
     */
    public final String buildId;

    /**
     * The SDK Build Time
     */
    public final String buildTime;

    /**
     * The SDK Build Hash
     */
    public final String buildHash;

    /**
     * The SDK Build Type
     */
    public final String buildType;

    /**
     * The SDK Edition Id, derived from the version
     */
    private final String editionId;

    /**
     * Parameter order differs from field order: the hash and type come before the id and time.
     */
    SDKInfo(final String version,
            final String buildHash,
            final String buildType,
            final String buildId,
            final String buildTime) {
        this.version = version;
        this.buildHash = buildHash;
        this.buildType = buildType;
        this.buildId = buildId;
        this.buildTime = buildTime;
        // Derived once from version. For example, "1.2.3" gives "example-mobile-1.2.3", and a null
        // version gives "example-mobile-null".
        this.editionId = String.format("example-mobile-%s", this.version);
    }

    public String getEditionId() {
        return editionId;
    }

    @Override
    public String toString() {
        return "SDKInfo{"
            + "version='" + version
            + "', buildId='" + buildId
            + "', buildTime='" + buildTime
            + "', buildHash='" + buildHash
            + "', buildType='" + buildType
            + "', editionId='" + editionId
            + "'}";
    }
}
