package com.valneza.ui.main.profile;

import com.valneza.ui.main.profile.ProfileSingleLineItemView.SingleLineItemData;
import com.valneza.ui.main.profile.ProfileSwitchSingleLineItemView.SwitchItemData;

/**
 * Callbacks from ProfileAdapter rows to the screen that shows them (EditProfileActivity for the
 * signed-in user, ProfileFragment for another user).
 */
public interface ProfileContract {

    interface ProfileListener {
        /**
         * A row was tapped. For a switch row the switch has already been flipped.
         */
        void onRowClick(SingleLineItemData itemData, int position);

        /**
         * Called after each row is bound to its view.
         */
        default void onItemBound(ProfileSingleLineItemView view, int position) {
        }

        /**
         * The switch of a switch row was flipped by the user; itemData.checked holds the new state.
         */
        default void onSwitchToggled(SwitchItemData itemData, int position) {
        }

        /**
         * The location row was long-pressed.
         */
        default void onLocationRowClick(ProfileSingleLineItemView view, int position) {
        }

        /**
         * A switch row was tapped outside its switch; called before onRowClick.
         */
        default void onSwitchRowClick(SwitchItemData itemData, int position) {
        }
    }
}
