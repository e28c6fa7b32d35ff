/*
 * Downloads message and icon images into a file cache in the app's cache folder and reads them
 * back as bitmaps. Past MAX_FILES files the oldest are deleted, never one of the exceptions.
 * Delayed (precaching) fetches that were queued before cancelPrecachingTasks are skipped.
 */
package io.repro.android.message.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.model.Panel;
import io.repro.android.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ImageStore {
    private static final int MAX_FILES = 50;
    private static ImageStore instance;
    private static volatile long imageDownloadTimeoutMs = 10000;

    private final File directory;
    private final Set<String> shrinkFileCacheExceptions = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean precachingCancelled = false;

    private ImageStore(File directory) {
        this.directory = directory;
    }

    public static synchronized ImageStore getInstance(Context context) {
        if (instance == null) {
            instance = new ImageStore(new File(context.getCacheDir(), "io.repro.images"));
        }
        return instance;
    }

    public static void setImageDownloadTimeout(long timeoutMs) {
        imageDownloadTimeoutMs = timeoutMs;
    }

    /**
     * Downloads the panel's image now unless it is cached, and sets the panel's image status. The
     * caller waits, but the download runs on a thread of its own, since the caller may be the main
     * thread, and is given up after the image download timeout.
     */
    public void fetchPanelImageUrgent(final Panel panel) {
        final File file = fileFor(panel.getImageUrl());
        if (!file.exists()) {
            Thread download = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] image = HttpUtil.get(panel.getImageUrl(), (int) Math.min(imageDownloadTimeoutMs, Integer.MAX_VALUE));
                        directory.mkdirs();
                        File partial = new File(directory, file.getName() + ".part");
                        try (FileOutputStream out = new FileOutputStream(partial)) {
                            out.write(image);
                        }
                        partial.renameTo(file);
                        shrinkFileCache();
                    } catch (IOException e) {
                        L.Warn("Failed to download image '%s': %s", panel.getImageUrl(), e);
                    }
                }
            }, "io.repro.image");
            download.start();
            try {
                download.join(imageDownloadTimeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!file.exists()) {
                panel.setImageStatus(Panel.ImageStatus.FAILED);
                return;
            }
        }
        panel.setImageStatus(Panel.ImageStatus.OK);
    }

    /**
     * The same as the urgent fetch, but skipped when it was queued before cancelPrecachingTasks.
     */
    public void fetchPanelImageDelayed(Panel panel) {
        if (precachingCancelled) {
            L.Trace("Precaching cancelled, skipping image '%s'", panel.getImageUrl());
            return;
        }
        fetchPanelImageUrgent(panel);
    }

    @Nullable
    public Pair<String, Bitmap> getPanelImage(Panel panel) {
        File file = fileFor(panel.getImageUrl());
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap == null ? null : new Pair<>(panel.getImageUrl(), bitmap);
    }

    public void addShrinkFileCacheException(String url) {
        shrinkFileCacheExceptions.add(fileFor(url).getName());
    }

    /**
     * Every delayed fetch queued on the background queue until now is skipped; those queued
     * later run again.
     */
    public void cancelPrecachingTasks() {
        precachingCancelled = true;
        AbstractActor.commonBackgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                precachingCancelled = false;
            }
        });
    }

    private File fileFor(String url) {
        return new File(directory, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private synchronized void shrinkFileCache() {
        File[] files = directory.listFiles();
        if (files == null || files.length <= MAX_FILES) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int excess = files.length - MAX_FILES;
        for (File file : files) {
            if (excess > 0 && !shrinkFileCacheExceptions.contains(file.getName()) && file.delete()) {
                excess--;
            }
        }
    }
}
