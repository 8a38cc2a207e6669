/*
 * Encrypts each outgoing PushMessage and frames it with a 4-byte length that counts the header
 * itself, which is the layout PushDecoder reads. Objects of any other type produce no output.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;

public class PushEncoder extends ProtocolEncoderAdapter {
	
	
	//前缀的长度
	private int prefixLength = 4;
	//默认最大长度
	private int maxLength = 1024;
	
	private final String TAG = PushEncoder.class.getSimpleName();

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) {

		Logger.TaggedLogger.debug(TAG);


		if (message instanceof PushMessage) {

			// 判断登陆消息
			ClientMsgType type = ((PushMessage) message).getMessageHead().getType();
			

			// 获取message的字节码
			byte[] message_bytes = ((PushMessage) message).toByteArray();
			
			// 被加密的message的字节码
			byte[] encoded_bytes = null;

			// Login request and response always use the same key argument PushDecoder falls back
			// to, because trueKey is only set by a successful login response. Other types use
			// trueKey once it is non-empty.
			if (type == ClientMsgType.CMT_LOGIN_REQ || type == ClientMsgType.CMT_LOGIN_RESP) {
				encoded_bytes = NetworkUtils.encrypt(message_bytes, "");
			} else if (!TextUtils.isEmpty(PushConstants.trueKey)) {// truekey 不为空
				encoded_bytes = NetworkUtils.encrypt(message_bytes, PushConstants.trueKey);
			} else {// truekey 为空时同PushDecoder用空key
				encoded_bytes = NetworkUtils.encrypt(message_bytes, "");
			}
			if (encoded_bytes != null) {
				System.out.println("encoded_bytes length: " + encoded_bytes.length);
			}

			// 序列化之后的数据长度
			int position;

			int dataLength;
			
			IoBuffer buffer = IoBuffer.allocate(encoded_bytes.length + prefixLength, true);

			buffer.position(prefixLength);

			buffer.put(encoded_bytes);

			position = buffer.position();
			dataLength = position - prefixLength;

			// The check runs after the bytes are written: with the default maxLength of 1024, up
			// to 1024 encrypted bytes (1028 with header) pass, and 1025 throws.
			if (buffer.position() > maxLength + prefixLength) {
				throw new IllegalArgumentException("Data length: "+ buffer.position());
			}

			// Example: 100 encrypted bytes leave the position at 104, so the header written here
			// is 104. Restoring the position before flip makes the limit 104, so bytes 0 to 103
			// are sent.
			buffer.position(0);
			buffer.putInt(dataLength + prefixLength);

			buffer.position(position);
			buffer.flip();
			out.write(buffer);

		}

	}
	
	
}
