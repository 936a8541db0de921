/*
 * Keeps entries in an access-ordered LinkedHashMap. Once the size exceeds capacity, its
 * removeEldestEntry drops the least recently used entry, deletes that entry's file and reports the
 * result through the delete callback. Reads take the map's lock and return a copy or a single
 * field. Setters change fields through edit, which creates a missing entry, and then notify the
 * status listener outside the lock. load and save use a versioned binary format through AtomicFile
 * and check a CacheJob between entries, so another thread can stop them.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: remote URIs mapped to {@link CacheItem}s, at most {@code capacity} of them. The least
 * recently used item goes first, and its cached file with it. Saved to and loaded from app-private files.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String filename, String path, boolean success);
    }

    /**
     * With capacity 0, every put is undone at once: size 1 exceeds 0, so the entry just added is
     * evicted and this map stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Written first by save and checked first by load; a file with any other number is rejected as
     * an IOException.
     */
    private static final int FILE_VERSION = 1;

    volatile PlaylistUpdateTask.Listener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // The true argument selects access order: each get or put moves the key to the end, so the
        // head is the least recently used. Plain reads such as isCached count as uses too.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after it inserts. With capacity 2, adding a third key makes size
                // 3, so the head entry is dropped and its file deleted. This also happens inside
                // load and mergeFrom.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only reached through put, which is only called while this map's lock is held, so the delete
     * callback runs under that lock. It is not called when the path is empty or the file is
     * already gone.
     */
    private void deleteFile(String key, CacheItem item) {
        if (item.path == null || item.path.length() <= 0) {
            return;
        }
        File file = new File(item.path);
        if (file.exists()) {
            boolean success = file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(key, item.path, success);
            }
        }
    }

    /**
     * The returned item is shared, not a copy, so each setter wraps edit and its field change in
     * one synchronized block.
     */
    private synchronized CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Runs after the setter has released the lock; getStatus takes it again, so the status passed
     * on may already include a later change made by another thread.
     */
    private void changed(String key) {
        PlaylistUpdateTask.Listener listener = statusListener;
        if (listener != null) {
            listener.onItemStateChanged(key, getStatus(key));
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Returns a copy, so callers cannot change stored state without the lock; a missing key yields
     * a new empty item and is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.path = path;
            item.filename = new File(path).getName();
        }
        changed(key);
    }

    public void setState(String key, CacheItem.Status state) {
        synchronized (this) {
            edit(key).status = state;
        }
        changed(key);
    }

    public void setFlag(String key, boolean cached) {
        synchronized (this) {
            edit(key).cached = cached;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        setFlag(key, downloaded);
    }

    public void setDownloadState(String key, CacheItem.Status state) {
        setState(key, state);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            edit(key).progress = progress;
        }
        changed(key);
    }

    /**
     * Sets both fields under one lock, so the listener gets them together in a single notification
     * instead of two.
     */
    public void setProgressState(String key, int progress, CacheItem.Status state) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.progress = progress;
            item.status = state;
        }
        changed(key);
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and internal storage
     * is used then. The folder is not created here.
     */
    public String getDirectory() {
        Context context = ConnectivityUtils.appContext;
        File dir = context.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        return dir.getPath();
    }

    /** A path in {@link #getDirectory()} that is the same for the same URI and keeps its file name. */
    public String createFileName(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Adds the items of {@code other}, which win over this map's own. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under the other map's lock alone and is then applied under this
        // one, so the two locks are never held at once. Because the entries are copies, the maps
        // share no CacheItem. They are inserted least recently used first, and a put beyond
        // capacity evicts.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Copies of the items, least recently used first. */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Replaces the items with those saved in the app-private file {@code filename}.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String filename, CacheJob job) throws IOException {
        // The whole file is read into a list first, so a failed or cancelled read leaves the
        // current items untouched.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead())) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (job != null && job.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.filename = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    // Statuses are stored by enum name, so renaming or removing a Status constant
                    // makes files that hold the old name fail here with an IOException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache file: " + filename, e);
                }
                item.progress = in.readInt();
                entries.add(new AbstractMap.SimpleEntry<>(key, item));
            }
        }
        synchronized (this) {
            // Inserting in file order restores recency, because save writes the least recently
            // used first; any entries beyond capacity are evicted with their files.
            items.clear();
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items to the app-private file {@code filename}, replacing it as a whole. */
    public void save(Context context, String filename, CacheJob job) throws IOException {
        // The copies are made under the lock so that the disk writes below run without holding it.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (job != null && job.isCancelled()) {
                    // failWrite discards the partial output and keeps the previous file.
                    file.failWrite(stream);
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so null strings are saved as empty strings.
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }
}
