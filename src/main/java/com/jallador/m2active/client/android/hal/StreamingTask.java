/*
 * Runnable run on StreamingMediaPlayer's worker thread; it drives fillBuffer until streaming ends.
 */
package com.jallador.m2active.client.android.hal;

class StreamingTask implements Runnable {
  final StreamingMediaPlayer streamer;

  StreamingTask(StreamingMediaPlayer streamer) {
    this.streamer = streamer;
  }

  public void run() {
    streamer.fillBuffer();
  }
  
}
