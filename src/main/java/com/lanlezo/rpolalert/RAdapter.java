/*
 * Feeds a RecyclerView with the feed entries that are not hidden, in their natural sort order, and
 * records which entry a row click or context-menu opening was on. updateList rebuilds the backing
 * list and refreshes every row, and onCreateViewHolder and onBindViewHolder fill each game_row
 * from that list. Each row passes its click and context-menu events to the listeners given to the
 * constructor after storing the entry in mSelected, so those listeners can read it through
 * getSelected.
 */
package com.lanlezo.rpolalert;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RAdapter extends RecyclerView.Adapter<RAdapter.ViewHolder> {

    /**
     * Inner rather than static so it can read mEntries and set mSelected of the enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        Context context;
        TextView nameView;
        TextView dateView;
        TextView statusView;
        ImageView muteView;

        ViewHolder(View view) {
            super(view);
            context = view.getContext();
            nameView = view.findViewById(R.id.txt_name);
            dateView = view.findViewById(R.id.txt_time);
            statusView = view.findViewById(R.id.txt_status);
            muteView = view.findViewById(R.id.img_mute);

            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is -1 when the row is not bound to an adapter position; the range check
            // then leaves mSelected at its earlier entry, and the listener still runs.
            int position = getBindingAdapterPosition();
            if (position >= 0 && position < mEntries.size()) {
                mSelected = mEntries.get(position);
            }
            mOnClickListener.onClick(view);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The entry is stored before the delegate runs, so the delegate can read it through
            // getSelected while building the menu.
            int position = getBindingAdapterPosition();
            if (position >= 0 && position < mEntries.size()) {
                mSelected = mEntries.get(position);
            }
            mOnCreateContextMenuListener.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    private final List<FeedEntry> mEntries = new ArrayList<>();
    private FeedEntry mSelected = null;
    private final View.OnClickListener mOnClickListener;
    private final View.OnCreateContextMenuListener mOnCreateContextMenuListener;

    RAdapter(View.OnClickListener onClickListener, View.OnCreateContextMenuListener onCreateContextMenuListener) {
        mOnClickListener = onClickListener;
        mOnCreateContextMenuListener = onCreateContextMenuListener;
    }

    /**
     * Replaces the whole list, and a null feedEntryList leaves it empty. Hidden entries are
     * dropped before sorting, which uses FeedEntry's own ordering.
     */
    void updateList(Context context, FeedEntryList feedEntryList) {
        mEntries.clear();
        if (feedEntryList != null) {
            for (FeedEntry entry : feedEntryList) {
                if (!SyncInfo.getHidden(context, entry)) {
                    mEntries.add(entry);
                }
            }
            Collections.sort(mEntries);
        }
        // The list was changed in place, so this call makes the RecyclerView redraw every row from
        // it.
        notifyDataSetChanged();
    }

    FeedEntry getSelected() {
        return mSelected;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FeedEntry entry = mEntries.get(position);

        // Update view
        holder.nameView.setText(entry.name);
        holder.dateView.setText(entry.getDateText(holder.context));
        holder.statusView.setText(entry.notificationText());

        // Update notification color
        TypedValue typedValue = new TypedValue();
        // Passing true follows theme references, so typedValue.data holds the final colour that
        // the entry's attribute points to.
        holder.context.getTheme().resolveAttribute(entry.notificationColorAttr(), typedValue, true);
        holder.nameView.setTextColor(typedValue.data);

        // Show mute icon
        boolean active = SyncInfo.getActive(holder.context, entry);
        // The mute icon shows only for entries that SyncInfo does not report as active.
        holder.muteView.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_row, parent, false);
        return new ViewHolder(view);
    }
}
