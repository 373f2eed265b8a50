/*
 * Binds a list of ObbData records to card rows in a RecyclerView and reports every tap to one
 * ObbCardListener. Each card is built in code and filled from an inflated layout, and
 * ObbViewHolder looks up its child views once. onBindViewHolder then copies one record into those
 * views and attaches fresh listeners that carry that record. The adapter never changes a record or
 * its list: clicks, long clicks and check-box taps are only reported, so whoever owns the listener
 * updates the data and refreshes the adapter.
 */
package com.cc.dsmmNew.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cc.dsmmNew.R;
import com.cc.dsmmNew.base.EllipsizingTextView;
import com.cc.dsmmNew.callback.ObbCardListener;
import com.cc.dsmmNew.entity.ObbData;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter showing the saved OBB files as cards
 */
public class ObbAdapter extends RecyclerView.Adapter<ObbAdapter.ObbViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 before setItems. setItems swaps the reference without
     * notifying the RecyclerView, so the caller must refresh it.
     */
    private List<ObbData> items = new ArrayList<ObbData>();
    private ObbCardListener listener;

    /**
     * Must be set before the first tap, because every click listener calls it without a null
     * check.
     */
    public void setListener(ObbCardListener listener) {
        this.listener = listener;
    }

    public void setItems(List<ObbData> items) {
        this.items = items;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show after the next refresh.
     */
    public List<ObbData> getItems() {
        return this.items;
    }

    @Override
    public ObbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card gets MATCH_PARENT width in code, and the layout is inflated straight into it
        // with attach set to true, so the card itself is the holder's root view.
        CardView card = new CardView(parent.getContext());
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(parent.getContext()).inflate(R.layout.be, card, true);
        return new ObbViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ObbViewHolder holder, int position) {
        ObbData item = items.get(position);
        holder.icon.setImageResource(R.drawable.archive);
        holder.title.setMaxLines(1);
        holder.title.setText(item.getName());
        holder.subtitle.setMaxLines(1);
        // One line truncated at the start, so a long path keeps its end, the file name, visible.
        holder.subtitle.setEllipsizeNoun(TextUtils.TruncateAt.START);
        holder.subtitle.setText(item.getPath());
        // Set on every bind because a recycled holder still shows the previous row's state.
        // Tapping the box does not write back to the item, so the listener has to.
        holder.checkBox.setChecked(item.isCheck());
        // New listeners on each bind tie the row to its current item; reusing the old ones would
        // report whatever item the holder showed before.
        holder.checkBox.setOnClickListener(new CheckClickListener(item));
        holder.row.setOnClickListener(new CardClickListener(item, holder.card));
        holder.row.setOnLongClickListener(new CardLongClickListener(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the card's child views once, so binding does no view lookups.
     */
    public class ObbViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        ImageView icon;
        CheckBox checkBox;
        EllipsizingTextView title, subtitle;
        RelativeLayout row;

        public ObbViewHolder(CardView card) {
            super(card);

            this.card = card;
            icon = card.findViewById(R.id.fl);
            title = card.findViewById(R.id.fn);
            subtitle = card.findViewById(R.id.fo);
            checkBox = card.findViewById(R.id.fm);
            row = card.findViewById(R.id.fk);
        }
    }

    // a click on the card opens its menu
    class CardClickListener implements View.OnClickListener {
        private final ObbData item;
        private final CardView card;

        CardClickListener(ObbData item, CardView card) {
            this.item = item;
            this.card = card;
        }

        @Override
        public void onClick(View v) {
            listener.onCardClicked(item, card);
        }
    }

    // a long click on the card opens it for editing
    class CardLongClickListener implements View.OnLongClickListener {
        private final ObbData item;

        CardLongClickListener(ObbData item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onObbOpened(item);
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
    }

    // the check box makes the OBB the active one, or clears it
    class CheckClickListener implements View.OnClickListener {
        private final ObbData item;

        CheckClickListener(ObbData item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            listener.onObbChecked(item);
        }
    }
}
