// Stand-in for Pangle SDK's remote settings (not served): fixed defaults; the template URL is the gateway's (AdUtils).
package com.bytedance.sdk.openadsdk.core.settings;

import com.bytedance.sdk.openadsdk.utils.AdUtils;

public class SdkSettings {
    public boolean adEnabled = true;
    public boolean statsEnabled;
    public boolean detailedErrorEnabled;

    public String getAbVersion() {
        return "";
    }

    public String getAbGroup() {
        return "";
    }

    public String getWebViewUa() {
        return AdUtils.getUserAgent();
    }

    public String getHttpUa() {
        return AdUtils.getUserAgent();
    }

    public String getTemplateUrl() {
        return AdUtils.gateway() + "/template";
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public boolean isDetailedErrorEnabled() {
        return detailedErrorEnabled;
    }

    public boolean isAllowed(String key) {
        return true;
    }
}
