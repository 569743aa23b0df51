package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public class MaxAdFormat
{
    /**
     * The real class also has MREC, LEADER and NATIVE formats.
     */
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
