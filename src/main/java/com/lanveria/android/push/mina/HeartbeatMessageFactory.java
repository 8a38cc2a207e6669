/*
 * Builds and recognizes heartbeat messages for the keep-alive filter. Any PushMessage whose head
 * type is CMT_HEATBEAT counts as both a request and a response. Outgoing requests carry the client
 * id and the current time in seconds, and no reply is ever produced for a received heartbeat.
 * Every method that checks PushConstants.trueKey needs it to be non-empty; while it is empty, no
 * heartbeat is recognized or built.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.HeartbeatMsg;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;

/**
 * Keep alive message for heartbeat
 * 
 */
public class HeartbeatMessageFactory implements KeepAliveMessageFactory {
    private static final String TAG = "LanveriaAndroidPush"
            + HeartbeatMessageFactory.class.getSimpleName();

    @Override
    public boolean isRequest(IoSession session, Object message) {
        // Objects that are not a PushMessage fall straight through to false.
        if (message instanceof PushMessage) {
            String heartbeatKey = PushConstants.trueKey;
            // disconnect resets trueKey to empty, so after a disconnect incoming heartbeats stop
            // being matched here.
            if (!TextUtils.isEmpty(heartbeatKey)) {
                PushMessage m = (PushMessage) message;
                if (m.getMessageHead().getType() == ClientMsgType.CMT_HEATBEAT) {
                    Log.d(TAG, "client is request: " + true);
                    return true;
                }
            }
        }
        return false;

    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        if (message instanceof PushMessage) {
            String heartbeatKey = PushConstants.trueKey;
            if (!TextUtils.isEmpty(heartbeatKey)) {
                PushMessage m = (PushMessage) message;
                if (m.getMessageHead().getType() == ClientMsgType.CMT_HEATBEAT) {
                    Log.d(TAG, "client is isResponse: true");
                    return true;
                }
            }
        }
        return false;

    }

    private PushMessage buildHeartbeatMessage(ClientMsgType type) {
        ClientMsgHead head = ClientMsgHead.newBuilder()
                .setClientId(NetworkUtils.getClientId()).setType(type)
                .build();

        // Whole seconds since the epoch, truncated to int; for example, 5999 ms gives 5.
        int time = (int) (System.currentTimeMillis() / 1000);
        HeartbeatMsg heartBeat = HeartbeatMsg.newBuilder().setTime(time).build();

        // The heartbeat travels as serialized bytes in the message body, the same way
        // PushConnectionManager packs its acks and read reports.
        return PushMessage.newBuilder().setMessageHead(head)
                .setMessageBody(heartBeat.toByteString()).build();
    }

    @Override
    public Object getRequest(IoSession session) {
        PushMessage message = null;
        String key = PushConstants.trueKey;
        // Returns null in place of a heartbeat while trueKey is empty, so nothing is sent before
        // the key is set.
        if (TextUtils.isEmpty(key)) {
            Log.d(TAG, "getRequest, true key is null");
        } else {
            message = buildHeartbeatMessage(ClientMsgType.CMT_HEATBEAT);
            Log.d(TAG, "client getRequest");
        }
        return message;
    }

    @Override
    public Object getResponse(IoSession session, Object request) {
        return null;
    }

}
