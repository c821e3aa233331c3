/*
 * Turns the string data map of a Firebase push message into one of three proto objects: a chat
 * message, a notification or a call event. Each parser fills a fresh object from fixed short keys
 * and wraps the whole job in one catch. Any missing or malformed required field therefore makes it
 * return null instead of a partly filled object, so callers must check for null before use.
 */
package com.valneza.data;

import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.api.grpc.message.proto.MessageProto.IncomingMessage;
import com.valneza.api.rpc.registration.nano.RegistrationProto.NotificationMessage;
import com.valneza.remote.api.rtc.model.RtcProto.IceServer;
import com.valneza.remote.api.rtc.model.RtcProto.SdpDescription;

import java.util.Map;

public class RemoteMessageParser {

    public static IncomingMessage parseChatMessage(RemoteMessage remoteMessage) {
        IncomingMessage msg = new IncomingMessage();

        try {
            Map<String, String> data = remoteMessage.getData();

            // Integer.parseInt and Long.parseLong throw NumberFormatException on null, so a
            // missing m_type, created, m_id or u_id makes the method return null.
            msg.type = Integer.parseInt(data.get("m_type"));
            msg.created = Long.parseLong(data.get("created"));
            // Plain string fields are copied as they are and may be null.
            msg.uid = data.get("uid");
            msg.messageId = Long.parseLong(data.get("m_id"));
            msg.senderId = Long.parseLong(data.get("u_id"));
            // The chat id, under the same key as in call pushes; also required.
            msg.chatId = Long.parseLong(data.get("c_id"));
            msg.content = data.get("cntnt");

            String meta = data.get("meta");
            if (meta != null) {
                // Invalid Base64 throws IllegalArgumentException, which the catch also turns into
                // a null result.
                msg.extra = Base64.decode(meta, Base64.DEFAULT);
            }
        } catch (Exception e) {
            return null;
        }

        return msg;
    }


    public static NotificationMessage parseNotificationMessage(RemoteMessage remoteMessage) {

        NotificationMessage message = new NotificationMessage();

        try {
            Map<String, String> data = remoteMessage.getData();
            message.notificationId = data.get("n_id");
            // created, u_id, color, n_type and ttl must be decimal numbers; the other fields may
            // be missing and then stay null.
            message.created = Long.parseLong(data.get("created"));
            message.userId = Long.parseLong(data.get("u_id"));
            message.displayName = data.get("d_name");
            message.color = Integer.parseInt(data.get("color"));
            message.iconUrl = data.get("i_url");
            message.notificationType = Integer.parseInt(data.get("n_type"));
            message.ttl = Integer.parseInt(data.get("ttl"));
            message.content = data.get("cntnt");

            String meta = data.get("meta");
            if (meta != null) {
                message.meta = Base64.decode(meta, Base64.DEFAULT);
            }
        } catch (Exception e) {
            return null;
        }

        return message;
    }


    public static CallProto.CallCallbacks parseCallMessage(RemoteMessage remoteMessage) {

        CallProto.CallCallbacks message = new CallProto.CallCallbacks();

        try {

            Map<String, String> data = remoteMessage.getData();
            // created, c_id and u_id are required here; id may be absent.
            message.timestamp = Long.parseLong(data.get("created"));
            message.id = data.get("id");
            message.chatId = Long.parseLong(data.get("c_id"));
            message.userId = Long.parseLong(data.get("u_id"));

            // rate is optional; when it is absent, statusUpdate keeps its default.
            if (data.containsKey("rate")) {
                message.statusUpdate = Integer.parseInt(data.get("rate"));
            }

            String sdp = data.get("sdp");


            // callInfo stays null when there is no sdp, and iceServers stays unset when
            // there is no url.
            CallProto.RoomParameters params = null;

            if (sdp != null) {
                params = new CallProto.RoomParameters();

                params.sdpDescription = new SdpDescription();
                params.sdpDescription.type = 0;
                // the SDP arrives with tabs in place of line breaks
                params.sdpDescription.sdp = sdp.replaceAll("\t", "\r\n");

                String url = data.get("url");

                if (url != null) {
                    IceServer iceServer = new IceServer();
                    // Several ICE urls arrive as one comma-separated value, so "a,b" gives two
                    // entries; spaces are not trimmed.
                    iceServer.urls = url.split(",");
                    // un and pw may be absent and then stay null.
                    iceServer.username = data.get("un");
                    iceServer.password = data.get("pw");

                    // All urls share this single IceServer, so they share one username and
                    // password.
                    params.iceServers = new IceServer[]{iceServer};
                }
            }

            message.callInfo = params;

        } catch (Exception e) {
            return null;
        }

        return message;
    }
}
