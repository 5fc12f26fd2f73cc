package com.renlarix.sdk.privacy;

/** Stand-in for the ad SDK's RenlaRixPrivacyPreferences: consent strings and COPPA/GDPR flags. */
public class RenlaRixPrivacyPreferences {
    private final String iabConsentString;
    private final String usPrivacyConsentString;
    private final boolean subjectToCoppa;
    private final boolean subjectToGdpr;

    private RenlaRixPrivacyPreferences(Builder builder) {
        iabConsentString = builder.iabConsentString;
        usPrivacyConsentString = builder.usPrivacyConsentString;
        subjectToCoppa = builder.subjectToCoppa;
        subjectToGdpr = builder.subjectToGdpr;
    }

    public String getIabConsentString() {
        return iabConsentString;
    }

    public String getUsPrivacyConsentString() {
        return usPrivacyConsentString;
    }

    public boolean isSubjectToCoppa() {
        return subjectToCoppa;
    }

    public boolean isSubjectToGdpr() {
        return subjectToGdpr;
    }

    public static class Builder {
        private String iabConsentString;
        private String usPrivacyConsentString;
        private boolean subjectToCoppa;
        private boolean subjectToGdpr;

        public Builder setIabConsentString(String value) {
            iabConsentString = value;
            return this;
        }

        public Builder setUsPrivacyConsentString(String value) {
            usPrivacyConsentString = value;
            return this;
        }

        public Builder setSubjectToCoppa(boolean value) {
            subjectToCoppa = value;
            return this;
        }

        public Builder setSubjectToGdpr(boolean value) {
            subjectToGdpr = value;
            return this;
        }

        public RenlaRixPrivacyPreferences build() {
            return new RenlaRixPrivacyPreferences(this);
        }
    }
}
