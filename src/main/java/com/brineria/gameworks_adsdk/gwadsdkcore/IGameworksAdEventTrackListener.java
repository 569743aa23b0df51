/*
 * Marker type with no methods, taken by setAdEventTrackListener on the plug-in contract.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksAdEventTrackListener
{
}
