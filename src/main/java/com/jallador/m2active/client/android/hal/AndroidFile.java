/*
 * Wraps a java.io.File as a PlatformFile. Size comes from the file length, contents are read fully
 * into memory, and getFile exposes the underlying File, which AndroidAudioPlayer casts back to
 * File.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.platform.PlatformFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AndroidFile implements PlatformFile {

    File file;

    public AndroidFile(File file) {
        this.file = file;
    }

    public AndroidFile(String filename) {
        this.file = new File(filename);
    }

    @Override
    public int getSize() {
        // The cast to int truncates lengths above Integer.MAX_VALUE.
        return (int)(file.length());
    }

    /**
     * Reads the whole file in 1024-byte chunks. If the file is missing or a read fails, it prints
     * the stack trace and returns null instead of throwing.
     */
    @Override
    public byte[] getBytes() {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readCount = fileInputStream.read(buffer);

            while(-1 != readCount) {
                byteArrayOutputStream.write(buffer, 0, readCount);
                readCount = fileInputStream.read(buffer);
            }
            fileInputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getFile() {
        return file;
    }
}
