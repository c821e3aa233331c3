package com.valneza.ui.main.profile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valneza.R;
import com.valneza.proto.api.call.model.CallProto;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of call reviews for one user. Binding the last row asks the listener for the next page,
 * unless a page is already loading or the server has answered with an empty page.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

    public interface ReviewListener {
        void loadMore();

        void onReviewClicked(CallProto.Review review);
    }

    private final ReviewListener listener;
    private final List<CallProto.Review> reviews = new ArrayList<>();
    private int userId;
    private boolean loading;
    private boolean hasMore = true;

    public ReviewAdapter(ReviewListener listener) {
        this.listener = listener;
    }

    /**
     * Reviews of another user start over from an empty list.
     */
    public void setUserId(int userId) {
        if (this.userId != userId) {
            this.userId = userId;
            reviews.clear();
            hasMore = true;
            notifyDataSetChanged();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Appends one page and ends the loading state. An empty page marks the end of the list.
     */
    public void setItems(List<CallProto.Review> page) {
        loading = false;
        if (page == null || page.isEmpty()) {
            hasMore = false;
            return;
        }
        int start = reviews.size();
        reviews.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    /**
     * The paging cursor: createdAt of the last review held, 0 before the first page.
     */
    public long getLastCreated() {
        return reviews.isEmpty() ? 0L : reviews.get(reviews.size() - 1).createdAt;
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ReviewViewHolder((CallReviewItemView) inflater.inflate(R.layout.call_review_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        holder.bind(reviews.get(position));

        if (position == reviews.size() - 1 && hasMore && !loading) {
            loading = true;
            listener.loadMore();
        }
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    final class ReviewViewHolder extends RecyclerView.ViewHolder {
        private final CallReviewItemView reviewView;

        ReviewViewHolder(CallReviewItemView reviewView) {
            super(reviewView);
            this.reviewView = reviewView;
            reviewView.setOnClickListener(v -> onClick());
        }

        private void onClick() {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onReviewClicked(reviews.get(position));
            }
        }

        void bind(CallProto.Review review) {
            reviewView.bind(review);
        }
    }
}
