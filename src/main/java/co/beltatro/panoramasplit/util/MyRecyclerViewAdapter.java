package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.beltatro.panoramasplit.R;

import java.util.List;

/**
 * Lists numbers with one highlighted; a click moves the highlight and reports the clicked number.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    private boolean askforPro = false;
    private int selectedPosition=0;

    public interface ProChangeListener{
        public void updateProBadges();
    }

    private List<Integer> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public MyRecyclerViewAdapter(Context context, List<Integer> data, boolean showProBadges, int selectedPosition) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.askforPro = showProBadges;
        this.selectedPosition = selectedPosition;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recycler_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String text = String.valueOf(mData.get(position));
        holder.myTextView.setText(text);

        // Holders are recycled, so the badge is set on every bind, from the constructor flag; the
        // item at position 0 always has it hidden.
        if(position==0) {
            holder.proBadge.setVisibility(View.INVISIBLE);
        } else {
            holder.updateProBadges(askforPro);
        }

        // Holders are recycled, so a background must be set on every bind.
        if(selectedPosition==position) {
            holder.myTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.accent_back_white_border));
        } else {
            holder.myTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.grey_back_white_border));
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        TextView proBadge;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.item_text);
            proBadge = itemView.findViewById(R.id.proBadgeTV);
            updateProBadges(askforPro);
            itemView.setOnClickListener(this);
        }

        /**
         * INVISIBLE keeps the badge's space, so the item layout doesn't shift.
         */
        public void updateProBadges(boolean enableShow) {

            if(enableShow) {
                proBadge.setVisibility(View.VISIBLE);
            } else {
                proBadge.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Ignores clicks on a holder with no adapter position, such as one being removed.
            if(getAdapterPosition()==RecyclerView.NO_POSITION) return;
            // Redraws the old selection before moving it, then the new one, so only one item stays
            // highlighted.
            notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            notifyItemChanged(selectedPosition);
            if (mClickListener != null) {
                // Passes the number parsed from the shown text, not the adapter position; the text
                // must stay an integer.
                mClickListener.onItemClick(Integer.parseInt(myTextView.getText().toString()));
            }
        }
    }

    // convenience method for getting data at a position
    String getItem(int id) {
        return String.valueOf(mData.get(id));
    }


    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    // receives the number shown on the clicked item
    public interface ItemClickListener {
        void onItemClick(int number);
    }

}
