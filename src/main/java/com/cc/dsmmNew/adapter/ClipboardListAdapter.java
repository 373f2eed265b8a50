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
    private List<String[]> items;

    public ClipboardListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void setItems(List<String[]> items) {
        this.items = items;
    }

    @Override
    public TextPairHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View cardView = LayoutInflater.from(context).inflate(R.layout.ba, parent, false);
        final TextPairHolder holder = new TextPairHolder(cardView);
        return holder;
    }

    @Override
    public void onBindViewHolder(TextPairHolder textPairHolder, int position) {
        String[] pairs = items.get(position);
        textPairHolder.firstText.setText(pairs[0]);
        textPairHolder.secondText.setText(pairs[1]);

        textPairHolder.firstText.setOnLongClickListener(new FirstLongClickListener(pairs));
        textPairHolder.secondText.setOnLongClickListener(new SecondLongClickListener(pairs));
    }

    class FirstLongClickListener implements View.OnLongClickListener {
        private final String[] pairs;

        FirstLongClickListener(String[] pairs) {
            this.pairs = pairs;
        }

        @Override
        public boolean onLongClick(View v) {
            copyToClipboard(pairs[0]);
            Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    class SecondLongClickListener implements View.OnLongClickListener {
        private final String[] pairs;

        SecondLongClickListener(String[] pairs) {
            this.pairs = pairs;
        }

        @Override
        public boolean onLongClick(View v) {
            copyToClipboard(pairs[1]);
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
            firstText = (TextView) v.findViewById(R.id.ff);
            secondText = (TextView) v.findViewById(R.id.fe);
        }
    }

    public void copyToClipboard(String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder.decode(StringDecoder.decode("")));
        clipboard.setText(content.trim());
    }
}
