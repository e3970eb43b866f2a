/*
 * Copies the InputStream Glide supplies into the given cache file as a Glide Encoder, returning
 * whether the copy finished.
 */
package com.rensato.utils.glide_lottie;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LottieSourceEncoder implements Encoder<InputStream> {
    @Override
    public boolean encode(InputStream data, File file, Options options) {
        try (OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            // Reads up to 1024 bytes per pass until read returns -1, writing only the bytes
            // actually read.
            while ((length = data.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            // Open, read and write failures all return false instead of throwing.
            return false;
        }
    }
}
