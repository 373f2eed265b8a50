/*
 * Lists entries as header rows and item rows in a RecyclerView. Each item shows a title, summary,
 * detail and a thumbnail read from inside the archive at the entry's path. Binding fills the views
 * and wires clicks to the EntryCheckListener. When the entry names a thumbnail, binding either
 * uses a cached bitmap or starts a ThumbnailLoader, which decodes that entry off the main thread
 * and stores it in the shared cache keyed by the thumbnail name.
 */
package com.cc.dsmmNew.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.callback.EntryCheckListener;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.extract.ImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * TYPE_SECTION is 0, the default RecyclerView.Adapter type. Entries that are neither PRIMARY
     * nor SECTION, such as SECONDARY or LOADING, are therefore built and bound as section rows.
     */
    private final int TYPE_SECTION = 0;
    private final int TYPE_ITEM = 1;
    private Context context;
    private EntryCheckListener listener;
    private List<FileEntry> items;
    /**
     * Bitmaps keyed by the thumbnail entry name alone, not by the archive path, shared by all rows
     * and trimmed on bind.
     */
    private Map<String, Bitmap> bitmapCache;

    public ItemListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.bitmapCache = new HashMap<>();
    }
    
    public void setListener(EntryCheckListener listener) {
	    this.listener = listener;
    }
    
    public void setItems(List<FileEntry> items) {
        // Replaces the list reference without copying or notifying; the caller refreshes the
        // RecyclerView, and getItems returns this same list.
        this.items = items;
    }
    
    public List<FileEntry> getItems() {
        return items;
    }
    
    @Override
    public int getItemViewType(int position) {
        FileEntry item = items.get(position);
        if (item.getMode() == FileEntry.EntryMode.PRIMARY) {
            return TYPE_ITEM;
        } else if (item.getMode() == FileEntry.EntryMode.SECTION) {
            return TYPE_SECTION;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.am, parent, false);
            holder = new ItemHolder(v);
        } else if (viewType == TYPE_SECTION) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.an, parent, false);
            holder = new SectionHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            ItemHolder entryHolder = (ItemHolder)holder;
            FileEntry entry = items.get(position);
            entryHolder.title.setText(entry.getTitle());
            // Tapping the row reports onItemChecked with its checkbox view, tapping the checkbox
            // reports onItemAction, and a long press reports onItemSelected.
            entryHolder.container.setOnClickListener(new ItemClickListener(entry, entryHolder));
            entryHolder.container.setOnLongClickListener(new ItemLongClickListener(entry));
            entryHolder.checkBox.setChecked(entry.isChecked());
            entryHolder.checkBox.setOnClickListener(new ItemCheckListener(entry));
            // Badges are never shown in this list, so the badge is hidden on every bind rather
            // than left over from a recycled row.
            entryHolder.badge.setVisibility(View.GONE);
            entryHolder.summary.setText(entry.getSummary());
            entryHolder.detail.setText(entry.getDetail());
            // Load image.
            // Only cache up to 20 images.
            if (bitmapCache.size() >= 20) {
                Object[] keys = bitmapCache.keySet().toArray();
                bitmapCache.remove(keys[0]);
            }
            
            // The tag is set even when it is null, so an older loader still running for this
            // recycled view sees a mismatch and leaves the image alone.
            entryHolder.thumbnail.setTag(entry.getThumbnail());
            // Entries without a thumbnail skip loading and get the fallback drawable directly.
            if (entry.getThumbnail() != null) {
                if (bitmapCache.get(entry.getThumbnail()) == null) {
                    new ThumbnailLoader(entry, entryHolder.thumbnail).execute();
                } else {
                    entryHolder.thumbnail.setImageBitmap(bitmapCache.get(entry.getThumbnail()));
                }
            } else {
                entryHolder.thumbnail.setImageResource(R.drawable.d_);
            }
        } else if (holder instanceof SectionHolder) {
            SectionHolder catHolder = (SectionHolder)holder;
            catHolder.label.setText(items.get(position).getTitle());
            catHolder.icon.setBackgroundResource(R.drawable.am);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SectionHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;

        public SectionHolder(View view) {
            super(view);
            label = view.findViewById(R.id.dp);
            icon = view.findViewById(org.litepal.R.id.install_mods_item_tag_image);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        View itemView;
        RelativeLayout container;
        ImageView thumbnail;
        ImageView badge;
        TextView title;
        TextView detail;
        TextView summary;
        CheckBox checkBox;

        public ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.container = itemView.findViewById(R.id.dh);
            this.thumbnail = itemView.findViewById(R.id.di);
            this.badge = itemView.findViewById(R.id.dk);
            this.title = itemView.findViewById(R.id.dl);
            this.checkBox = itemView.findViewById(R.id.dj);
            this.detail = itemView.findViewById(R.id.dm);
            this.summary = itemView.findViewById(R.id.dn);
        }
    }

    class ItemClickListener implements View.OnClickListener {
        private final FileEntry item;
        private final ItemHolder holder;

        ItemClickListener(FileEntry item, ItemHolder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // Relies on setListener having been called before any tap.
            listener.onItemChecked(item, holder.checkBox);
        }
    }

    class ItemCheckListener implements View.OnClickListener {
        private final FileEntry item;

        ItemCheckListener(FileEntry item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            listener.onItemAction(item);
        }
    }

    class ItemLongClickListener implements View.OnLongClickListener {
        private final FileEntry item;

        ItemLongClickListener(FileEntry item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemSelected(item);
            return true;
        }
    }
    
    private class ThumbnailLoader extends AsyncTask<String, Integer, Bitmap> {

        private FileEntry item;
        private ImageView imageView;

        public ThumbnailLoader(FileEntry item, ImageView imageView) {
            this.item = item;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            // The placeholder is shown first, so a recycled view does not keep the previous row's
            // thumbnail while this one loads.
            imageView.setImageResource(R.drawable.d_);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(strings);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ignoreProgress(values);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        @Override
        protected void onCancelled() {

        }

        protected void ignoreProgress(Integer... values) {
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                try {
                    // The bitmap is cached even when the view has been rebound, so a later bind
                    // with the same thumbnail name is served from memory.
                    bitmapCache.put(item.getThumbnail(), bitmap);
                    if (imageView.getTag() != null && imageView.getTag().equals(item.getThumbnail())) {
                        imageView.setImageBitmap(bitmapCache.get(item.getThumbnail()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result leaves the placeholder in place and prints a decoded message to
                // standard output.
                System.out.println(StringDecoder.decode(StringDecoder.decode("")));
            }
        }

        protected Bitmap loadBitmap(String... strings) {
            try {
                // Bind starts the task only for a non-null thumbnail, so this check matters only
                // when the loader is used some other way.
                if (item.getThumbnail() == null) {
                    return null;
                }
                InputStream inputStream = null;
                // Determine is it zip.
                SafFile safFile = new SafFile(item.getPath());
                // Direct file access is tried first. The Storage Access Framework is used only
                // when the path cannot be read directly and SafFile reports SAF in use.
                safFile.refreshSaf(context);
                if (safFile.canRead()) {
                    // The archive is checked with ZipUtils first and ZipUtils3 second. The named
                    // entry's bytes are wrapped in a stream so that both branches end at the same
                    // decode call.
                    if (ZipUtils.isZipFile(item.getPath())) {
                        byte[] content = ZipUtils.readEntry(item.getPath(), item.getThumbnail());
                        if (content != null) {
                            inputStream = new ByteArrayInputStream(content);
                        }
                    } else if (ZipUtils3.isZipFile(item.getPath())) {
                        byte[] content = ZipUtils3.readEntry(item.getPath(), item.getThumbnail());
                        if (content != null) {
                            inputStream = new ByteArrayInputStream(content);
                        }
                    }
                } else if (safFile.isUseSaf()) {
                    DocumentFile documentFile = safFile.getDocumentFile(context);
                    if (documentFile != null && documentFile.canRead()) {
                        // On the SAF path ZipUtils2 opens the named entry directly from the
                        // DocumentFile as a stream.
                        inputStream = ZipUtils2.openEntry(context, documentFile, item.getThumbnail());
                    }
                }
                // A missing entry, an unreadable file, or a file that passes neither archive check
                // leaves inputStream null, and the method returns null.
                if (inputStream != null) {
                    return ImageDecoder.decodeStream(inputStream);
                }
            } catch (Exception e) {
                // Exceptions from reading or decoding are printed and end as a null bitmap.
                e.printStackTrace();
            }
            return null;
        }
    }
}
