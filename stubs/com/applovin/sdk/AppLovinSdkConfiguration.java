package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public class AppLovinSdkConfiguration
{
    /**
     * Carries no getters, unlike the SDK's configuration.
     */
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }
}
