/*
 * Declares the value holder shared by the byte-array caches.
 */
package net.wellevo.matchup.common.cache;

/**
 * A key/value store of byte arrays (images, thumbnails, icons, user DTOs as JSON).
 */
public interface Cache
{
    /**
     * One stored value.
     */
    class Entry
    {
        /**
         * Public and mutable. DiskBasedCache.put ignores an entry whose data is null.
         */
        public byte[] data;

        public Entry(byte[] data)
        {
            this.data = data;
        }
    }
}
