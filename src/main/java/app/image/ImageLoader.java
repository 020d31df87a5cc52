/*
 * Fetches images for callers off the main thread, reading bytes from a DiskCache when present and
 * downloading them otherwise. loadAsync starts an AsyncTask whose background step decodes the
 * bytes and stores the ones that decode in the cache. The result is handed to the callback on the
 * main thread together with the caller's position.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader
{
    private DiskCache diskCache;
    private ImageOptions options;
    
    /**
     * Receives a null bitmap when loading or decoding fails.
     */
    public interface Callback
    {
        public void onImageLoaded(int position, Bitmap imageBitmap);        
    }

    public ImageLoader(DiskCache diskCache, ImageOptions options)
    {
        this.diskCache = diskCache;
    }

    /**
     * Fields are set by loadAsync before execute and read back in onPostExecute.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        public String url;
        public Callback callback;
        public Bitmap result;
        public int position;
        
        @Override
        protected Void doInBackground(Void... params)
        {
            result = loadBitmap(url);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if (callback != null)
            {
                callback.onImageLoaded(position, this.result);
            }
        }
    }

    /**
     * Cache first, then network; only bytes that decode are written to the cache, so a cache hit
     * is stored again, which refreshes its access time.
     */
    private Bitmap loadBitmap(String url)
    {
        byte[] data = null;
        
        // options storage is not supported
        if (options != null)
        {
            throw new NullPointerException();
        }
        
        if ((data == null) && (diskCache != null))
        {
            data = diskCache.readByUrl(url);
        }
        
        if (data == null)
        {
            data = download(url);
        }       
        
        Bitmap result = decodeBitmap(data);

        if (result != null)
        {
            if (options != null)
            {
                throw new NullPointerException();
            }
            else if (diskCache != null)
            {
                diskCache.put(url, data);
            }
        }
        
        return result;
    }
    
    /**
     * Null input or undecodable bytes give null; the NullPointerException from null data is caught
     * here.
     */
    public Bitmap decodeBitmap(byte[] data)
    {
        Bitmap result = null;
        
        try
        {
            result = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (Exception e)
        {
            result = null;
        }
        
        return result;
    }

    /**
     * Reads the whole body into memory in 8 KB chunks; any IOException, including a malformed URL,
     * returns null.
     */
    public byte[] download(String url)
    {
        try
        {
            URL imageURL = new URL(url);
            URLConnection ucon = imageURL.openConnection();
            ucon.setUseCaches(true);
            ucon.connect();

            try (InputStream is = ucon.getInputStream())
            {
                byte[] buffer = new byte[8192];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int chunk = 0;
                while((chunk = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, chunk);
                }

                return baos.toByteArray();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    public void loadAsync(String url, Callback callback, int position)
    {
        LoadTask task = new LoadTask();
        
        task.url = url;
        task.callback = callback;
        task.position = position;
        
        // Must be called on the main thread, as AsyncTask requires.
        task.execute();
    }
}
