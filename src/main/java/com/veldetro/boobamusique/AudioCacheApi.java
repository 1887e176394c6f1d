/*
 * Interface that only holds the StatusListener type. AudioCacheMap calls it from setStatus after
 * releasing the map's lock.
 */
package com.veldetro.boobamusique;

/**
 * What clients of the audio cache can listen to. AudioCacheService implements it; the cache
 * methods themselves live on the service.
 */
public interface AudioCacheApi
{
    /**
     * Told of every setStatus on a cache map, with the uri key and the status it was set to.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
