/*
 * Backs a grid of bitmap tiles: each cell shows one bitmap set to a gridSize by gridSize square,
 * labelled with its position plus one. Views are recycled through a ViewHolder kept in the view's
 * tag, so the inflate and lookups run once per view. getView takes its inflater from the activity,
 * and only the four-argument constructor sets one; the context-only constructor leaves an empty
 * list, so no view is asked for.
 */
package co.beltatro.panoramasplit.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.beltatro.panoramasplit.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;

    private ArrayList<Bitmap>bm=new ArrayList<>();
    private Activity activity;
    private int gridSize;
    ImageView imageView;

    public ImageAdapter(Context c){
        this.mContext = c;
    }

    @Override
    public int getCount() {
        return bm.size();
    }

    @Override
    public Object getItem(int position) {
        return bm.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }


    public ImageAdapter(Context localContext, Activity activity, ArrayList<Bitmap> bm, int gridSize) {
        this.mContext = localContext;
        this.activity = activity;
        this.bm = bm;
        this.gridSize= gridSize;

    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder = null;
        LayoutInflater inflater = activity.getLayoutInflater();
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.grid_single, null);
            viewHolder.txtViewTitle = view.findViewById(R.id.grid_text);
            viewHolder.imgView = view.findViewById(R.id.grid_image);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.txtViewTitle.setText(Integer.toString(i+1));

        viewHolder.imgView.setImageBitmap(bm.get(i));
        // Both sides are set on each bind, and requestLayout makes a reused view take the new
        // size.
        viewHolder.imgView.getLayoutParams().height=gridSize;
        viewHolder.imgView.getLayoutParams().width=gridSize;
        viewHolder.imgView.requestLayout();

        return view;
    }
    /**
     * Row-major index for a fixed width of three columns: x = 2, y = 1 gives 5.
     */
    private int getCellPosition(int x, int y) {
        return y*3+x;
    }


    static public class ViewHolder {
        public TextView txtViewTitle;
        public ImageView imgView;
    }

}
