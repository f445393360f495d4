/*
 * Callback told the new cache status of the item at a URI.
 */
package com.belvevio;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
