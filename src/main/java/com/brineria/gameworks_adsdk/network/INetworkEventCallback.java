/*
 * Success and failure callbacks of a network request, each given the response as a string map.
 */
package com.brineria.gameworks_adsdk.network;

import java.util.Map;

public interface INetworkEventCallback
{
    void OnSuccess(Map<String, String> responseData);

    void OnFail(Map<String, String> responseData);
}
