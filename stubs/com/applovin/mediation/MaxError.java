package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public class MaxError
{
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    /**
     * The SDK's MaxError also offers getCode.
     */
    public String getMessage() {
        return message;
    }
}
