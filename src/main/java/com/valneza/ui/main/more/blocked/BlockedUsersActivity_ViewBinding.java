package com.valneza.ui.main.more.blocked;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

/**
 * Binds the toolbar, list, progress and empty label by id. All are required, and a layout missing
 * any of them fails with its description.
 */
public class BlockedUsersActivity_ViewBinding implements Unbinder {
    private BlockedUsersActivity target;

    public BlockedUsersActivity_ViewBinding(BlockedUsersActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
        target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyText'", TextView.class);
    }

    /**
     * Single use: a second call throws. showUsers checks these fields for null because they are
     * cleared here.
     */
    @Override
    public void unbind() {
        BlockedUsersActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.list = null;
        target.progress = null;
        target.emptyText = null;
    }
}
