/*
 * Drives the platform audio player's inherited state numbers on Android. play starts from state 1,
 * moving to 2, or resumes from state 4, the state pause sets. contentType picks the source: a
 * playlist URL, a PlatformFile, or media data that may need a cache file. Sources prepared
 * asynchronously reach state 3 in onPrepared; raw resources and old-platform streams reach it at
 * once. Completion and errors reset or drop the player and call playNextIfPossible with 2 or 1.
 */
package com.jallador.m2active.client.android.hal;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.platform.PlatformFile;
import com.jallador.m2active.client.media.AudioPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays audio either through MediaPlayer (sourceType mediaPlayerSource) or through
 * StreamingMediaPlayer (sourceType streamingSource). handleStop and pause branch on this field.
 */
public class AndroidAudioPlayer extends com.jallador.m2active.client.platform.AudioPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Created lazily by play and nulled by handleStop or a server-died error, so the next play
     * builds a fresh player with all three listeners attached.
     */
    private MediaPlayer mediaPlayer;

    private final int mediaPlayerSource = 1;
    private final int streamingSource = 2;
    private int sourceType;
    private StreamingMediaPlayer streamingPlayer;

    @Override
    public void play() throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }

        // Only a MediaPlayer source resumes here, since pause stops a streaming source instead of
        // pausing it.
        if (4 == state) {
            if (mediaPlayerSource == sourceType) {
                mediaPlayer.start();
                changeState(3);
            }
        } else if (1 == state) {
            changeState(2);
            // contentType CONTENT_URL reads the playlist, 2 reads this.file, and 3 reads
            // mediaData; any other value leaves state at 2 with nothing loading.
            if (CONTENT_URL == contentType) {
                playFromUrl();
            } else if (2 == contentType) {
                File file = (File) this.file.getFile();
                FileInputStream fis = new FileInputStream(file);
                FileDescriptor fd = fis.getFD();
                mediaPlayer.setDataSource(fd);
                mediaPlayer.prepareAsync();
                sourceType = mediaPlayerSource;
            } else if (3 == contentType) {
                playFromMedia();
            }
        }
    }

    private void playFromUrl() throws IOException {
        // Plays the playlist entry at the current position. A null entry does nothing and leaves
        // state at 2.
        String location = (String) playlist.elementAt(position);

        if (location != null) {
            if (location.startsWith("res://")) {
                int rawId;
                int extOffset = location.lastIndexOf(".");
                if (extOffset > 0) {
                    String rawName = location.substring("res://".length(), extOffset);
                    Resources resources = M2ActiveClient.activeClient.getResources();
                    rawId = resources.getIdentifier(rawName, "raw",
                              M2ActiveClient.activeClient.getPackageName());
                } else {
                    rawId = 0;
                }

                // getIdentifier returns 0 for an unknown name, so such entries skip straight to
                // the next one with reason 1.
                if (rawId != 0) {
                    mediaPlayer.release();
                    // MediaPlayer.create returns an already prepared player, so it is started
                    // directly, and no prepared listener is needed.
                    mediaPlayer = MediaPlayer.create(M2ActiveClient.activeClient, rawId);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.start();
                    sourceType = mediaPlayerSource;
                    changeState(3);
                } else {
                    playNextIfPossible(1);
                }
            } else if ((location.startsWith("http://")
                    || location.startsWith("https://")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // streams through memory on platforms before API level 8
                streamingPlayer = new StreamingMediaPlayer();
                streamingPlayer.setOnCompletionListener(this);
                URL url = new URL(location);
                // Reads from the opened URL stream and moves to state 3 at once, without a prepare
                // callback.
                streamingPlayer.start(url.openStream());
                sourceType = streamingSource;
                changeState(3);
            } else {
                // All other locations, including http on API 8 and later, load asynchronously;
                // state stays 2 until onPrepared.
                mediaPlayer.setDataSource(location);
                mediaPlayer.prepareAsync();
                sourceType = mediaPlayerSource;
            }
        }
    }

    private void playFromMedia() throws IOException {
        // Uses the backing file when there is one. Otherwise the bytes are written to a cache
        // file, because the player is fed a file descriptor.
        PlatformFile mediaFile = mediaData.getFile();
        FileDescriptor fd;

        if (mediaFile != null) {
            File file = (File) mediaFile.getFile();
            FileInputStream fis = new FileInputStream(file);
            fd = fis.getFD();
        } else {
            fd = getTempFileDescriptorFromBytes(new ByteArrayInputStream(mediaData.getData()),
                    mediaData.getName());
        }

        if (fd != null) {
            mediaPlayer.setDataSource(fd);
            mediaPlayer.prepareAsync();
            sourceType = mediaPlayerSource;
        } else {
            playNextIfPossible(1);
        }
    }

    private FileDescriptor getTempFileDescriptorFromBytes(InputStream inStream, String filename) throws IOException {
        if (filename == null) {
            filename = "tempfile.dat";
        }
        // The file lives in the cache dir under the media name. A file of that name that already
        // exists is reused without being rewritten; the unnamed temp file is always rewritten.
        File tempFile = new File(M2ActiveClient.activeClient.getCacheDir(), filename);
        // deleteOnExit only marks the file for removal when the VM exits normally.
        tempFile.deleteOnExit();

        if (!tempFile.exists() || "tempfile.dat".equals(filename)) {

            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 0 read also
            // ends the copy.
            byte[] buffer = new byte[1024];
            int read = inStream.read(buffer);

            FileOutputStream fos = new FileOutputStream(tempFile);
            while (read > 0) {
                fos.write(buffer, 0, read);
                read = inStream.read(buffer, 0, buffer.length);
            }
        }

        FileInputStream fis = new FileInputStream(tempFile);
        return fis.getFD();
    }

    @Override
    public void pause() {
        // Acts only in state 3; a streaming source has no pause path here, so it is stopped.
        if (3 == state) {
            if (mediaPlayerSource == sourceType) {
                mediaPlayer.pause();
                changeState(4);
            } else {
                stop();
            }
        }
    }

    @Override
    public void handleStop() {
        // Releases whichever player the last play used. sourceType is not cleared, so a second
        // call finds mediaPlayer null and does nothing.
        if (mediaPlayerSource == sourceType) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if (streamingSource == sourceType) {
            streamingPlayer.stop();
            streamingPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // After a server death the player is discarded and play will create a new one. For other
        // errors reset returns it to idle for the next data source. Returning true marks the error
        // handled, so MediaPlayer does not also call onCompletion.
        if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            mediaPlayer.reset();
        }

        playNextIfPossible(1);

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // reset is needed before setDataSource can be called again for the next entry.
        mediaPlayer.reset();
        playNextIfPossible(2);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Ignores a late prepare callback after handleStop nulled the player or the state moved on
        // from 2.
        if (null != mediaPlayer && 2 == state) {
            mediaPlayer.start();

            // getDuration can be -1 for some streams, so only positive durations are reported.
            if (mediaPlayer.getDuration() > 0) {
                AudioPlayer.getInstance().notifyDurationAvailable(mediaPlayer.getDuration());
            }

            changeState(3);
        }
    }

    @Override
    protected String downloadPlaylist(String address) throws IOException {
        // Reads the whole response into memory in 256-byte chunks and decodes it with the platform
        // default charset.
        URL url = new URL(address);
        InputStream inStream = url.openStream();
        BufferedInputStream in = new BufferedInputStream(inStream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int read = 0;

        do {
            read = in.read(buf);
            if (read > 0) {
                out.write(buf, 0, read);
                buf = new byte[256];
            }
        } while (read > 0);

        return new String(out.toByteArray());
    }

}
