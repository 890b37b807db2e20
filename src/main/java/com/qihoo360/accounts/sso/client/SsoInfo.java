/*
 * Immutable record of a service's name hash, capability bit flags, version and label, plus a state
 * bit that only fromString sets.
 */
package com.qihoo360.accounts.sso.client;

/**
 * Contains info about Accounts service. Most is taken from signature file contents.
 */
public class SsoInfo {
    private final int capabilities;
    private final int version;
    private final String label;
    private final int nameHash;

    /**
     * Only bit 1 is read, by isActive; the public constructor leaves it 0.
     */
    private int state = 0;

    public SsoInfo(int nameHash, int capabilities, int version, String label) {
        this.nameHash = nameHash;
        this.capabilities = capabilities;
        this.version = version;
        this.label = label;
    }

    /**
     * Returns null for a null name; otherwise an info with no capabilities, version 0 and an empty
     * label, marked active.
     */
    public static SsoInfo fromString(String name) {
        SsoInfo res = null;
        if (name != null) {
            res = new SsoInfo(name.hashCode(), 0, 0, "");
            res.state = 1;
        }
        return res;
    }

    public int getNameHash() {
        return nameHash;
    }

    /**
     * @return prepared flags for capabilities
     */
    public int getCapabilities() {
        return capabilities;
    }

    public int getVersion() {
        return version;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Capabilities are a bit mask: 1 read, 2 write, 4 upload, 8 sync; for example 5 grants read
     * and upload only.
     */
    public boolean hasReadCapability() {
        return (capabilities & 1) != 0;
    }

    public boolean hasWriteCapability() {
        return (capabilities & 2) != 0;
    }

    public boolean hasUploadCapability() {
        return (capabilities & 4) != 0;
    }

    public boolean hasSyncCapability() {
        return (capabilities & 8) != 0;
    }

    /**
     * @return true if this info was created by {@link #fromString(String)}.
     */
    public boolean isActive() {
        return (state & 1) != 0;
    }
}
