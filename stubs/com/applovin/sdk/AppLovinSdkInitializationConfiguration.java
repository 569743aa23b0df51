package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public class AppLovinSdkInitializationConfiguration
{
    private final String sdkKey;
    private final String mediationProvider;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
    }

    /**
     * Takes no Context in this stub, unlike the SDK's builder(sdkKey, context).
     */
    public static Builder builder(String sdkKey) {
        return new Builder(sdkKey);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    /**
     * Lacks the SDK builder's other setters, such as setTestDeviceAdvertisingIds.
     */
    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String provider) {
            mediationProvider = provider;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
