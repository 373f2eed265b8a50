/*
 * Shows a list of two-string rows and lets a long press copy either string to the system
 * clipboard. onBindViewHolder fills the row's two text views and attaches new long-click listeners
 * that capture that row's array, so a recycled view copies the text of the row it now shows. Each
 * listener calls copyToClipboard on the adapter and then shows a short toast whose text is a
 * decoded string.
 */
package com.cc.dsmmNew.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.R;

import java.util.ArrayList;
import java.util.List;

public class ClipboardListAdapter extends RecyclerView.Adapter<ClipboardListAdapter.TextPairHolder> {
    private Context context;
    /**
     * Each element is one row: index 0 fills the first text view and index 1 the second, so every
     * array needs at least two entries or binding throws ArrayIndexOutOfBoundsException.
     */
    private List<String[]> items;

    public ClipboardListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void setItems(List<String[]> items) {
        // Replaces the list reference without copying it and without any notify call, so the
        // caller has to refresh the RecyclerView afterwards.
        this.items = items;
    }

    @Override
    public TextPairHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View cardView = LayoutInflater.from(context).inflate(R.layout.ba, parent, false);
        return new TextPairHolder(cardView);
    }

    @Override
    public void onBindViewHolder(TextPairHolder textPairHolder, int position) {
        String[] pair = items.get(position);
        textPairHolder.firstText.setText(pair[0]);
        textPairHolder.secondText.setText(pair[1]);

        // New listeners are made on every bind, replacing the ones a recycled holder kept from its
        // previous row.
        textPairHolder.firstText.setOnLongClickListener(new FirstLongClickListener(pair));
        textPairHolder.secondText.setOnLongClickListener(new SecondLongClickListener(pair));
    }

    class FirstLongClickListener implements View.OnLongClickListener {
        private final String[] pair;

        FirstLongClickListener(String[] pair) {
            this.pair = pair;
        }

        @Override
        public boolean onLongClick(View v) {
            copyToClipboard(pair[0]);
            Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press so no click is delivered after it.
            return true;
        }
    }

    class SecondLongClickListener implements View.OnLongClickListener {
        private final String[] pair;

        SecondLongClickListener(String[] pair) {
            this.pair = pair;
        }

        @Override
        public boolean onLongClick(View v) {
            copyToClipboard(pair[1]);
            Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TextPairHolder extends RecyclerView.ViewHolder {
        TextView firstText;
        TextView secondText;

        public TextPairHolder(View v) {
            super(v);
            firstText = v.findViewById(R.id.ff);
            secondText = v.findViewById(R.id.fe);
        }
    }

    public void copyToClipboard(String content) {
        // The service name is decoded at runtime and the result is cast to the legacy
        // android.text.ClipboardManager, whose setText replaces the clipboard content.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder.decode(StringDecoder.decode("")));
        // Leading and trailing whitespace is dropped; content must not be null because trim is
        // called on it.
        clipboard.setText(content.trim());
    }
}
