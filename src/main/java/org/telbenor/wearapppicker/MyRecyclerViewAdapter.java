/*
 * Shows a list of app icons and names in a RecyclerView, passing row taps and long taps to a
 * caller-supplied callback. Each row is bound from the same index in two parallel lists, and the
 * row count comes from the name list.
 */
package org.telbenor.wearapppicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.RecyclerViewHolder> {

    Context context;
    /**
     * Raw parallel lists: index i of iconList must hold a Drawable and index i of nameList a
     * String. iconList must also be at least as long as nameList, because rows are counted from
     * nameList.
     */
    ArrayList iconList, nameList;
    AdapterCallback callback;

    public interface AdapterCallback {
        void onItemClicked(Integer menuPosition);
        void onItemLongClicked(Integer position);
    }

    public MyRecyclerViewAdapter(Context context, ArrayList iconList, ArrayList nameList, AdapterCallback callback) {
        this.context = context;
        this.iconList = iconList;
        this.nameList = nameList;
        this.callback = callback;
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        RecyclerViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_item, parent, false);
        // The holder is final so both listeners can read its current adapter position at event
        // time, rather than the position it was first created for.
        final RecyclerViewHolder holder = new RecyclerViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClicked(holder.getAdapterPosition());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                callback.onItemLongClicked(holder.getAdapterPosition());
                // Returning true consumes the long press, so the view does not also report a
                // normal click.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Each cast throws ClassCastException if a list holds an element of another type.
        holder.label.setText((String) nameList.get(position));
        holder.icon.setImageDrawable((Drawable) iconList.get(position));
    }

    @Override
    public int getItemCount() {
        return nameList.size();
    }
}
