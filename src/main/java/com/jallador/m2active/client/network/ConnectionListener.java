/*
 * Callbacks for channel life-cycle events, plus one call per decoded reply carrying its request id
 * and b_2.
 */
package com.jallador.m2active.client.network;

import a.a.a.a.b_2;

public interface ConnectionListener {
   public void  onConnected();
   
   public void  onConnectionFailed();
   
   public void  onDisconnected();
   
   public void  onMessage(int requestId, b_2 responseTable);
}
