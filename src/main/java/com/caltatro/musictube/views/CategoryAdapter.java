/*
 * Binds a vector of SearchCategory entries to list rows that show a thumbnail and a label. getView
 * first looks for the thumbnail in the cache directory under a key derived from the entry URL. On
 * a miss it shows a default image and queues a request on the adapter's own ImageLoader, which
 * runs until releaseImages stops it. setItems swaps the backing vector and asks the list to
 * rebind.
 */
package com.caltatro.musictube.views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.SearchCategory;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import app.codec.Logger;

import java.util.Vector;

public class CategoryAdapter extends BaseAdapter {
    Vector<SearchCategory> items;
    ImageLoader imageCache;

    /**
     * The vector is kept by reference and must be non-null, since its size is read at once for the
     * log line.
     */
    public CategoryAdapter(Vector<SearchCategory> orgItems) {
        this.items = orgItems;
        this.imageCache = new ImageLoader();
        Logger.log("ADAPTER recevive " + this.items.size() + " entries");
    }

    public final void setItems(Vector<SearchCategory> orgItems){
        items = orgItems;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {
        if (v == null) {
            v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.row_category, null);
        }

        // Positions past the end of the vector get the inflated or recycled view back without any
        // binding.
        if (i < items.size()) {
            final SearchCategory item = items.elementAt(i);
            ImageView thumbView = (ImageView) v.findViewById(R.id.row_category_icon);

            String cacheFile = Logger.get_key(item.url);
            Bitmap cachedImg = Logger.loadBitmap(AppConfig.cacheDir, cacheFile);

            if (cachedImg != null) {
                thumbView.setImageBitmap(cachedImg);
            } else {
                thumbView.setImageResource(R.drawable.thumb_default);

                // An entry with a null or empty URL keeps the default image and queues nothing.
                if (item.url != null && item.url.length() > 0) {
                    ImageLoadRequest lookForThumb = new ImageLoadRequest(thumbView, item.url);
                    lookForThumb.setCacheName(cacheFile);

                    imageCache.enqueue(lookForThumb);
                }
            }

            TextView titleView = (TextView) v.findViewById(R.id.row_category_text);
            titleView.setText(item.label);

            // When shouldShowInterstitial is true, every row gets the lighter 0xfff5f5f5.
            // Otherwise odd positions get it and even ones get 0xffeaeaec, so position 3 is light
            // and position 4 is darker.
            if(MainActivity.getInstance().shouldShowInterstitial()){
                v.setBackgroundColor(0xfff5f5f5);
            } else {
                if(i%2==1){
                    v.setBackgroundColor(0xfff5f5f5);
                } else {
                    v.setBackgroundColor(0xffeaeaec);
                }
            }

        }

        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Unlike getView, this has no bounds check, so Vector.elementAt throws for an index
        // outside the vector.
        return items.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Stops the loader that getView queues thumbnail requests on.
     */
    public final void releaseImages(){
        imageCache.stop();
    }
}
