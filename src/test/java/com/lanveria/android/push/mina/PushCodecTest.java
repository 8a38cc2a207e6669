/*
 * Round-trips PushMessage values through PushEncoder and PushDecoder on an in-memory MINA
 * ProtocolCodecSession, whose encoder and decoder output queues collect what each side writes. The
 * first test checks the frame layout, and checks that a frame split across two reads yields one
 * message only after its last byte arrives. The second test sends a heartbeat built by PushHandler
 * without setting any key. Both tests put the application context into PushConstants. tearDown
 * resets the static key and context so no test sees another's values.
 */
package com.lanveria.android.push.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.utils.PushConstants;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushCodecTest {

    @After
    public void tearDown() {
        PushConstants.contextRef = null;
        PushConstants.trueKey = "";
    }

    @Test
    public void frameIsDecodedOnceCompleteAndNotBefore() throws Exception {
        PushConstants.contextRef = new WeakReference<Context>(RuntimeEnvironment.getApplication());
        PushConstants.trueKey = "ABCDEFGHIJKLMNOP";
        PushMessage message = PushMessage.newBuilder()
                .setMessageHead(ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_HEATBEAT).setClientId("c1"))
                .build();
        ProtocolCodecSession session = new ProtocolCodecSession();

        new PushEncoder().encode(session, message, session.getEncoderOutput());
        // The encoder writes one IoBuffer per message to the queue, and poll takes it. The bytes
        // are copied out so they can be wrapped again and split.
        IoBuffer frame = (IoBuffer) session.getEncoderOutputQueue().poll();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        // The leading 4-byte int counts the whole frame, header included, so a 20-byte body would
        // give 24.
        assertEquals(bytes.length, IoBuffer.wrap(bytes).getInt());

        PushDecoder decoder = new PushDecoder();
        decoder.setTransportMetadataFragmentation(false); // keep partial frames, as on a socket
        // This passes all but the last byte, so the decoder must hold them and emit nothing yet.
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOf(bytes, bytes.length - 1)), session.getDecoderOutput());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        // This passes only the final byte, at offset length-1. Joined with the held bytes it
        // completes the frame, and the original message comes out.
        decoder.decode(session, IoBuffer.wrap(bytes, bytes.length - 1, 1), session.getDecoderOutput());
        assertEquals(message, session.getDecoderOutputQueue().poll());
    }

    @Test
    public void heartbeatBeforeLoginIsEncodedWithTheEmptyKey() throws Exception {
        PushConstants.contextRef = new WeakReference<Context>(RuntimeEnvironment.getApplication());
        PushMessage message = PushHandler.buildMessage(ClientMsgType.CMT_HEATBEAT, 0L);
        ProtocolCodecSession session = new ProtocolCodecSession();

        new PushEncoder().encode(session, message, session.getEncoderOutput());
        new PushDecoder().decode(session, (IoBuffer) session.getEncoderOutputQueue().poll(), session.getDecoderOutput());
        assertEquals(message, session.getDecoderOutputQueue().poll());
    }
}
