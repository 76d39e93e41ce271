/*
 * Maps online file addresses to local copies through CacheItem rows in local_cache_table.
 * setLocalAddress records a pair, getLocalAddress resolves an address to a local path or hands it
 * back unchanged, and allCachedBefore counts an address as cached only when resolving it changes
 * it.
 */
package com.dormerio.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.List;

public class FileCacheMap extends Model {

    /**
     * Any address that resolves to itself marks the whole set as not cached. An empty array gives
     * true, and a null element fails inside getLocalAddress.
     */
    public static boolean allCachedBefore(String []urls){
        boolean cached = true;
        for (String url : urls){
            String localAddress = getLocalAddress(url);
            if (localAddress.equals(url)) {
                cached = false;
                break;
            }
        }
        return cached;
    }

    public static boolean allCachedBefore(List<String> urls){
        boolean result = true;
        // A null or empty list is reported as cached; otherwise the list is copied into an array
        // for the other overload.
        if (urls != null && urls.size() >= 1) {
            String[] urlArray = new String[urls.size()];
            for (int i = 0; i < urls.size(); i++)
                urlArray[i] = urls.get(i);
            result = allCachedBefore(urlArray);
        }
        return result;
    }

    @Table(name = "local_cache_table")
    public static class CacheItem extends Model {

        @Column(name = "key")
        public String key;

        @Column(name = "value")
        public String value;

        public CacheItem(){
        }

        public CacheItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }


    /**
     * Each call inserts a new row, so one online address can gain several rows.
     */
    public static void setLocalAddress(String onlineAddress , String localAddress){
        CacheItem cacheItem = new CacheItem(onlineAddress,localAddress);
        cacheItem.save();
    }

    public static String getLocalAddress(String onlineAddress){
        String result = onlineAddress;
        // Four fixed video addresses resolve to a bundled asset without any database lookup, so
        // allCachedBefore treats them as cached.
        if (onlineAddress.equals("https://lessons-portal.example/content/video/Help3.mp4") || onlineAddress.equals("https://lessons-portal.example/content/video/nafsemotmaene.mp4") || onlineAddress.equals("https://lessons-portal.example/content/video/samane.mp4") || onlineAddress.equals("https://lessons-portal.example/content/video/soutvalahn.mp4")) {
            result = "file:///android_asset/Intro.mp4";
        } else {
            List<CacheItem> items = new Select().from(CacheItem.class).where("key=?", onlineAddress).execute();
            if (items != null && items.size() >= 1) {
                // With duplicate keys the last returned row wins. If its path no longer exists on
                // disk, the online address is returned instead.
                result = items.get(items.size()-1).value;
                File file = new File(result);
                if (!file.exists())
                    result = onlineAddress;
            }
        }
        return result;
    }

}
