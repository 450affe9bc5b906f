package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: CacheItems keyed by source URI, kept in least recently used
 * order up to a capacity. An item pushed out by the capacity has its downloaded file deleted, which
 * is told to the delete listener; state changes are told to the status listener. Downloads go to
 * the public podcasts directory. The loader, saver and updater services read and write the map on
 * their own threads, so every method is synchronized.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file the map deletes, with its source URI and path.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String href, String path, boolean ok);
    }

    public CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean ok = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), ok);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The item of uri, added in state NONE when it is not in the map.
     */
    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Only a real change is told to the status listener.
     */
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = itemOf(uri);
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemOf(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemOf(uri).downloaded = downloaded;
    }

    /**
     * The path of the file of a source URI, or of a bare file name in the cache directory; "" when
     * the URI has no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * Only the file name is kept: the file lies in the cache directory.
     */
    public synchronized void setPath(String uri, String path) {
        itemOf(uri).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory that belongs to uri alone: the hash of the URI, then its last
     * path segment.
     */
    public String createPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = Integer.toHexString(uri.hashCode())
                + (segment != null ? "_" + segment.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * Takes in the items of other, which are newer, except that an item downloaded here is not
     * replaced by one that is not.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || !item.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Adds the items of the private cache file name, written by save.
     */
    synchronized void load(Context context, String name) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items, oldest first, to the private file name.
     */
    synchronized void save(Context context, String name) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
