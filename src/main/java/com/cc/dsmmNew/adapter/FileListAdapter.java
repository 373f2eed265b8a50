/*
 * Lists SafFile entries as rows with a type icon, a name of up to two lines, and a subtitle that
 * is a decoded fixed label, the modification text, or modification text plus size text. Read-only
 * or selected entries are dimmed with a grey background at half opacity, and the layout's checkbox
 * is hidden. A row tap reports the file and its bound position to the listener set through
 * setOnItemClickListener. setFileIcon picks the icon from the deletable and directory flags first
 * and then from suffix tests on the lower-cased name.
 */
package com.cc.dsmmNew.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.cc.dsmmNew.entity.SafFile;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private Context context;
    private List<SafFile> items;
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(SafFile item, int position);
    }

    /**
     * Starts with an empty list so getItemCount returns 0 before setItems is called.
     */
    public FileListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the reference without calling notifyDataSetChanged, so the caller must refresh the
     * view.
     */
    public void setItems(List<SafFile> items) {
        this.items = items;
    }

    public List<SafFile> getItems() {
        return this.items;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.be, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        SafFile item = items.get(position);
        // Read-only and selected files get the same dimmed look. The else branch must reset colour
        // and alpha because a recycled holder may still carry a dimmed state.
        if (item.isReadOnly() || item.isSelected()) {
            holder.row.setBackgroundColor(Color.GRAY);
            holder.row.setAlpha(0.5f);
        } else {
            holder.row.setBackgroundColor(Color.TRANSPARENT);
            holder.row.setAlpha(1.0f);
        }
        // The position given to the listener is the one at bind time.
        holder.row.setOnClickListener(new RowClickListener(item, position));

        // The shared row layout has a checkbox, which this list always hides.
        holder.checkBox.setVisibility(View.GONE);
        holder.title.setMaxLines(2);
        holder.title.setText(item.getName());
        // Checked in this order, so a deletable entry shows the decoded label even when it is also
        // a directory. Directories show only the modification text. Other files show modification
        // text, a space, then size text, giving "<modified> <size>".
        if (item.isDeletable()) {
            holder.subtitle.setText(StringDecoder.decode(StringDecoder.decode("")));
        } else if (item.isDirectory()) {
            holder.subtitle.setText(item.getModifiedText());
        } else {
            holder.subtitle.setText(new StringBuffer().append(new StringBuffer()
                    .append(item.getModifiedText()).append(" ").toString())
                    .append(item.getSizeText()).toString());
        }
        holder.subtitle.setMaxLines(1);
        // Start truncation keeps the tail of the subtitle, which holds the size, visible.
        holder.subtitle.setEllipsizeNoun(TextUtils.TruncateAt.START);

        setFileIcon(item, holder.icon);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        CheckBox checkBox;
        EllipsizingTextView title, subtitle;
        RelativeLayout row;
        public FileViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.fl);
            title = itemView.findViewById(R.id.fn);
            subtitle = itemView.findViewById(R.id.fo);
            checkBox = itemView.findViewById(R.id.fm);
            row = itemView.findViewById(R.id.fk);
        }
    }

    /**
     * Tests run top to bottom and the first match wins, so a name ending in suffixes from two
     * branches gets the earlier branch's icon. The deletable and directory flags take precedence
     * over any suffix. Each suffix is compared with the lower-cased name. Some branches share a
     * drawable, for example dk at two places.
     */
    private void setFileIcon(SafFile item, ImageView icon) {
        String filename = item.getName().toLowerCase();
        if (item.isDeletable() || item.isDirectory()) {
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
            // Any name that matches no listed suffix gets this default icon.
            icon.setImageResource(R.drawable.d7);
        }
    }

    class RowClickListener implements View.OnClickListener {
        /**
         * Fixed at bind time; a recycled holder gets a new listener on its next bind.
         */
        private final SafFile item;
        private final int position;

        RowClickListener(SafFile item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(item, position);
        }
    }
}
