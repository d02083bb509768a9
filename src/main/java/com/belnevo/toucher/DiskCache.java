package com.belnevo.toucher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps kept one file per key in a folder of the cache dir. Past maxBytes the oldest files are
 * deleted. Keys must be usable as file names (Utilities.hashKeyForDisk).
 */
public class DiskCache {
    private final File dir;
    private final int maxBytes;
    private final Bitmap.CompressFormat format;
    private final int quality;
    private boolean closed = false;

    public DiskCache(Context context, String dirName, int maxBytes, Bitmap.CompressFormat format, int quality) {
        this.dir = new File(context.getCacheDir(), dirName);
        this.dir.mkdirs();
        this.maxBytes = maxBytes;
        this.format = format;
        this.quality = quality;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized boolean containsKey(String key) {
        return !closed && new File(dir, key).isFile();
    }

    /**
     * Null when the key is missing or the cache is closed.
     */
    public synchronized Bitmap getBitmap(String key) {
        if (closed)
            return null;
        return BitmapFactory.decodeFile(new File(dir, key).getPath());
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (closed)
            return;
        File file = new File(dir, key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        trim();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= maxBytes)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (size <= maxBytes)
                break;
            size -= file.length();
            file.delete();
        }
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized void clearCache() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
