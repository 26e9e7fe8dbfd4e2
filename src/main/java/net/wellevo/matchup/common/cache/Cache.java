package net.wellevo.matchup.common.cache;

/**
 * A key/value store of byte arrays (images, thumbnails, icons, user DTOs as JSON).
 */
public interface Cache
{
    /**
     * Reads what is already stored, so entries written earlier (or by another instance on the
     * same folder) are found.
     */
    void initialize();

    /**
     * Returns the stored bytes for the key, or null when there are none.
     */
    byte[] getData(String key);

    void put(String key, Entry entry);

    /**
     * Removes the entry for the key; when notifyDeleted is true the deletion hook runs as it does
     * for an evicted entry.
     */
    void remove(String key, boolean notifyDeleted);

    /**
     * One stored value.
     */
    class Entry
    {
        public byte[] data;

        public Entry(byte[] data)
        {
            this.data = data;
        }
    }
}
