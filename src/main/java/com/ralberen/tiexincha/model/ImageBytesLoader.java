/*
 * Reads an image at a file or content Uri fully into memory in 8 KiB chunks, and gives up once
 * more than 5 MiB has been read.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageBytesLoader {
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final int MAX_SIZE = 5 * 1024 * 1024;

    private Context context;
    private Uri uri;

    public ImageBytesLoader(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    // the image's bytes, or null when it is larger than MAX_SIZE or cannot be read
    public byte[] read() {
        InputStream in = null;
        try {
            in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Checked after each chunk, so an image of exactly MAX_SIZE bytes is returned, and
                // reading stops at most one chunk past the limit.
                if (out.size() > MAX_SIZE) {
                    return null;
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on the early null return too, so the stream is closed either way.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
