/*
 * Feeds a RecyclerView, usually a grid, with three kinds of rows chosen by FileEntry mode: section
 * headers, file or folder tiles, and a loading footer. getItemViewType maps each entry's mode to a
 * view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. The
 * span lookup installed on attach makes the loading row fill a whole grid line. Tile thumbnails
 * come from a background GridThumbnailLoader that reads a first image from a folder or archive and
 * stores it in a small shared bitmap cache keyed by the entry summary. Clicks, long presses and
 * checkbox taps are all forwarded to the EntryCheckListener, which must be set before the user
 * interacts.
 */
package com.cc.dsmmNew.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.callback.EntryCheckListener;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.extract.ImageDecoder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * typeSection is 0, the same value RecyclerView.Adapter returns by default, so entries whose
     * mode matches no branch in getItemViewType are shown as section rows.
     */
    private final int typeSection = 0;
    private final int typeItem = 1;
    private final int typeLoading = 2;
    private EntryCheckListener listener;
    private Context context;
    private List<FileEntry> items;
    /**
     * Thumbnails keyed by the path handed to the loader, which is the entry summary. The map is
     * shared by all tiles and is only touched on the main thread, from binding and from
     * onPostExecute.
     */
    private Map<String, Bitmap> bitmapCache;
    /**
     * Chooses how the loading row is drawn: 1 shows spinner and label, 2 hides them but keeps
     * their space, 3 shows only the container. It starts at 2.
     */
    private int loadingState = 2;
    public final int TYPE_ITEM = 1;
    public final int TYPE_LOADING = 2;
    public final int TYPE_EXTRA = 3;

    public GridListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.bitmapCache = new HashMap<>();
    }

    public void setItems(List<FileEntry> items) {
        // Swaps the list reference without notifying the RecyclerView, so callers must refresh it
        // themselves. getItems returns this same list, so changes made through it show up here.
        this.items = items;
    }
    
    public List<FileEntry> getItems() {
        return items;
    }
    
    public void setListener(EntryCheckListener listener) {
        this.listener = listener;
    }
    
    @Override
    public int getItemViewType(int position) {
        FileEntry item = items.get(position);
        // LOADING maps to typeLoading, PRIMARY and SECONDARY both map to typeItem, and SECTION
        // maps to typeSection. Any other mode falls through to the default 0, which equals
        // typeSection.
        if (item.getMode() == FileEntry.EntryMode.LOADING) {
            return typeLoading;
        } else if (item.getMode() == FileEntry.EntryMode.PRIMARY || item.getMode() == FileEntry.EntryMode.SECONDARY) {
            return typeItem;
        } else if (item.getMode() == FileEntry.EntryMode.SECTION) {
            return typeSection;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // holder stays null only for a viewType other than 0, 1 or 2, and getItemViewType never
        // returns one.
        RecyclerView.ViewHolder holder = null;
        View v;
        if (viewType == typeItem) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.am, parent, false);
            holder = new GridItemHolder(v);
        } else if (viewType == typeSection) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.an, parent, false);
            holder = new GridSectionHolder(v);
        } else if (viewType == typeLoading) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ao, parent, false);
            holder = new LoadingHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GridItemHolder) {
            GridItemHolder entryHolder = (GridItemHolder)holder;
            FileEntry entry = items.get(position);
            entryHolder.title.setText(entry.getTitle());
            // Tapping the tile body reports onItemChecked together with the tile's checkbox view.
            // Tapping the checkbox itself reports onItemAction, and a long press reports
            // onItemSelected.
            entryHolder.container.setOnClickListener(new GridItemClickListener(entry, entryHolder));
            entryHolder.container.setOnLongClickListener(new GridItemLongClickListener(entry));
            // The checkbox state is rebuilt from the entry on every bind, because a recycled
            // holder still shows the state of its previous row.
            entryHolder.checkBox.setChecked(entry.isChecked());
            entryHolder.checkBox.setOnClickListener(new GridItemCheckListener(entry));
            if (entry.hasBadge()) {
                entryHolder.badge.setVisibility(View.VISIBLE);
                entryHolder.badge.setBackgroundResource(R.drawable.d3);
            } else {
                entryHolder.badge.setVisibility(View.GONE);
            }
            // The summary view stays hidden in this grid; the entry summary is used below as the
            // thumbnail source path instead.
            entryHolder.summary.setVisibility(View.GONE);
            if (entry.hasDescription()) {
                entryHolder.detail.setText(entry.getDescription());
            } else {
                // Entries without a description still get text set here, so a recycled tile never
                // keeps the previous row's description.
                entryHolder.detail.setText(StringDecoder.decode(StringDecoder.decode("")));
            }
            // Load image.
            // Only cache up to 20 images.
            if (bitmapCache.size() >= 20) {
                Object[] keys = bitmapCache.keySet().toArray();
                bitmapCache.remove(keys[0]);
            }
            // The tag records which path this ImageView currently wants. The loader compares it
            // when it finishes, so a slow result for a recycled view does not overwrite the newer
            // tile's image.
            entryHolder.thumbnail.setTag(entry.getSummary());
            if (bitmapCache.get(entry.getSummary()) == null) {
                // On a cache miss a new task starts for every bind, including repeated binds of
                // the same path before the first task has finished.
                new GridThumbnailLoader(entry.getSummary(), entryHolder.thumbnail).execute();
            } else {
                entryHolder.thumbnail.setImageBitmap(bitmapCache.get(entry.getSummary()));
            }
        } else if (holder instanceof LoadingHolder) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            switch (loadingState) {
                case 1:
                    loadingHolder.progressBar.setVisibility(View.VISIBLE);
                    loadingHolder.label.setVisibility(View.VISIBLE);
                    loadingHolder.container.setVisibility(View.GONE);
                    break;
                case 2:
                    loadingHolder.progressBar.setVisibility(View.INVISIBLE);
                    loadingHolder.label.setVisibility(View.INVISIBLE);
                    loadingHolder.container.setVisibility(View.GONE);
                    break;
                case 3:
                    loadingHolder.progressBar.setVisibility(View.GONE);
                    loadingHolder.label.setVisibility(View.GONE);
                    loadingHolder.container.setVisibility(View.VISIBLE);
                    break;
            }
        } else if (holder instanceof GridSectionHolder) {
            GridSectionHolder catHolder = (GridSectionHolder)holder;
            // Section rows show only the entry title, with a fixed icon drawable.
            catHolder.label.setText(items.get(position).getTitle());
            catHolder.icon.setBackgroundResource(R.drawable.am);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, so it changes whenever rows are inserted or removed
        // above it.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets the span lookup; under any other layout manager the
        // loading row is laid out like every other row.
        if (lm instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;
            gridLayoutManager.setSpanSizeLookup(new LoadingSpanSizeLookup(gridLayoutManager));
        }
    }

    // The loading row spans the whole grid width.
    class LoadingSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private final GridLayoutManager manager;

        LoadingSpanSizeLookup(GridLayoutManager manager) {
            this.manager = manager;
        }

        @Override
        public int getSpanSize(int position) {
            // Example: with a span count of 3 the loading row takes 3 spans, a full line, while
            // section and item rows take 1 each.
            return getItemViewType(position) == typeLoading ? manager.getSpanCount() : 1;
        }
    }

    public class GridSectionHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;

        public GridSectionHolder(View view) {
            super(view);
            label = view.findViewById(R.id.dp);
            icon = view.findViewById(org.litepal.R.id.install_mods_item_tag_image);
        }
    }

    public class GridItemHolder extends RecyclerView.ViewHolder {
        View itemView;
        RelativeLayout container;
        ImageView thumbnail;
        ImageView badge;
        TextView title;
        TextView detail;
        TextView summary;
        CheckBox checkBox;

        public GridItemHolder(View itemView) {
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

    class GridItemClickListener implements View.OnClickListener {
        private final FileEntry item;
        private final GridItemHolder holder;

        GridItemClickListener(FileEntry item, GridItemHolder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // Relies on setListener having been called; the tile's checkbox view is passed along
            // with the entry.
            listener.onItemChecked(item, holder.checkBox);
        }
    }

    class GridItemCheckListener implements View.OnClickListener {
        private final FileEntry item;

        GridItemCheckListener(FileEntry item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            listener.onItemAction(item);
        }
    }

    class GridItemLongClickListener implements View.OnLongClickListener {
        private final FileEntry item;

        GridItemLongClickListener(FileEntry item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemSelected(item);
            return true;
        }
    }

    private class GridThumbnailLoader extends AsyncTask<String, Integer, Bitmap> {

        private String path;
        private ImageView imageView;

        public GridThumbnailLoader(String path, ImageView imageView) {
            this.path = path;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work. A plain file gets one
            // placeholder drawable and anything else, such as a directory, gets another, so a
            // recycled tile does not keep a stale bitmap while loading.
            SafFile safFile = new SafFile(path);
            safFile.refreshSaf(context);
            if (safFile.isFile()) {
                imageView.setImageResource(R.drawable.di);
            } else {
                imageView.setImageResource(R.drawable.d_);
            }
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // execute() is called with no arguments, so strings is empty and the work relies on
            // the path field instead.
            return loadBitmap(strings);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ignoreProgress(values);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so the cache write and the ImageView update
            // both happen there.
            showBitmap(result);
        }

        @Override
        protected void onCancelled() {

        }

        protected void ignoreProgress(Integer... values) {
        }

        protected void showBitmap(Bitmap bitmap) {
            try {
                if (bitmap != null) {
                    // The bitmap is cached even if the view has been rebound, so the next bind of
                    // this path finds it without reloading.
                    bitmapCache.put(path, bitmap);
                    // The image is applied only while the view's tag still equals this path,
                    // meaning the view has not been rebound to another entry in the meantime.
                    if (imageView.getTag() != null && imageView.getTag().equals(path)) {
                        imageView.setImageBitmap(bitmapCache.get(path));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected Bitmap loadBitmap(String... strings) {
            try {
                // Determine is it zip.
                SafFile safFile = new SafFile(path);
                safFile.refreshSaf(context);
                // A directory yields the first file found inside it. The folder is read directly
                // when the path is readable; otherwise, if SAF is in use, its document tree is
                // listed through DocumentFileHelper.
                if (safFile.isDirectory()) {
                    if (safFile.canRead()) {
                        File imageFile = FileUtils.findFirstFile(path);
                        if (imageFile != null) {
                            return ImageDecoder.decodeFile(imageFile);
                        }
                    } else if (safFile.isUseSaf()){
                        DocumentFile documentFile = safFile.getDocumentFile(context);
                        if (documentFile != null && documentFile.canRead()) {
                            File imageFile = FileUtils.findFirstFileIn(DocumentFileHelper.listFiles(context, safFile));
                            if (imageFile != null) {
                                // The SAF listing produces File objects, so the path is turned
                                // back into a content Uri before the ContentResolver can open it.
                                Uri uri = DocumentFileHelper.toUri(imageFile.getPath());
                                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                if (inputStream != null) {
                                    return ImageDecoder.decodeStream(inputStream);
                                }
                            }
                        }
                    }
                } else {
                    // A plain readable file is checked with ZipUtils first and ZipUtils3 second,
                    // and the bytes of a single entry are decoded. A file that passes neither
                    // check yields null, so the placeholder stays.
                    if (safFile.canRead()) {
                        if (ZipUtils.isZipFile(path)) {
                            byte[] content = ZipUtils.readPrimaryEntry(path);
                            if (content != null) {
                                return ImageDecoder.decodeBytes(content);
                            }
                        } else if (ZipUtils3.isZipFile(path)) {
                            byte[] content = ZipUtils3.readMainEntry(path);
                            if (content != null) {
                                return ImageDecoder.decodeBytes(content);
                            }
                        }
                    } else if (safFile.isUseSaf()) {
                        DocumentFile documentFile = safFile.getDocumentFile(context);
                        if (documentFile != null && documentFile.canRead()) {
                            // Without direct read access the file is reached through its
                            // DocumentFile, and ZipUtils2 supplies the entry stream.
                            InputStream inputStream = ZipUtils2.openPreferredEntry(context, documentFile);
                            if (inputStream != null) {
                                return ImageDecoder.decodeStream(inputStream);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Views of the loading row; which of them are visible depends on loadingState.
     */
    private class LoadingHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView label;
        LinearLayout container;

        LoadingHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.dq);
            label = view.findViewById(R.id.dr);
            container = view.findViewById(R.id.ds);
        }
    }
}
