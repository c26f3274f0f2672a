/*
 * Keeps one process-wide LRU cache of activity icons, keyed by package and activity name and sized
 * in bytes from the app's memory class. getInstance creates the single instance with the first
 * context it receives. getDrawable returns a cached icon or loads and stores it, and evict empties
 * the cache. Each entry's size is the byte count of the icon's bitmap, so the limit bounds icon
 * memory rather than the number of entries.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.myknox.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.Log;

public class MyKnoxDrawableCache {
    Context mContext;

    private final ImageCache mDrawableImageCache;
    private static MyKnoxDrawableCache instance = null;

    final private int CACHE_SIZE;

    private static final String TAG="MyKNOX:MyKnoxDrawableCache";
    private MyKnoxDrawableCache(Context context){

        mContext = context;

        ActivityManager am = ((ActivityManager)mContext.getSystemService(
                Context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();

        // a tenth of the per-app memory class, in bytes
        CACHE_SIZE = 1024 * 1024 * memClass / 10;

        // A zero size leaves the cache null, and getDrawable then returns null for every call,
        // which callers must handle.
        if (CACHE_SIZE != 0) {
            mDrawableImageCache = new ImageCache(CACHE_SIZE);
        } else {
            mDrawableImageCache = null;
        }
    }

    public static synchronized MyKnoxDrawableCache getInstance(Context context){
        if(instance == null){
            instance = new MyKnoxDrawableCache(context);
        }
        return instance;
    }

    public synchronized Drawable getDrawable (PackageManager pm, ActivityInfo aInfo) {
        if (mDrawableImageCache != null) {
            synchronized (mDrawableImageCache) {
                Drawable icon = null;
                try {
                    // The key joins package and activity name with a '/', so two activities in one
                    // package get separate entries.
                    String key = aInfo.packageName + "/" + aInfo.name;
                    icon = mDrawableImageCache.get(key);
                    if (icon == null) {
                        icon = aInfo.loadIcon(pm);
                        mDrawableImageCache.put(key, icon);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    icon = null;
                }
                return icon;
            }
        } else {
            return null;
        }
    }

    public void evict(){
        mDrawableImageCache.evictAll();
    }

    private class ImageCache extends LruCache<String, Drawable> {
        public ImageCache(int maxSize) {
            super(maxSize);
        }
        @Override
        protected void entryRemoved(boolean evicted, String key, Drawable oldValue, Drawable newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
        @Override
        protected int sizeOf(String key, Drawable value) {

            Bitmap bitmap;

            if (value instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) value).getBitmap();
            }else {
                // A drawable that is not a bitmap is drawn into a temporary ARGB_8888 bitmap of
                // its intrinsic size at 4 bytes per pixel, so a 96x96 icon counts as 36,864 bytes.
                bitmap = Bitmap.createBitmap(value.getIntrinsicWidth(), value.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                value.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                value.draw(canvas);
            }

            Log.d(TAG, "bitmap.getByteCount(); " + bitmap.getByteCount());

            // The cache size is measured in bytes rather than number of items.
            return bitmap.getByteCount();
        }
    }
}
