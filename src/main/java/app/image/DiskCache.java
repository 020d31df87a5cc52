/*
 * A least-recently-used store for downloaded bytes keyed by URL, kept as one file per entry in the
 * app cache directory plus a JSON index file that names them. Every public operation reloads the
 * index from disk first and writes it back after changes, so the in-memory list mirrors the file.
 * Lookups refresh an entry's access time. Once there are more than 200 entries, a put trims the
 * cache back to the 150 most recently used and deletes the dropped files.
 */
package app.image;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.util.StreamUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskCache
{
    private Context context;
    private String fileName;
    
    /**
     * The parsed index; replaced from disk by load and cleared on any read failure.
     */
    private ArrayList<CacheEntry> entries;
    
    /**
     * fileName holds an absolute path to the data file, not a name relative to the cache
     * directory.
     */
    public static class CacheEntry
    {
        public String url;
        public String fileName;
        public long lastAccess;
        
        /**
         * Sets lastAccess to the current wall-clock time in milliseconds.
         */
        void touch()
        {
            Time time = new Time();
            time.setToNow();
            
            lastAccess = time.toMillis(true);
        }
    }
    
    private static class EntryComparator implements Comparator<CacheEntry>
    {
        @Override
        public int compare(CacheEntry lhs, CacheEntry rhs)
        {
            long left = lhs.lastAccess;
            long right = rhs.lastAccess;
            
            if (left > right)
            {
                return 1;
            }
            
            if (left < right)
            {
                return -1;
            }
            
            return 0;
        }
    }

    public DiskCache(Context context, String fileName)
    {
        entries = new ArrayList<DiskCache.CacheEntry>();
        
        this.context = context;
        this.fileName = fileName;
        
        // A missing or unreadable index simply yields an empty cache.
        load();
    }
    
    /**
     * Example with 201 entries and maxCount 150: after sorting newest first, indices 200 down to
     * 150 are dropped, 51 entries in all, and each data file is deleted. Walking from the end
     * keeps the indices still to be visited valid while removing.
     */
    private synchronized void trimEntries(int maxCount)
    {
        load();
        
        Comparator<CacheEntry> comparator = new EntryComparator();
        
        // newest first, so the least recently used entries are removed
        Collections.sort(entries, Collections.reverseOrder(comparator));
        
        for (int i = entries.size() - 1; i >= maxCount; i--)
        {
            String fileName = entries.get(i).fileName;
            
            new File(fileName).delete();
            
            entries.remove(i);
        }
        
        save();
    }
    
    private File getCacheFile()
    {
        // Path of the index file; the directory path always ends in a slash, so plain
        // concatenation works.
        return new File(getCacheDirPath() + fileName);
    }
    
    private String getCacheDirPath()
    {
        String result = context.getCacheDir().getAbsolutePath();
        
        if (!result.endsWith("/"))
        {
            return result + "/";
        }
        
        return result;
    }
    
    private synchronized String serialize()
    {
        JSONArray result = new JSONArray();

        for (CacheEntry entry : entries)
        {
            JSONObject jsonEntry = new JSONObject();

            try
            {
                jsonEntry.put("url", entry.url);
                jsonEntry.put("fileName", entry.fileName);
                jsonEntry.put("lastAccess", entry.lastAccess);
            }
            catch (Exception e) { }

            result.put(jsonEntry);
        }

        return result.toString();
    }
    
    private synchronized void load()
    {
        File file = getCacheFile();

        try (FileInputStream f = new FileInputStream(file))
        {
            byte[] result = StreamUtils.toByteArray(f);
            
            parse(new String(result, "UTF-8"));
            
        }
        catch (Exception e) 
        { 
            // Covers a missing file as well as bad content, so the first run starts empty.
            entries.clear();
        }
    }
    
    private synchronized void save()
    {
        File file = getCacheFile();
        
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch(Exception e) {}
        }
        
        try (FileOutputStream f = new FileOutputStream(file))
        {
            f.write(serialize().getBytes("UTF-8"));
        }
        catch (Exception e) 
        { 
        }
    }

    private synchronized void parse(String data)
    {
        // Clearing first means a failure midway through parsing keeps only the entries read so
        // far.
        entries.clear();

        try
        {
            JSONArray jsonEntries = new JSONArray(data);

            for (int i = 0; i < jsonEntries.length(); i++)
            {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);

                CacheEntry entry = new CacheEntry();

                try
                {
                    entry.url = jsonEntry.getString("url");
                    entry.fileName = jsonEntry.getString("fileName");
                    entry.lastAccess = jsonEntry.getLong("lastAccess");
                }
                catch (Exception e)
                {
                    // some fields will stay empty, not a big deal.
                }

                entries.add(entry);
            }

            return;
        }
        catch (Exception e)
        {
        }
    }
    
    synchronized public int indexOfUrl(String url)
    {
        load();
        
        for (int i=0; i < entries.size(); i++)
        {
            if (entries.get(i).url.equals(url))
            {
                // A hit refreshes the access time and saves at once, so reading also counts as use
                // when trimming.
                entries.get(i).touch();
                
                save();
                
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Uses the list as last loaded and returns null for a bad index or an unreadable file.
     */
    synchronized public byte[] readEntry(int index)
    {
        try
        {
            File file = new File(entries.get(index).fileName);
            
            try (FileInputStream f = new FileInputStream(file))
            {
                return StreamUtils.toByteArray(f);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Returns null when the URL is unknown or its file cannot be read.
     */
    synchronized public byte[] readByUrl(String url)
    {
        int index = indexOfUrl(url);
        
        if (index >= 0)
        {
            return readEntry(index);
        }
        
        return null;
    }
    
    /**
     * An existing URL has its file overwritten in place; a new one gets a fresh path and is saved
     * into the index before the bytes are written.
     */
    synchronized public void put(String url, byte[] data)
    {
        int index = indexOfUrl(url);
        
        CacheEntry entry;
        
        if (index >= 0)
        {
            entry = entries.get(index);
            
            entry.touch();
        }
        else
        {
            entry = new CacheEntry();
            
            entry.touch();
            entry.url = url;
            // The name joins the next count and the current milliseconds with no separator: with 3
            // entries and millis 123456 it ends in fb_c_4123456.
            entry.fileName = getCacheDirPath() + "fb_c_" + (entries.size() + 1) + System.currentTimeMillis();
            
            entries.add(entry);
            
            save();
        }
        
        try
        {
            File file = new File(entry.fileName);
            
            try (FileOutputStream f = new FileOutputStream(file))
            {
                f.write(data);
            }
        }
        catch (Exception e) { }
        
        // Trimming only starts above 200, so the index can reach 201 before dropping to 150.
        if (entries.size() > 200)
        {
            trimEntries(150);
        }
    }
}
