/*
 * Callbacks through which a multiplexed channel reports connection, open, close, unavailability
 * and incoming data.
 */
package com.jallador.m2active.client.network;

public interface ConnectionListener2
{
    void onConnected();

    void onOpened(String service);

    void onUnavailable(String service);

    void onClosed(String service);

    MessageBuffer allocateBuffer(int size);

    void onData(String service);
}
