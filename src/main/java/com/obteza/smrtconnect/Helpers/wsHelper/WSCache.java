/*
 * Keeps web-service results in memory for 15 minutes after they are stored, with lookups and
 * inserts synchronized on the cache instance. Expired entries are dropped lazily, when read.
 */
package com.obteza.smrtconnect.Helpers.wsHelper;

import com.obteza.smrtconnect.Helpers.Helpers;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class WSCache extends HashMap {
    public static class CacheItem {
        public Object data;
        public Date expiry;
        public CacheItem() {

        }
    }
    private static final long serialVersionUID = -7839288596462583246L;
    public synchronized Object getCachedData(String key)
    {
        CacheItem item = (CacheItem)this.get(key);
        if (item == null)
        {
            return null;
        }
        // Expiry is checked against the same Helpers.getTodaySGT clock that putToCache uses to
        // stamp entries.
        Calendar today = Helpers.getTodaySGT();
        if (today.getTime().after(item.expiry))
        {
            this.remove(key);
            return null;
        }
        // A stored null data value comes back as null, the same as a miss.
        return item.data;
    }
    public synchronized void putToCache(String key, Object data)
    {
        CacheItem item = new CacheItem();
        item.data = data;
        Calendar today = Helpers.getTodaySGT();
        // Storing under an existing key replaces the item and restarts its 15-minute window.
        today.add(Calendar.MINUTE, 15);
        item.expiry = today.getTime();
        this.put(key, item);
    }
}
