/*
 * Looks up the three child views of a BlockedUserItemView by id, casts them and stores them in its
 * fields. unbind nulls the fields again and is allowed only once.
 */
package com.valneza.ui.main.more.blocked;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class BlockedUserItemView_ViewBinding implements Unbinder {
    private BlockedUserItemView target;

    public BlockedUserItemView_ViewBinding(BlockedUserItemView target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has a different type,
        // naming the field in the message.
        target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile, "field 'profileImage'", ImageView.class);
        target.displayNameText = Utils.findRequiredViewAsType(source, R.id.display_name, "field 'displayNameText'", TextView.class);
        target.unblockButton = Utils.findRequiredViewAsType(source, R.id.unblock, "field 'unblockButton'", Button.class);
    }

    @Override
    public void unbind() {
        BlockedUserItemView target = this.target;
        // A null target means bindings were already cleared, so a second unbind throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.profileImage = null;
        target.displayNameText = null;
        target.unblockButton = null;
    }
}
