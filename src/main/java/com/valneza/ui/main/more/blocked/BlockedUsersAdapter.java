/*
 * Adapts a list of BlockedUser to rows of BlockedUserItemView, with each user's id as its stable
 * item id. Each view holder forwards a tap on its unblock button to the OnUnblockListener,
 * together with the user at that row's layout position. setUsers, or call as an Action1, swaps the
 * whole list and redraws every row.
 */
package com.valneza.ui.main.more.blocked;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valneza.R;
import com.valneza.data.model.realm.BlockedUser;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.BlockedUserViewHolder>
        implements Action1<List<BlockedUser>> {
    private final OnUnblockListener listener;
    /**
     * Starts as an empty list, so getItemCount returns 0 and no row is bound before the first
     * setUsers.
     */
    private List<BlockedUser> users = Collections.emptyList();

    public interface OnUnblockListener {
        void onUnblock(BlockedUser user, int position);
    }

    public BlockedUsersAdapter(OnUnblockListener listener) {
        this.listener = listener;
        // Stable ids come from getItemId, which returns each user's id, so the RecyclerView can
        // match rows to users across notifyDataSetChanged.
        setHasStableIds(true);
    }

    public final class BlockedUserViewHolder extends RecyclerView.ViewHolder {
        BlockedUserItemView userItemView;

        public BlockedUserViewHolder(BlockedUserItemView userItemView) {
            super(userItemView);

            this.userItemView = userItemView;
            this.userItemView.unblockButton.setOnClickListener(this::onUnblockClick);
        }

        private void onUnblockClick(View view) {
            // getLayoutPosition is the row's position in the current layout, and it indexes into
            // users to find the tapped user.
            int position = getLayoutPosition();

            listener.onUnblock(users.get(position), position);
        }

        public void bind(BlockedUser user) {
            userItemView.bind(user);
        }
    }

    @Override
    public BlockedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new BlockedUserViewHolder((BlockedUserItemView) inflater.inflate(R.layout.blocked_user_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(BlockedUserViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    @Override
    public long getItemId(int position) {
        return users.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * As an Action1, the adapter itself can be passed to subscribe; it just forwards to setUsers.
     */
    @Override
    public void call(List<BlockedUser> users) {
        setUsers(users);
    }

    public void setUsers(List<BlockedUser> users) {
        this.users = users;

        // The list is replaced whole rather than diffed, so every visible row is rebound.
        notifyDataSetChanged();
    }
}
