/*
 * Turns the cumulated socket bytes into PushMessage objects, one length-prefixed frame per
 * doDecode call. Each frame body is decrypted with PushConstants.trueKey, or with the fallback key
 * argument while no trueKey is set, and then parsed as protobuf. PushHandler stores that key after
 * a successful login, and PushServiceListener clears it when a session is destroyed.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;
import com.google.protobuf.InvalidProtocolBufferException;

public class PushDecoder extends CumulativeProtocolDecoder {

	private int prefixLength = 4;

	private final String TAG = "LanveriaAndroidPush" + PushDecoder.class.getSimpleName();

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws InvalidProtocolBufferException {

		boolean result = false;

		System.out.println("limit: " + in.limit());

		// getInt(position) reads the 4-byte header without moving the position, and the header
		// counts itself, so a header of 104 waits for 104 buffered bytes and yields a 100-byte
		// body. A header below 4 makes the body length negative and throws. Returning false lets
		// MINA keep the bytes and call again when more arrive.
		if (in.remaining() >= prefixLength && in.remaining() >= in.getInt(in.position())) {// 返回true 代表已经收到完整包

			int messageLength = in.getInt();// 得到包长度
			messageLength -= prefixLength;// 包长度减去frame长度获得body长度

			if (messageLength < 0) {
				throw new InvalidProtocolBufferException("Invalid message length: " + messageLength);
			}

			byte[] content = new byte[messageLength];

			in.get(content, 0, messageLength);

			System.out.println("messageLength: " + messageLength);

			byte[] decoded_bytes = null;

			if (PushConstants.contextRef != null) {

				if (TextUtils.isEmpty(PushConstants.trueKey)) {
					// 如果trueKey为空走此解码

					decoded_bytes = NetworkUtils.decrypt(content, "");

				} else if (!TextUtils.isEmpty(PushConstants.trueKey)) {
					// 如果trueKey存在,走此解码
					decoded_bytes = NetworkUtils.decrypt(content, PushConstants.trueKey);
				}
			}
			if (decoded_bytes != null) {
				System.out.println("decoded_bytes length: " + decoded_bytes.length);
			}

			out.write(PushMessage.parseFrom(decoded_bytes));

			result = true;

		}

		return result;

	}

}
