package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public class AppLovinSdkSettings
{
    /**
     * Only the flow settings exist here.
     */
    private final AppLovinTermsAndPrivacyPolicyFlowSettings flowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return flowSettings;
    }
}
