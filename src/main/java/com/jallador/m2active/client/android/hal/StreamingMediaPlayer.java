/*
 * Plays an InputStream by double buffering through two cache files and two MediaPlayers. A worker
 * thread copies chunks into the standby file and prepares the standby player on it. It starts that
 * player as the active one ends, then swaps files and players and repeats by recursion. Streaming
 * runs until the input ends or stop clears playing. The listener gets a null-player completion
 * when a finished stream's last player completes or an IOException occurs.
 */
package com.jallador.m2active.client.android.hal;

import android.media.MediaPlayer;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamingMediaPlayer implements MediaPlayer.OnCompletionListener {
  /**
   * Bytes per read; the inner loop fills a whole chunk unless the stream ends.
   */
  private int chunkSize = 512;
  /**
   * Byte cap for the first buffer so playback can begin early; later buffers use maxBytes.
   */
  private int quickLimit = 200000;
  private int maxBytes = 1000000;

  private InputStream input;
  private boolean bufferingFirst = true;
  private boolean finished = false;
  private boolean playing = false;
  private File firstFile;
  private File secondFile;
  private MediaPlayer activePlayer;
  private MediaPlayer standbyPlayer;
  private Thread worker;
  private MediaPlayer.OnCompletionListener completionListener;

  public StreamingMediaPlayer() {
    firstFile = new File(
        M2ActiveClient.activeClient.getCacheDir(),
        "first");
    firstFile.deleteOnExit();

    secondFile = new File(
        M2ActiveClient.activeClient.getCacheDir(),
        "second");
    secondFile.deleteOnExit();

    activePlayer = new MediaPlayer();

    standbyPlayer = new MediaPlayer();

    activePlayer.setOnCompletionListener(this);
    standbyPlayer.setOnCompletionListener(this);

    if (firstFile.exists()) firstFile.delete();
    if (secondFile.exists()) secondFile.delete();
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    completionListener = listener;
  }

  /**
   * Only one stream at a time: calling start while playing throws, and reading happens on a new
   * worker thread.
   */
  public void start(InputStream input) {
    assert(input != null);

    if (playing) {
      throw new IllegalStateException("Already playing");
    }

    this.input = input;

    playing = true;

    StreamingTask task = new StreamingTask(this);
    worker = new Thread(task);
    worker.start();
  }


  final void fillBuffer() {
    try {
    int read = 0;
    int total = 0;

    long start = System.currentTimeMillis();

    OutputStream output = new FileOutputStream(secondFile);

    // start was just taken, so on entry this equals bufferingFirst; inside the loop the 20-second
    // check ends fast mode for a slow first fill.
    boolean fastMode = bufferingFirst && 
      System.currentTimeMillis() - start < 20000;

    int limit = fastMode ? quickLimit : maxBytes;

    if (playing) {
    total = 0;
    // Outside fast mode, reading goes on while the active player has more than 30 ms plus 1 ms per
    // 5000 buffered bytes left (e.g. 130 ms at 500000 bytes) and the file is below the limit.
    while ((fastMode || activePlayer.getDuration() - 
                 activePlayer.getCurrentPosition() > 30 + secondFile.length() / 5000) &&
                 secondFile.length() < limit) {
      byte[] data = new byte[chunkSize];
      read = input.read(data);
      // total holds the byte count of the last chunk only
      total = read;
      while (total < data.length && read > 0) {
        read = input.read(data, total, data.length - total);
        if (read > 0) total += read;
      }

      // A chunk of zero bytes or fewer means end of stream; total stays non-positive and marks the
      // stream finished below.
      if (total <= 0) break;
      output.write(data, 0, total);
      fastMode = bufferingFirst &&
                 System.currentTimeMillis() - start < 20000;

    }
    output.close();

    FileInputStream fs = new FileInputStream(secondFile);

    standbyPlayer.reset();
    standbyPlayer.setDataSource(fs.getFD());
    standbyPlayer.prepare();

    if (!bufferingFirst) {
      try {
        // Sleeps until about 2 ms before the active player ends, e.g. 2998 ms for duration 10000
        // and position 7000; an interrupt from stop ends the wait early.
        int wait = activePlayer.getDuration() - activePlayer.getCurrentPosition() - 2;
        if (wait > 1) Thread.sleep(wait);
      } catch (InterruptedException ie) {
      }
    }

    if (playing) {
      standbyPlayer.start();
    }
    bufferingFirst = false;

    // The just-started player and its file become the active pair, and the old pair is reused for
    // the next buffer.
    File tmp = secondFile;
    secondFile = firstFile;
    firstFile = tmp;

    MediaPlayer tmpMP = standbyPlayer;
    standbyPlayer = activePlayer;
    activePlayer = tmpMP;
    }

    if (total <= 0) {
      finished = true;
    } else {
      // Each further buffer adds one more recursive call on the worker thread.
      if (playing) fillBuffer();
    }

    } catch (IOException ioe) {
      if (completionListener != null) {
        completionListener.onCompletion(null);
      }
    }
  }

  /**
   * Clearing playing stops the worker from starting another buffer; the interrupt cuts a pending
   * wait short.
   */
  public void stop() {
    playing = false;
    activePlayer.stop();
    worker.interrupt();

    firstFile.delete();
    secondFile.delete();
  }

  public void onCompletion(MediaPlayer player) {
    // Every player completion lands here, but the listener is told only once the stream has ended.
    if (finished && completionListener != null) {
      playing = false;
      completionListener.onCompletion(null);
      firstFile.delete();
      secondFile.delete();
    }
    firstFile.delete();
  }

}
