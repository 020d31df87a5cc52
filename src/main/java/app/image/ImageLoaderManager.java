/*
 * Process-wide entry point that loads remote images into image views through a shared ImageLoader
 * backed by a DiskCache named for this component. load clears the view, tags it with the URL and
 * starts an asynchronous load whose result is applied only if the tag still matches.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageLoaderManager
{
    private static ImageLoaderManager instance;
    
    private DiskCache diskCache;
    private ImageOptions options;
    private ImageLoader loader;
    
    private ImageLoaderManager(Context context)
    {
        diskCache = new DiskCache(context, "AboutBox.ImageLoaderManager");
        loader = new ImageLoader(diskCache, options);
    }
    
    /**
     * The context from the first call is kept by the cache for the life of the process; contexts
     * passed in later calls are ignored.
     */
    public static ImageLoaderManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (ImageLoaderManager.class)
            {
                if (instance == null)
                {
                    instance = new ImageLoaderManager(context);
                }
            }
        }
        
        return instance;
    }
    
    public void load(ImageView imageView, String url)
    {
        imageView.setImageBitmap(null);
        imageView.setTag(url);
        
        ImageLoader.Callback callback = new ImageLoader.Callback()
        {
            @Override
            public void onImageLoaded(int position, Bitmap imageBitmap)
            {
                // the view may have been reused for another url meanwhile
                if (url.equals(imageView.getTag()))
                    imageView.setImageBitmap(imageBitmap);
            }
        };
        
        // The position is unused here, so 0 is passed.
        loader.loadAsync(url, callback, 0);
    }
}
