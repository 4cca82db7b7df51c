/*
 * Builds an AndroidFile by passing the given string to File unchanged, as a plain path; no URL
 * scheme is parsed.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.platform.FileFactory;
import com.jallador.m2active.client.platform.PlatformFile;

/**
 * Android-specific implementation of FileFactory.
 */
public class AndroidFileFactory implements FileFactory {



	@Override
    public PlatformFile getFileFromUrl(String url) {
        return new AndroidFile(url);
    }

}
