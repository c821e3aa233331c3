/*
 * A row view for a blocked user that shows a round avatar and the display name, and exposes an
 * unblock button. Its children are bound when inflation finishes, and bind fills them from a
 * BlockedUser. The adapter attaches the click listener to unblockButton.
 */
package com.valneza.ui.main.more.blocked;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;
import com.valneza.data.model.realm.BlockedUser;
import com.valneza.util.AvatarLoader;
import com.valneza.util.glide.CircleTransform;

public class BlockedUserItemView extends LinearLayout {
    private final CircleTransform imageLoader;

    @BindView(R.id.profile) ImageView profileImage;
    @BindView(R.id.display_name) TextView displayNameText;
    @BindView(R.id.unblock) Button unblockButton;

    public BlockedUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // One CircleTransform is created per row and reused across every bind call as the row is
        // recycled.
        imageLoader = new CircleTransform(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation finishes, so binding here rather than in the
        // constructor lets the lookups find them.
        ButterKnife.bind(this);
    }

    /**
     * The display name also goes to AvatarLoader, alongside the color and image URL it receives.
     */
    public void bind(BlockedUser user) {
        AvatarLoader.load(profileImage, user.getDisplayName(), user.getColor(), user.getProfileImageUrl(), imageLoader);
        displayNameText.setText(user.getDisplayName());
    }
}
