/*
 * Feeds a ViewPager one page per image Uri: each page is inflated from the pager item layout, and
 * Picasso fills its image view scaled to fit inside. The inflated page view is also the key object
 * the pager tracks. isViewFromObject and destroyItem cast that object to LinearLayout, so the
 * pager item layout's root must be a LinearLayout.
 */
package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import co.beltatro.panoramasplit.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<Uri> uris;
    public CustomPagerAdapter(Context context, ArrayList<Uri> uris) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.uris=uris;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        ImageView imageView = itemView
                .findViewById(R.id.pager_image_view);



            if(uris!=null) {
                // Caching is off for both reading and storing, so a page reloads its image from
                // the Uri each time it is instantiated again.
                Picasso.get().load(uris.get(position)).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE,MemoryPolicy.NO_STORE).into(imageView);
            }

        Log.e("Pager",position+"");
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
