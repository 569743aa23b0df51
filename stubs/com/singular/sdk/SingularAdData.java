package com.singular.sdk;

import java.util.LinkedHashMap;

/**
 * Stand-in for the Singular SDK's ad revenue record, which no registry here serves: the values
 * in the order they were given.
 */
public class SingularAdData extends LinkedHashMap<String, Object>
{
    public SingularAdData(String adPlatform, String currency, double revenue) {
        put("ad_platform", adPlatform);
        put("ad_currency", currency);
        put("ad_revenue", revenue);
    }

    public SingularAdData withNetworkName(String networkName) {
        put("ad_network_name", networkName);
        return this;
    }

    public SingularAdData withAdType(String adType) {
        put("ad_type", adType);
        return this;
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        put("ad_unit_id", adUnitId);
        return this;
    }

    public SingularAdData withAdPlacementName(String placementName) {
        put("ad_placement_name", placementName);
        return this;
    }
}
