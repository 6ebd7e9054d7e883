/*
 * Feeds a RecyclerView with server rows. onCreateViewHolder inflates the row layout,
 * ServerViewHolder looks up its child views once, and onBindViewHolder copies a ServerItem's
 * title, subtitle and icon into them. A tap on a row goes to the OnServerSelectListener with the
 * item and its current position. The adapter keeps the list it is given rather than copying it, so
 * the caller's list and the row count are backed by the same object.
 */
package com.pelrovik.boltnetvpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {

    public final List<ServerItem> items;
    public final OnServerSelectListener listener;

    public interface OnServerSelectListener {
        void onServerSelected(ServerItem item, int position);
    }

    public ServerListAdapter(List<ServerItem> items, OnServerSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.serverItem, parent, false);
        return new ServerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerViewHolder holder, int position) {
        holder.title.setText(items.get(position).title);
        holder.subtitle.setText(items.get(position).subtitle);
        holder.icon.setImageResource(items.get(position).iconRes);
        // The check mark is hidden on every bind, so a recycled row never keeps one shown for an
        // earlier item.
        holder.check.setVisibility(View.INVISIBLE);

        // Visibility is reset to VISIBLE before the last-row test because a recycled holder may
        // arrive with GONE still set; only the final row, such as position 4 of 5 items, hides its
        // divider.
        holder.divider.setVisibility(View.VISIBLE);
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        }

        holder.rowView.setOnClickListener(v -> handleRowClick(holder, v));
    }

    public final void handleRowClick(ServerViewHolder holder, View row) {
        // The position is read at click time rather than captured at bind time, so a row shifted
        // by later inserts or removals reports where it is now.
        int pos = holder.getAdapterPosition();
        listener.onServerSelected(items.get(pos), pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its position, so ids follow positions rather than items.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public ImageView check;
        public View rowView;
        public View divider;



        public ServerViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(ViewIds.iconView);
            title = itemView.findViewById(ViewIds.titleView);
            subtitle = itemView.findViewById(ViewIds.subtitleView);
            check = itemView.findViewById(ViewIds.checkView);
            rowView = itemView.findViewById(ViewIds.rowView);
            divider = itemView.findViewById(ViewIds.dividerView);
        }
    }

    public static class ServerItem {
        public String title = "";
        public String subtitle = "";
        public int iconRes = MiscIds.defaultIcon;
        public JSONObject config = new JSONObject();
    }
}
