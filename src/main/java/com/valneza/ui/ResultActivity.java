package com.valneza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valneza.ui.main.chat.ChatActivity;

/**
 * Opens what a notification points at and closes itself: action "msg" with extra "c.id" (a chat
 * id) opens that chat. An intent with nothing to open just closes it.
 */
public class ResultActivity extends Activity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ResultActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && "msg".equals(intent.getAction())) {
            long chatId = intent.getLongExtra("c.id", -1);
            if (chatId > 0) {
                startActivity(ChatActivity.getChatIntent(this, chatId));
            }
        }
        finish();
    }
}
