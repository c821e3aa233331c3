/*
 * Renders a system row in the chat: type 9 uses the chat-unlocked string filled with the content,
 * and other types show the content or, when it is empty, the creation date.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.data.model.realm.Message;

import java.text.DateFormat;

public class MessageSystemView extends FrameLayout {

    TextView systemText;

    /**
     * One long-style date formatter for the default locale, shared by all instances.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    public MessageSystemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up after inflation, so bindMessage must not run before then.
        systemText = (TextView) findViewById(R.id.message_text);
    }

    public void bindMessage(Message message) {
        if (message.getType() == 9) {
            systemText.setText(getContext().getString(R.string.message_chat_unlocked, message.getContent()));
        } else
        if (TextUtils.isEmpty(message.getContent())) {
            // Empty or null content falls back to the creation date.
            systemText.setText(dateFormat.format(message.getCreatedAt()));
        } else {
            systemText.setText(message.getContent());
        }
    }
}
