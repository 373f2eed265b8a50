/*
 * Shows ZipEntry entries as rows with a type icon, the name from ZipUtils.entryFileName and a
 * subtitle of date or date plus formatted size. The list comes from the constructor or setItems. A
 * tap goes to onItemClick and a long tap to onItemLongClick of the listener set through
 * setOnItemActionListener. The subtitle depends on the entry's full name: a name ending in one
 * decoded suffix shows only the date, a name equal to one decoded value shows a blank title and a
 * decoded label, and any other name shows date and size. setFileIcon picks the icon from suffix
 * tests on the lower-cased full name.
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
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.base.EllipsizingTextView;

import java.util.List;

import org.apache.tools.zip.ZipEntry;

public class RecentFileAdapter extends RecyclerView.Adapter<RecentFileAdapter.RecentViewHolder> {

    /**
     * Held by reference, so later changes by the caller show up on the next bind.
     */
    private List<ZipEntry> items;
    /**
     * Read at click time, so it must be set before the user can tap a row.
     */
    private ItemActionListener listener;

    public interface ItemActionListener {
        void onItemClick(ZipEntry item);
        void onItemLongClick(ZipEntry item);
    }

    public RecentFileAdapter(List<ZipEntry> items) {
        this.items = items;
    }

    public void setOnItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the reference without calling notifyDataSetChanged, so the caller must refresh the
     * view.
     */
    public void setItems(List<ZipEntry> items) {
        this.items = items;
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.be, parent, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        ZipEntry item = items.get(position);
        holder.row.setOnClickListener(new RowClickListener(item));
        holder.row.setOnLongClickListener(new RowLongClickListener(item));
        // The shared row layout has a checkbox, which this list always hides.
        holder.checkBox.setVisibility(View.GONE);
        holder.title.setMaxLines(2);
        holder.title.setText(ZipUtils.entryFileName(item));
        // The tag keeps the full entry name, while the text shows only the shorter name from
        // ZipUtils.entryFileName. Code reading the tag gets the whole entry path.
        holder.title.setTag(item.getName());
        // Tested against the full entry name, not the shortened title, so a name that matches
        // shows only its formatted date.
        if (item.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            holder.subtitle.setText(FileUtils.formatDate(item.getTime()));
        } else if (!item.getName().equals(StringDecoder.decode(StringDecoder.decode("")))) {
            // The size is turned into a string by appending it to an empty string because
            // FileUtils.formatSize is called with a String here. ZipEntry.getSize returns -1 when
            // the size is unknown, so "-1" is what gets passed in that case.
            holder.subtitle.setText(new StringBuffer().append(new StringBuffer()
                    .append(FileUtils.formatDate(item.getTime())).append(" ").toString())
                    .append(FileUtils.formatSize(new StringBuffer().append(item.getSize()).append("").toString())).toString());
        } else {
            // Clears the title set a few lines earlier, so this special entry shows only the
            // decoded label as its subtitle.
            holder.title.setText("");
            holder.subtitle.setText(StringDecoder.decode(StringDecoder.decode("")));
        }
        holder.subtitle.setMaxLines(1);
        // Start truncation keeps the size at the end of the subtitle visible.
        holder.subtitle.setEllipsizeNoun(TextUtils.TruncateAt.START);

        setFileIcon(item, holder.icon);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Branches are tested top to bottom and the first match wins. The first branch accepts either
     * a suffix match or an exact match on the whole lower-cased name. Because the full entry name
     * is tested, suffixes are compared against the entry's whole path. Some branches share a
     * drawable, for example dk at two places.
     */
    private void setFileIcon(ZipEntry file, ImageView icon) {
        String filename = file.getName().toLowerCase();
        if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.equals(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.d_);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dh);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.d4);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dd);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dg);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dj);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dk);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.di);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.df);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.db);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dk);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dc);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.dl);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode(""))) ||
                filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.d9);
        } else if (filename.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            icon.setImageResource(R.drawable.d6);
        } else {
            // Any name that matches no listed suffix or exact value gets this default icon.
            icon.setImageResource(R.drawable.d7);
        }
    }

    /**
     * Looks up the row's views once per inflated row so binding does not search the tree again.
     */
    public class RecentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        CheckBox checkBox;
        EllipsizingTextView title, subtitle;
        RelativeLayout row;
        public RecentViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.fl);
            title = itemView.findViewById(R.id.fn);
            subtitle = itemView.findViewById(R.id.fo);
            checkBox = itemView.findViewById(R.id.fm);
            row = itemView.findViewById(R.id.fk);
        }
    }

    class RowClickListener implements View.OnClickListener {
        private final ZipEntry item;

        RowClickListener(ZipEntry item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(item);
        }
    }

    class RowLongClickListener implements View.OnLongClickListener {
        private final ZipEntry item;

        RowLongClickListener(ZipEntry item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(item);
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click to onItemClick.
            return true;
        }
    }
}
