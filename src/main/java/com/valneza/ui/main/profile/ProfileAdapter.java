/*
 * Turns a User into a list of row data objects and binds them to three row view types: single
 * line, double line and switch. Rows exist only once both a context and a user are present, so
 * buildItems runs from onAttachedToRecyclerView and again from setUser, and whichever comes last
 * produces the list. Clicks, long presses and switch flips find their row by the holder's adapter
 * position and are forwarded to ProfileContract.ProfileListener, with the row data updated first.
 * The public position constants hold only while the order of adds in the two build methods stays
 * the same.
 */
package com.valneza.ui.main.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.User;
import com.valneza.ui.main.profile.ProfileDoubleLineItemView.DoubleLineItemData;
import com.valneza.ui.main.profile.ProfileSingleLineItemView.SingleLineItemData;
import com.valneza.ui.main.profile.ProfileSwitchSingleLineItemView.SwitchItemData;
import com.valneza.util.AgeCalculator;
import com.valneza.util.ColorUtils;
import com.valneza.util.RealmTransactions;
import com.valneza.util.TextFormatter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;

/**
 * Rows of a profile. Built with a user (EditProfileActivity) it lists the signed-in user's
 * editable fields at the positions DISPLAY_NAME..LOCATION; built without one (ProfileFragment) it
 * lists another user's details once setUser is called, at the positions ending with REVIEWS_ITEM
 * and SWITCH_ITEM. Rows are built when the adapter is attached to its list.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.RowViewHolder> {

    // Rows of the signed-in user's own profile.
    public static final int DISPLAY_NAME = 0;
    public static final int STATUS_MESSAGE = 1;
    public static final int RATE = 2;
    public static final int REVIEWS = 3;
    public static final int COLOR = 4;
    public static final int BIRTH_DATE = 5;
    /**
     * onRowLongClick compares against this index, so it must stay the position of the last row
     * added in buildOwnItems.
     */
    public static final int LOCATION = 6;

    // Rows of another user's profile, after its status message and rate.
    public static final int REVIEWS_ITEM = 2;
    /**
     * Other-user rows are status message 0, rate 1, reviews 2 and mute switch 3, matching the
     * order of adds in buildUserItems.
     */
    public static final int SWITCH_ITEM = 3;

    /**
     * Row view types, chosen in getItemViewType from each row's data class.
     */
    private static final int TYPE_SINGLE = 0;
    private static final int TYPE_DOUBLE = 1;
    private static final int TYPE_SWITCH = 2;

    private final ProfileContract.ProfileListener listener;
    /**
     * Fixed by which constructor was used; it selects the row set and enables the long press on
     * LOCATION.
     */
    private final boolean editable;
    /**
     * Row data shared with the holders: click handlers and setState change entries in place.
     */
    private final List<SingleLineItemData> items = new ArrayList<>();
    private User user;
    /**
     * Taken from the RecyclerView on attach; while it is null, buildItems does nothing.
     */
    private Context context;

    /**
     * Another user's profile: rows appear once setUser is called.
     */
    public ProfileAdapter(ProfileContract.ProfileListener listener) {
        this.listener = listener;
        this.editable = false;
    }

    /**
     * The signed-in user's profile, editable row by row.
     */
    public ProfileAdapter(ProfileContract.ProfileListener listener, User user) {
        this.listener = listener;
        this.editable = true;
        this.user = user;
    }

    public void setUser(User user) {
        this.user = user;
        // Before the adapter is attached this only stores the user, and the rows are built on
        // attach.
        buildItems();
    }

    public SingleLineItemData getItem(int position) {
        return items.get(position);
    }

    /**
     * Positions at or past the end are ignored, so position 7 on a 7-row list does nothing;
     * callers must pass a non-negative position.
     */
    public void setState(int position, SingleLineItemData.ItemState state) {
        if (position < items.size()) {
            items.get(position).state = state;
            notifyItemChanged(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
        // Building here gives the string and resource lookups a context.
        buildItems();
    }

    private void buildItems() {
        // Both are required, and setUser and attach may happen in either order.
        if (context == null || user == null) {
            return;
        }
        // Cleared first, so a second setUser replaces the rows instead of appending to them.
        items.clear();
        if (editable) {
            buildOwnItems();
        } else {
            buildUserItems();
        }
        notifyDataSetChanged();
    }

    private void buildOwnItems() {
        items.add(new DoubleLineItemData(R.drawable.ic_person_white_36dp,
                user.getName(), context.getString(R.string.profile_display_name)));
        items.add(new DoubleLineItemData(R.drawable.ic_comment_processing_white_36dp,
                TextFormatter.format(context, user.getStatusMessage()),
                context.getString(R.string.profile_status_message)));
        items.add(new DoubleLineItemData(R.drawable.ic_heart_box_white_36dp,
                context.getString(R.string.rate_format, user.getCallRate()),
                context.getString(R.string.profile_rate)));
        items.add(new SingleLineItemData(R.drawable.ic_star_white_36dp,
                context.getString(R.string.reviews)));
        // Keeps the low 24 bits and drops alpha; for example 0xFF3366CC gives "#3366CC", and 0xFF
        // gives "#0000FF".
        String color = String.format("#%06X", (0xFFFFFF & user.getColor()));
        items.add(new DoubleLineItemData(R.drawable.ic_palette_white_36dp,
                ColorUtils.formatColor(color, color), context.getString(R.string.profile_color), true));
        items.add(new DoubleLineItemData(R.drawable.ic_cake_white_36dp,
                formatBirthDate(user.getBirthDate()), context.getString(R.string.profile_birth_date)));

        SessionManager session = App.get(context).repository;
        DoubleLineItemData location = new DoubleLineItemData(R.drawable.ic_location_on_white_36dp,
                null, context.getString(R.string.profile_update_location));
        String address = !TextUtils.isEmpty(session.getAddress()) ? session.getAddress() : user.getAddress();
        // Located means the session holds a location, or the user has both coordinates and neither
        // is exactly 0.0; && binds tighter than ||, so the coordinate checks form one group.
        // Example: no session location with lat 0.0 and lng 12.5 counts as not located.
        boolean located = session.getLocation() != null
                || user.getLatitude() != null && user.getLongitude() != null
                && user.getLatitude().doubleValue() != 0.0 && user.getLongitude().doubleValue() != 0.0;
        // Unless there is both a location and a non-empty address, the row shows the GPS-off text,
        // even when an address is stored.
        if (located && !TextUtils.isEmpty(address)) {
            location.text = address;
        } else {
            location.text = context.getString(R.string.profile_gps_off);
        }
        items.add(location);
    }

    private void buildUserItems() {
        items.add(new SingleLineItemData(R.drawable.ic_comment_processing_white_36dp,
                TextFormatter.format(context, user.getStatusMessage()),
                context.getString(R.string.profile_status_message)));
        items.add(new SingleLineItemData(R.drawable.ic_heart_box_white_36dp,
                context.getString(R.string.rate_format, user.getCallRate()),
                context.getString(R.string.profile_rate)));
        items.add(new SingleLineItemData(R.drawable.ic_star_white_36dp,
                context.getString(R.string.reviews)));

        boolean muted;
        // A separate Realm is opened just for the mute lookup and closed in finally, including
        // when isMuted throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            muted = RealmTransactions.isMuted(realm, user.getId());
        } finally {
            realm.close();
        }
        items.add(new SwitchItemData(R.drawable.ic_notifications_off_white_36dp,
                context.getString(R.string.profile_mute_messages), muted));
    }

    /**
     * "<long date> (<age>)", or an empty text when no valid date is stored.
     */
    private static String formatBirthDate(String birthDate) {
        // Null or empty gives an empty detail text.
        if (TextUtils.isEmpty(birthDate)) {
            return "";
        }
        try {
            // LocalDate.parse accepts ISO yyyy-MM-dd text; anything else throws a
            // DateTimeParseException, which is a RuntimeException and is caught below.
            LocalDate date = LocalDate.parse(birthDate);
            return String.format("%s (%d)", AgeCalculator.format(date), AgeCalculator.calculateAge(date));
        } catch (RuntimeException e) {
            // Text that cannot be parsed is shown as stored rather than dropped.
            return birthDate;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The switch check runs first, and any row that is neither switch nor double-line falls
        // back to the single type.
        SingleLineItemData item = items.get(position);
        if (item instanceof SwitchItemData) {
            return TYPE_SWITCH;
        }
        return item instanceof DoubleLineItemData ? TYPE_DOUBLE : TYPE_SINGLE;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout;
        switch (viewType) {
            case TYPE_SWITCH:
                layout = R.layout.profile_switch_single_line_item_view;
                break;
            case TYPE_DOUBLE:
                layout = R.layout.profile_double_line_item_view;
                break;
            default:
                layout = R.layout.profile_single_line_item_view;
                break;
        }
        // Each of the three layouts must have a ProfileSingleLineItemView, or a subclass, as its
        // root, or this cast fails.
        return new RowViewHolder((ProfileSingleLineItemView) inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        SingleLineItemData item = items.get(position);
        ProfileSingleLineItemView view = holder.rowView;
        // These casts rely on the view type for this position, which getItemViewType derives from
        // the same data class.
        if (item instanceof SwitchItemData) {
            ((ProfileSwitchSingleLineItemView) view).bind((SwitchItemData) item);
        } else if (item instanceof DoubleLineItemData) {
            ((ProfileDoubleLineItemView) view).bind((DoubleLineItemData) item);
        } else {
            view.bind(item);
        }
        // Called after every bind, including the rebind of a recycled view.
        listener.onItemBound(view, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class RowViewHolder extends RecyclerView.ViewHolder {
        final ProfileSingleLineItemView rowView;

        RowViewHolder(ProfileSingleLineItemView rowView) {
            super(rowView);
            this.rowView = rowView;
            // Listeners are attached once per holder rather than per bind; each one looks up its
            // current row by adapter position.
            rowView.setOnClickListener(v -> onRowClick());
            rowView.setOnLongClickListener(v -> onRowLongClick());
            if (rowView instanceof ProfileSwitchSingleLineItemView) {
                ((ProfileSwitchSingleLineItemView) rowView).setOnCheckedChangeListener(
                        (button, checked) -> onSwitchFlipped(checked));
            }
        }

        private void onRowClick() {
            // NO_POSITION means the row is being removed or the data changed since layout, so the
            // tap is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            SingleLineItemData item = items.get(position);
            if (item instanceof SwitchItemData) {
                SwitchItemData switchItem = (SwitchItemData) item;
                // A tap anywhere on a switch row flips the stored value and rebinds the view; bind
                // sets the switch with its listener detached, so onSwitchFlipped does not fire as
                // well.
                switchItem.checked = !switchItem.checked;
                ((ProfileSwitchSingleLineItemView) rowView).bind(switchItem);
                listener.onSwitchRowClick(switchItem, position);
            }
            // Every row, switch or not, ends in onRowClick.
            listener.onRowClick(item, position);
        }

        /**
         * Only the own location row answers a long press.
         */
        private boolean onRowLongClick() {
            int position = getAdapterPosition();
            // NO_POSITION is -1 and never equals LOCATION, so it needs no separate check here.
            if (editable && position == LOCATION) {
                listener.onLocationRowClick(rowView, position);
                return true;
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }

        private void onSwitchFlipped(boolean checked) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The cast assumes the row at this position is still a SwitchItemData, as it was when
            // this holder was created.
            SwitchItemData item = (SwitchItemData) items.get(position);
            // Storing the new state in the row data lets a later rebind after recycling show the
            // user's choice.
            item.checked = checked;
            listener.onSwitchToggled(item, position);
        }
    }
}
