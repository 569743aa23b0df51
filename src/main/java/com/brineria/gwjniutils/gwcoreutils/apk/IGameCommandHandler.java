/*
 * Callback for a broadcast carrying an integer event id and a message.
 */
package com.brineria.gwjniutils.gwcoreutils.apk;

public interface IGameCommandHandler
{
    void onBroadcastRecieved(int event_id, String msg);
}
