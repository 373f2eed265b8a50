/*
 * Shows a list of ModItem entries as rows with an icon, a one-line title, a checkbox mirroring
 * each item's hidden flag, and a subtitle joining the item's path, a decoded separator and its
 * version. The caller hands in the list with setItems and a callback with setOnItemClickListener.
 * Both the checkbox and the whole row forward a tap to that one callback with the bound item, so
 * the caller decides what a tap changes.
 */
package com.cc.dsmmNew.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.base.EllipsizingTextView;
import com.cc.dsmmNew.entity.ModItem;

import java.util.List;

/**
 * The adapter representing a checkable item list
 */
public class CheckableListAdapter extends RecyclerView.Adapter<CheckableListAdapter.CheckableViewHolder> {

    /**
     * Held by reference, and getItems returns the same instance, so changes made through either
     * side alter what the next bind shows.
     */
    private List<ModItem> items;
    /**
     * Read when a click happens, not at bind time, so replacing it also redirects rows that are
     * already bound.
     */
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(ModItem item);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the reference without calling notifyDataSetChanged, so the caller must refresh the
     * RecyclerView itself.
     */
    public void setItems(List<ModItem> items) {
        this.items = items;
    }

    public List<ModItem> getItems() {
        return this.items;
    }

    @Override
    public CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.be, parent, false);
        return new CheckableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckableViewHolder holder, int position) {
        // Any exception thrown while binding is printed and dropped, so a failing item leaves the
        // holder showing whatever it was last bound to.
        try {
            ModItem item = items.get(position);
            holder.title.setMaxLines(1);
            holder.title.setText(item.getTitle());
            // A checked box means the item is hidden.
            holder.checkBox.setChecked(item.isHidden());
            if (item.getIcon() != null) {
                holder.icon.setBackground(item.getIcon());
            } else {
                holder.icon.setBackgroundResource(R.drawable.cc);
            }
            // New listeners are made on every bind so a recycled holder reports the item now
            // shown, not the one it held before.
            holder.checkBox.setOnClickListener(new CheckBoxClickListener(item));
            holder.row.setOnClickListener(new RowClickListener(item));
            holder.subtitle.setMaxLines(1);
            // Truncating at the start keeps the end of the path and the version visible when the
            // text is too long.
            holder.subtitle.setEllipsizeNoun(TextUtils.TruncateAt.START);
            holder.subtitle.setText(new StringBuffer().append(new StringBuffer().append(item.getPath()).append(StringDecoder.decode(StringDecoder.decode(""))).toString()).append(item.getVersion()).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once per inflated row so binding does not search the tree again.
     */
    public class CheckableViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        CheckBox checkBox;
        EllipsizingTextView title, subtitle;
        RelativeLayout row;

        public CheckableViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.fl);
            title = itemView.findViewById(R.id.fn);
            subtitle = itemView.findViewById(R.id.fo);
            checkBox = itemView.findViewById(R.id.fm);
            row = itemView.findViewById(R.id.fk);
        }
    }

    class CheckBoxClickListener implements View.OnClickListener {
        private final ModItem item;

        CheckBoxClickListener(ModItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(item);
        }
    }

    class RowClickListener implements View.OnClickListener {
        private final ModItem item;

        RowClickListener(ModItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(item);
        }
    }
}
