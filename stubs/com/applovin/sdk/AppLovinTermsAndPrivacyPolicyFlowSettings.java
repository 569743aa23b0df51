package com.applovin.sdk;

import android.net.Uri;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves. The consent flow's settings,
 * held as set and written to the log when the SDK initialises.
 */
public class AppLovinTermsAndPrivacyPolicyFlowSettings
{
    private boolean enabled;
    private Uri privacyPolicyUri;
    private AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;
    private boolean showAlertInGdpr = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrivacyPolicyUri(Uri uri) {
        this.privacyPolicyUri = uri;
    }

    public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) {
        this.debugUserGeography = geography;
    }

    public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) {
        this.showAlertInGdpr = show;
    }

    @Override
    public String toString() {
        return "enabled=" + enabled + " privacyPolicy=" + privacyPolicyUri
                + " debugGeography=" + debugUserGeography + " alertInGdpr=" + showAlertInGdpr;
    }
}
