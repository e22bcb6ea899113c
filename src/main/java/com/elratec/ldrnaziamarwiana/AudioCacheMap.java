/*
 * Keeps one bounded, access-ordered table of CacheItems keyed by url. Callers on several threads
 * read and change entries through synchronized methods. Adding past maxSize evicts the entry used
 * longest ago and deletes its file, reporting that to deleteListener. save and load turn the table
 * into a JSON array in a private app file and back, keeping the recency order. createFileName
 * picks unused names inside the external AudioCache directory.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheItems by url, least recently used first. It holds at most maxSize items: adding one
 * more drops the least recently used and deletes its file. The saver, loader and updater read and
 * write it on their worker threads while the main thread changes it, so every access holds its
 * lock. The status listener is called outside it.
 */
public class AudioCacheMap {
    /**
     * Told of each file removed by eviction: the url, the full path and whether File.delete
     * succeeded. It is called from removeEldestEntry, so the map's lock is still held while it
     * runs.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0, every put is undone at once: size 1 exceeds 0, and the eldest entry is the
     * one just added. EMPTY therefore never keeps an item, and its setters change an item that is
     * not stored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by workers on others without taking the
     * lock. Each use reads it once into a local, so a concurrent change cannot make it null
     * between the check and the call.
     */
    volatile AudioCacheStatusListener statusListener;
    volatile DeleteResultListener deleteListener;
    private final int maxSize;
    /**
     * The third constructor argument, true, orders entries by access: get and put move an entry to
     * the end. Iteration therefore runs from least to most recently used, and eviction takes the
     * first entry. containsKey does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called by put after the insertion, so with maxSize 2 the third distinct url gives
            // size 3, and the first entry is dropped.
            if (size() <= maxSize) {
                return (false);
            }
            // The evicted entry's file is deleted before the entry leaves the map. An entry with
            // no file name is dropped without touching the disk.
            deleteFile(eldest.getKey(), eldest.getValue());
            return (true);
        }
    };

    public AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(String key, CacheItem item) {
        // An empty name means no file was assigned. Without this check, File(directory, "") would
        // point at the directory itself.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, file.getPath(), success);
                }
            }
        }
    }

    /**
     * The item of the url, made and added when it is missing. Callers hold the lock.
     */
    private CacheItem obtain(String url) {
        // items.get counts as an access, so an existing entry also becomes most recently used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // Adding a new url can evict the eldest entry through removeEldestEntry.
            items.put(url, item);
        }
        return (item);
    }

    /**
     * Called only after the synchronized block has ended. The listener therefore runs without the
     * map's lock, and by then another thread may already have changed the item again.
     */
    private void notifyStatus(String url, CacheItem.Status status) {
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            obtain(url).status = status;
        }
        notifyStatus(url, status);
    }

    /**
     * Progress alone fires no status callback; use setProgressAndStatus when listeners must hear
     * of it.
     */
    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(url);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized void setFileName(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return ((item != null) && item.downloaded);
    }

    public synchronized boolean contains(String url) {
        return (items.containsKey(url));
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A url not in the map gives a fresh default item that is not added. Changing it has no
        // effect on the map, and the lookup does not create an entry.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized String getFileName(String url) {
        return (getItem(url).fileName);
    }

    public synchronized String getFilePath(String url) {
        String fileName = getFileName(url);
        // Nested synchronized calls are fine here because the lock is reentrant. An entry without
        // a file name gives "" rather than the directory path.
        return (fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "");
    }

    public String getDirectory() {
        // Built on each call from the external storage root, so it follows whatever that root
        // currently is. It needs no lock because it reads no map state.
        return (new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath());
    }

    /**
     * A name in the cache directory taken from the url's last path segment, numbered when a file
     * or another item has it already: "a/song.mp3" gives "song.mp3", then "song-1.mp3".
     */
    public synchronized String createFileName(String url) {
        // getLastPathSegment ignores the query and fragment, so "a/My Song.mp3?x=1" gives "My
        // Song.mp3". A url with no path gives null, and this code turns that into "audio".
        String segment = Uri.parse(url).getLastPathSegment();
        // Every character outside letters, digits, dot, underscore and dash becomes an underscore:
        // "My Song.mp3" turns into "My_Song.mp3".
        String name = (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        if (name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base. For ".mp3" the base is ".mp3" and the extension
        // is "", so the second candidate is ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        String candidate = name;
        // Nothing is reserved by this call. A name counts as taken only once a file exists or
        // setFileName has stored it, so two calls in between return the same name.
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return (candidate);
    }

    private boolean isTaken(String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return (true);
        }
        // An item's name counts as taken even when no file exists for it yet. Callers already hold
        // the lock from createFileName, which keeps items from changing during this scan.
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Takes in the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Only the other map's lock is held while copying, and it is released before this
            // map's lock is taken. No thread ever holds both, so two maps merging into each other
            // cannot deadlock.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Entries already present keep their item, and no access order changes for them.
                // The CacheItem objects added are the other map's instances, not copies. Each put
                // may evict this map's eldest entry.
                if (items.containsKey(entry.getKey()) == false) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file, least recently used item first.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iteration runs in access order, so the array lists the least recently used entry
            // first. load reinserts in that order to rebuild the same recency.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("file", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON text is built under the lock, and the file is written while the lock is still
        // held, so no entry changes in between.
        writeFile(context, fileName, array.toString());
    }

    /**
     * Reads a map that save wrote. A missing file throws FileNotFoundException, unreadable
     * content IOException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        String text = readFile(context, fileName);
        // A loaded map has no delete listener, so its evictions report nothing. With more entries
        // in the file than the default size, earlier entries are evicted as later ones are read,
        // and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // obtain is called without the lock because the new map is not shared until load
                // returns.
                CacheItem item = map.obtain(object.getString("url"));
                item.fileName = object.getString("file");
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch turns into IOException like bad JSON.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return (map);
    }

    /**
     * The whole text of the app's private file; FileNotFoundException when there is none.
     */
    static String readFile(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when there is no file of that name, and that
        // reaches the caller unchanged.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded only after the whole file is read, so a multi-byte character split
        // across two 8192-byte reads still decodes correctly.
        return (bytes.toString("UTF-8"));
    }

    /**
     * Replaces the app's private file with the text.
     */
    static void writeFile(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE truncates any earlier content rather than appending, so the file holds only
        // this text.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
