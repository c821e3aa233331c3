/*
 * Holds one Realm for the fragment's whole life, from onCreate to onDestroy. The list subscription
 * lives only from onViewCreated to onDestroyView. Chats with status 1, newest updated first, flow
 * through showChats into the adapter, and the empty title is shown when there are none. Starring
 * and deleting write to the Realm by chat id inside a transaction. The live query then redraws the
 * list, so neither write touches the adapter directly.
 */
package com.valneza.ui.main.chat;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.service.message.ChatCleaner;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.widget.decoration.ListDividerDecoration;
import com.valneza.util.DimensionUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

import rx.Subscription;

/**
 * The chats tab: every active chat, newest first. A row opens the chat; its context menu stars or
 * unstars it, or deletes it (the chat is marked for cleanup and ChatCleaner removes its messages
 * here and on the server).
 */
public class ChatsFragment extends BaseFragment implements ChatAdapter.ChatItemListener {

    private Realm realm;
    private ChatAdapter adapter;
    private Subscription subscription;
    private TextView emptyText;

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(getContext()).getComponent().inject(this);
        // Every default instance obtained here must be matched by the close in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chats_fragment, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        emptyText = (TextView) view.findViewById(R.id.empty_title);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayoutManager.VERTICAL,
                DimensionUtils.dpToPx(80F), false));
        // The fragment is its own ChatItemListener, so row taps and menu actions come back to the
        // on* methods below.
        adapter = new ChatAdapter(this);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Re-queried on every change, so new messages, stars and deletions show at once.
        subscription = realm.where(CallHistory.class)
                .equalTo("status", 1)
                .findAllSorted("updated", Sort.DESCENDING)
                .asObservable()
                .filter(RealmResults::isLoaded)
                .subscribe(this::showChats);
    }

    private void showChats(List<CallHistory> chats) {
        adapter.setItems(chats);
        // The emptyText field is nulled in onDestroyView, and the null check keeps this method
        // from touching a view that is gone.
        if (emptyText != null) {
            emptyText.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing stops change callbacks from reaching the adapter of a destroyed view. A
        // recreated view subscribes afresh in onViewCreated.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        emptyText = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // realm is set to null here, which makes deleteChat return early if a dialog is confirmed
        // after this point.
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    @Override
    public void onItemClick(CallHistory item, int position) {
        ChatActivity.start(getContext(), item.getId());
    }

    @Override
    public void onStarToggled(CallHistory item) {
        // Only the id goes into the transaction, and the chat is found again there with the
        // transaction's own Realm.
        final long chatId = item.getId();
        realm.executeTransaction(r -> toggleStar(chatId, r));
    }

    /**
     * Flips the flag each time: an unstarred chat becomes starred, and a second call unstars it.
     * An id that no longer matches a chat is skipped.
     */
    private static void toggleStar(long chatId, Realm realm) {
        CallHistory chat = realm.where(CallHistory.class).equalTo("id", chatId).findFirst();
        if (chat != null) {
            chat.setStarred(!chat.isStarred());
        }
    }

    @Override
    public void onDeleteItem(CallHistory item) {
        // The dialog answers later, so only the id is carried into its callback and the chat is
        // looked up again when the user confirms.
        final long chatId = item.getId();
        new AlertDialog.Builder(getContext())
                .setTitle(item.getName())
                .setMessage(R.string.delete_chat_confirm)
                .setPositiveButton(R.string.menu_delete, (dialog, which) -> deleteChat(chatId))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Status -1 takes the chat off the list at once; ChatCleaner then deletes its messages and
     * file, asks the server to delete it, and moves it on to -2.
     */
    private void deleteChat(long chatId) {
        if (realm == null) {
            return;
        }
        // The synchronous transaction commits status -1 before cleanup starts, so the cleaner sees
        // the chat already marked.
        realm.executeTransaction(r -> markForCleanup(chatId, r));
        ChatCleaner.startCleanupForChat(getContext(), chatId);
    }

    private static void markForCleanup(long chatId, Realm realm) {
        CallHistory chat = realm.where(CallHistory.class).equalTo("id", chatId).findFirst();
        if (chat != null) {
            // Any status other than 1 fails the list query's filter, so this write alone removes
            // the row.
            chat.setStatus(-1);
        }
    }
}
