/*
 * Shows a list of CallHistory rows in a RecyclerView, each drawn by a ChatItemView inflated from
 * chat_item_view, and forwards taps and context-menu choices to a ChatItemListener. setItems
 * replaces the whole list, either when called directly or through call when the adapter is
 * subscribed as an RxJava Action1, and each replacement redraws every row. View holders read the
 * adapter's current list by layout position, so clicks and menus act on whatever list is current
 * at that moment.
 */
package com.valneza.ui.main.chat;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valneza.R;
import com.valneza.data.model.realm.CallHistory;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;
import timber.log.Timber;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> implements Action1 {

    private final ChatItemListener listener;
    /**
     * Starts as an empty immutable list, so getItemCount returns 0 and nothing is bound before the
     * first setItems.
     */
    private List<CallHistory> items = Collections.emptyList();

    public ChatAdapter(ChatItemListener listener) {

        this.listener = listener;
        // Stable ids come from getItemId, so each CallHistory id must be unique within the list
        // for RecyclerView to match rows across refreshes.
        setHasStableIds(true);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    public ChatViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new ChatViewHolder((ChatItemView) layoutInflater.inflate(R.layout.chat_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {

        bindItem(holder, position);
    }

    public void bindItem(ChatViewHolder holder, int position) {

        // An exception while binding is logged and swallowed, so one bad row leaves that view
        // unbound instead of crashing the list.
        try {
            holder.bind(items.get(position));
        } catch (Exception e) {
            Timber.e(e, "Failed to bind a chat row");
        }
    }

    @Override
    public long getItemId(int position) {

        return items.get(position).getId();
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public void setItems(List<CallHistory> items) {
        // Stores the caller's list itself. notifyDataSetChanged then rebinds every row, since no
        // per-item difference is computed.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void call(Object items) {

        // The emitted value must be a List of CallHistory. A non-list throws ClassCastException
        // here, while wrong element types only fail when rows are read.
        setItems((List<CallHistory>) items);
    }

    public interface ChatItemListener {
        void onItemClick(CallHistory item, int position);
        void onStarToggled(CallHistory item);
        void onDeleteItem(CallHistory item);
    }

    public final class ChatViewHolder extends RecyclerView.ViewHolder
            implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {

        private final ChatItemView chatItemView;
        /** The row the context menu was opened on; its entries act on it even if the list changes. */
        private CallHistory menuTarget;

        public ChatViewHolder(ChatItemView chatItemView) {
            super(chatItemView);
            this.chatItemView = chatItemView;
            chatItemView.setOnClickListener(this::onItemClick);
            chatItemView.setOnCreateContextMenuListener(this);
        }

        private void onItemClick(View itemView) {

            try {
                // If the layout position is out of range or NO_POSITION, the lookup throws and the
                // click is dropped without notice.
                int index = getLayoutPosition();
                CallHistory item = items.get(index);
                listener.onItemClick(item, index);
            } catch (Exception e) {
                // Ignore
            }
        }

        public void bind(CallHistory item) {
            chatItemView.bind(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            CallHistory item = menuTarget = items.get(getLayoutPosition());
            menu.setHeaderTitle(item.getName());

            // The star entry's label follows the item's starred flag at the moment the menu opens,
            // so a starred row offers removal.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.star, Menu.NONE, item.isStarred()
                    ? R.string.remove_from_starred
                    : R.string.add_to_starred);
            menuItem.setOnMenuItemClickListener(this);

            menuItem = menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.menu_delete);
            menuItem.setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            CallHistory item = menuTarget;

            if (menuItem.getItemId() == R.id.star) {
                listener.onStarToggled(item);
            } else if (menuItem.getItemId() == R.id.delete) {
                listener.onDeleteItem(item);
            }

            // Returns true for every menu id, so the click counts as handled even when it matches
            // neither entry.
            return true;
        }
    }
}
