/*
 * Call initialize once to build the in-memory index from the folder. After that, getData, put and
 * remove keep the index and totalSize in step with the files. The index and all file work run
 * under this object's lock. Eviction picks victims from the access order of the index.
 * onEntryDeleted is called only after the lock is released, with the keys collected while it was
 * held.
 */
package net.wellevo.matchup.common.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache that keeps one file per entry in the given folder. The file name is the URL-encoded
 * key, so the key of every file can be recovered. When a put would take the folder over its
 * maximum size, the least recently used entries are deleted first (down to 90 percent of the
 * maximum) and onEntryDeleted is called for each of them. Initializing only reads the folder and
 * deletes nothing, so an instance with a small maximum may be opened only to read.
 */
public class DiskBasedCache implements Cache
{
    private static final String TAG = DiskBasedCache.class.getSimpleName();
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Eviction goes below the limit, not just to it. With a 10,000,000 byte maximum it stops only
     * under 9,000,000, so the next few puts need no pruning.
     */
    private static final float HYSTERESIS_FACTOR = 0.9f;

    private final File rootDirectory;
    /**
     * An int, so the limit is at most about 2 GB.
     */
    private final int maxCacheSizeInBytes;

    /**
     * Key to file size, in least recently used order (access order).
     */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, .75f, true);
    /**
     * Sum of the sizes in entries. Only putIndex, removeIndex and pruneIfNeeded change it, each by
     * the difference they cause.
     */
    private long totalSize = 0;

    /**
     * Touches no files. Until initialize runs, the index holds only keys read or written through
     * this instance, so pruning ignores other files in the folder.
     */
    public DiskBasedCache(File rootDirectory, int maxCacheSizeInBytes)
    {
        this.rootDirectory = rootDirectory;
        this.maxCacheSizeInBytes = maxCacheSizeInBytes;
    }

    public synchronized void initialize()
    {
        // Clearing first lets initialize be called again to rebuild the index instead of counting
        // files twice.
        entries.clear();
        totalSize = 0;

        if (!rootDirectory.exists() && !rootDirectory.mkdirs())
        {
            Log.e(TAG, "Unable to create cache dir " + rootDirectory.getAbsolutePath());
            return;
        }

        File[] files = rootDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory. The index then stays
        // empty.
        if (files == null)
        {
            return;
        }

        // oldest first, so the first entries are the first to be evicted
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                long diff = a.lastModified() - b.lastModified();
                // Comparing by sign avoids casting the long difference to int, which could
                // overflow and flip the order.
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });

        for (File file : files)
        {
            if (file.getName().endsWith(TEMP_SUFFIX))
            {
                // left over from an interrupted write
                file.delete();
                continue;
            }
            // URLDecoder throws on a malformed percent escape. getKeyForFilename turns that into
            // null, so foreign files are skipped.
            String key = getKeyForFilename(file.getName());
            // Directories and undecodable names are skipped and stay out of totalSize.
            if (file.isFile() && key != null)
            {
                // Files are indexed in age order, so the head of the access-ordered map starts as
                // the oldest file.
                putIndex(key, file.length());
            }
        }
    }

    public synchronized byte[] getData(String key)
    {
        if (key == null)
        {
            return null;
        }

        File file = getFileForKey(key);
        if (!file.isFile())
        {
            // A file that is gone is dropped from the index, so totalSize no longer counts it.
            removeIndex(key);
            return null;
        }

        try
        {
            byte[] data = readFully(file);
            // also picks up files written by another instance on the same folder
            putIndex(key, data.length);
            return data;
        } catch (IOException e)
        {
            Log.d(TAG, "Unable to read " + file.getAbsolutePath() + ": " + e);
            // A failed read leaves the index as it was.
            return null;
        }
    }

    public void put(String key, Entry entry)
    {
        // Null keys, entries or data are ignored silently; nothing is written or evicted.
        if (key == null || entry == null || entry.data == null)
        {
            return;
        }

        List<String> evicted;
        // One lock covers pruning, writing and indexing, so concurrent puts run one at a time and
        // totalSize matches the files.
        synchronized (this)
        {
            // Pruning runs before the write. It makes room for the new size and never evicts this
            // key itself.
            evicted = pruneIfNeeded(key, entry.data.length);

            File file = getFileForKey(key);
            // Encoded names never contain '.', so only these temporary files end in TEMP_SUFFIX,
            // and initialize can tell them apart.
            File temp = new File(rootDirectory, file.getName() + TEMP_SUFFIX);
            try
            {
                // Recreates the folder in case it was removed after initialize.
                if (!rootDirectory.exists())
                {
                    rootDirectory.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(temp);
                try
                {
                    out.write(entry.data);
                } finally
                {
                    // Closed in finally, so a failed write does not leave the stream open.
                    out.close();
                }
                // replaces the old file in one step, so a reader never sees half an entry
                if (!temp.renameTo(file))
                {
                    // renameTo's result with an existing target depends on the platform, so the
                    // old file is deleted and the rename tried once more.
                    file.delete();
                    if (!temp.renameTo(file))
                    {
                        throw new IOException("Unable to rename " + temp.getAbsolutePath());
                    }
                }
                // The index changes only after the rename succeeds; a failed write does not add
                // the new size.
                putIndex(key, entry.data.length);
            } catch (IOException e)
            {
                Log.d(TAG, "Unable to write " + file.getAbsolutePath() + ": " + e);
                temp.delete();
            }
        }

        // the hooks run outside the lock, since they may reach back into the caches
        for (String evictedKey : evicted)
        {
            // Keys evicted by pruning are reported even when the write that followed failed.
            onEntryDeleted(evictedKey);
        }
    }

    /**
     * The hook runs only when notifyDeleted is true and a file was actually deleted.
     */
    public void remove(String key, boolean notifyDeleted)
    {
        if (key == null)
        {
            return;
        }

        boolean deleted;
        synchronized (this)
        {
            File file = getFileForKey(key);
            // delete returns false for a missing file. The index entry is dropped either way.
            deleted = file.delete();
            removeIndex(key);
        }

        if (deleted && notifyDeleted)
        {
            onEntryDeleted(key);
        }
    }

    /**
     * Called after the file of an entry was deleted by eviction (or by remove with notifyDeleted).
     * Subclasses override it to reset whatever assumed the entry was present.
     */
    protected void onEntryDeleted(String key)
    {
        Log.d(TAG, "Deleted cache entry " + key);
    }

    /**
     * Deletes least recently used entries until neededSpace more bytes fit; returns their keys.
     */
    private List<String> pruneIfNeeded(String newKey, int neededSpace)
    {
        // Called with the lock held, from put.
        List<String> evicted = new ArrayList<String>();
        Long current = entries.get(newKey);
        // The key's current size is subtracted, since the new file replaces it. With a maximum of
        // 1000, a total of 950 and the key at 100, writing 120 bytes gives 970 and evicts nothing.
        long existing = current == null ? 0 : current;

        if (totalSize - existing + neededSpace <= maxCacheSizeInBytes)
        {
            return evicted;
        }

        // Iterates from least to most recently used, because entries is in access order.
        Iterator<Map.Entry<String, Long>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, Long> e = iterator.next();
            if (e.getKey().equals(newKey))
            {
                continue;
            }
            // The file's delete result is not checked; the entry leaves the index and totalSize
            // regardless.
            getFileForKey(e.getKey()).delete();
            totalSize -= e.getValue();
            iterator.remove();
            evicted.add(e.getKey());

            // With a maximum of 1000 the target is below 900. From 980 with 50 new bytes, eviction
            // continues until more than 130 bytes are freed. If the new value alone is too big,
            // every other entry goes and the loop simply ends.
            if (totalSize - existing + neededSpace < maxCacheSizeInBytes * HYSTERESIS_FACTOR)
            {
                break;
            }
        }

        return evicted;
    }

    private void putIndex(String key, long size)
    {
        // put replaces the size and, in an access-ordered map, also marks the key as newest. Going
        // from 100 to 120 bytes adds 20 to the total.
        Long old = entries.put(key, size);
        totalSize += size - (old == null ? 0 : old);
    }

    private void removeIndex(String key)
    {
        // Removing a key that is not indexed leaves totalSize unchanged.
        Long old = entries.remove(key);
        if (old != null)
        {
            totalSize -= old;
        }
    }

    private File getFileForKey(String key)
    {
        return new File(rootDirectory, getFilenameForKey(key));
    }

    /**
     * URL-encodes the key; '.' and '*' are encoded as well, so a name never ends in TEMP_SUFFIX
     * and never is "." or "..".
     */
    private static String getFilenameForKey(String key)
    {
        try
        {
            return URLEncoder.encode(key, "UTF-8").replace(".", "%2E").replace("*", "%2A");
        } catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String getKeyForFilename(String name)
    {
        try
        {
            // The inverse of getFilenameForKey: %2E and %2A decode back to '.' and '*', and '+'
            // back to a space.
            return URLDecoder.decode(name, "UTF-8");
        } catch (Exception e)
        {
            return null;
        }
    }

    private static byte[] readFully(File file) throws IOException
    {
        long length = file.length();
        // A Java array cannot hold more than Integer.MAX_VALUE bytes.
        if (length > Integer.MAX_VALUE)
        {
            throw new IOException("File too large: " + file.getAbsolutePath());
        }
        byte[] data = new byte[(int) length];
        FileInputStream in = new FileInputStream(file);
        try
        {
            int offset = 0;
            while (offset < data.length)
            {
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full.
                int read = in.read(data, offset, data.length - offset);
                if (read < 0)
                {
                    // Reached if the file got shorter after its length was read.
                    throw new IOException("Unexpected end of " + file.getAbsolutePath());
                }
                offset += read;
            }
        } finally
        {
            in.close();
        }
        return data;
    }
}
