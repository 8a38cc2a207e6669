/*
 * Reacts to MINA session events for the push connection, forwards them to an optional
 * PushCallback, and builds outgoing login, ack and heartbeat messages. A successful login response
 * carries a cipher that is decrypted with the response's own key field. The resulting
 * CipherContent supplies the trueKey, written to PushConstants for PushEncoder and PushDecoder,
 * and a client ID reconciled between PushDao and PushPreferences. Client ID and IMSI lookups go
 * through PushConstants.contextRef and fall back to empty strings while it is null.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushProto.CipherContent;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientPushAck;
import com.lanveria.android.push.bean.LanveriaPushProto.HeartbeatMsg;
import com.lanveria.android.push.bean.LanveriaPushProto.LoginRequest;
import com.lanveria.android.push.bean.LanveriaPushProto.LoginResponse;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.bean.LanveriaPushProto.SvrPushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;
import com.lanveria.android.push.dao.PushDao;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;
import com.lanveria.android.push.utils.PushPreferences;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public class PushHandler extends IoHandlerAdapter {
	
	private static String TAG = PushHandler.class.getSimpleName();
	
	private PushCallback listener;
	
	/**
	 * 消息返回时,返回失败的回复
	 */
	private static ResultCode failResult = ResultCode.RESULT_FAIL;
	
	
	
	/**
	 * 构造消息BEAN
	 * @param ctype
	 * @param messageId
	 * @return PushMessage
	 */
	public static PushMessage buildMessage(ClientMsgType ctype,long messageId){
		// Only CMT_LOGIN_REQ, CMT_PUSH_ACK and CMT_HEATBEAT are built; any other type falls
		// through and returns null. messageId is used only by the ack.
		PushMessage pushMessage = null;
		//客户端ID
		String clientId = getClientId();
		
		switch(ctype){
		
		case CMT_LOGIN_REQ:{
			ClientMsgHead clientMsgHead = ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_LOGIN_REQ).setClientId(clientId).build();
			String imsi = getImsi();
			// Time is epoch seconds truncated to int.
			LoginRequest loginRequest = LoginRequest.newBuilder()
					.setImsi(imsi)
					.setTime((int) (System.currentTimeMillis() / 1000))
					.build();
			pushMessage = PushMessage.newBuilder().setMessageHead(clientMsgHead).setMessageBody(loginRequest.toByteString()).build();
		}
			break;
		case CMT_PUSH_ACK:{
			ClientMsgHead clientMsgHead = ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_PUSH_ACK).setClientId(clientId).build();
			
			// The ack reports getFailResult(), which is RESULT_FAIL, together with the given
			// messageId.
			ClientPushAck clientPushAck = ClientPushAck.newBuilder().setResult(getFailResult()).setMsgid(messageId).build();
			 
			pushMessage = PushMessage.newBuilder().setMessageHead(clientMsgHead).setMessageBody(clientPushAck.toByteString()).build();
			
		}
			break;
		case CMT_HEATBEAT:{
			// Unlike the other two branches, the heartbeat head takes its client ID from
			// NetworkUtils.getClientId instead of PushDao.
			ClientMsgHead clientMsgHead = ClientMsgHead.newBuilder().setClientId(NetworkUtils.getClientId()).setType(ctype).build();
			int time = (int) (System.currentTimeMillis() / 1000);
			
			HeartbeatMsg hbm = HeartbeatMsg.newBuilder()
				.setTime(time)
				.build();
			
			
			pushMessage = PushMessage.newBuilder().setMessageHead(clientMsgHead).setMessageBody(hbm.toByteString()).build();
		}
			break;
	}		
		return pushMessage;
	}
	
	/**
	 * 返回失败的枚举
	 * @return ResultCode
	 */
	public static ResultCode getFailResult(){
		return PushHandler.failResult;
	}
	
	/**
	 *  解密登录回复
	 * @param loginResponse
	 * @throws InvalidProtocolBufferException 
	 */
	private void decryptLoginResponse(LoginResponse loginResponse) throws InvalidProtocolBufferException{
		
		// The decrypted bytes must be a serialized CipherContent. A null result is only logged,
		// and trueKey stays unchanged.
		String key = loginResponse.getKey();
		ByteString cipher = loginResponse.getCipher();
		
		Logger.TaggedLogger.debug(TAG);
		
		//解密,获得trueKey
		byte[] trueKeyBytes = NetworkUtils.decrypt(cipher.toByteArray(), key);
		if(trueKeyBytes != null){
			handleCipherContent(trueKeyBytes);
		}else
		{
			Log.e(TAG, "解密true key失败! , trueKeyBytes为null" );
		}
		
	}
	
	private void handlePushMessage(IoSession session,ByteString messageBody) throws InvalidProtocolBufferException{
		SvrPushMessage svrPushMessage = SvrPushMessage.parseFrom(messageBody);
		
		
	}
	/**
	 * 处理登录回复的内容
	 * @param messageBody
	 * @throws InvalidProtocolBufferException 
	 */
	private void handleLoginResponse(ByteString messageBody) throws InvalidProtocolBufferException{
		LoginResponse loginResponse = LoginResponse.parseFrom(messageBody);
		ResultCode result = loginResponse.getResult();
		
		
		// Only RESULT_SUCCESS goes on to decrypt. FAIL and FORBIDDEN are logged, any other code is
		// ignored, and in each of these cases trueKey stays as it was.
		if(result == ResultCode.RESULT_SUCCESS){
			//解密content中的cipher
			decryptLoginResponse(loginResponse);
			
		}else if(result == ResultCode.RESULT_FAIL || result== ResultCode.RESULT_FORBIDDEN){
			Logger.TaggedLogger.debug(TAG);
		}
	}
	
	
	/**
	 * 处理解密信息中的内容
	 * 获取keyclient和ClientId
	 * @throws InvalidProtocolBufferException 
	 */
	private void handleCipherContent(byte[] cipherContent) throws InvalidProtocolBufferException{
		
		CipherContent loginResponseContent = CipherContent.parseFrom(cipherContent);
		
		
		if (loginResponseContent != null) {
			//trueKey
			PushConstants.trueKey = loginResponseContent.getTrueKey(); 
			// A key that is empty or not 16 characters long is only logged; it has already been
			// stored.
			if(TextUtils.isEmpty(PushConstants.trueKey) ||PushConstants.trueKey.length() !=16){
				Log.e(TAG,"");
			}else{
				Log.d(TAG,"");
			}
			
			// Client ID reconciliation runs only while contextRef still yields a context.
			if(PushConstants.contextRef.get() != null){
				//本地获取过的客户端ID
				String localClientId = PushDao.getClientId(PushConstants.contextRef.get());
				//后台给予的客户端ID
				String responseClientId = PushPreferences.getString(PushConstants.contextRef.get(), PushConstants.clientIdKey, "");
				
				// responseClientId comes from PushPreferences, not from the response. If both
				// stores are empty, the response's client ID is saved to both. If only preferences
				// hold an ID, it is copied into PushDao. If PushDao holds an ID that differs from
				// preferences, preferences are overwritten, so PushDao "a" and preferences "b" end
				// as "a" in both.
				if(TextUtils.isEmpty(localClientId)){
					if (TextUtils.isEmpty(responseClientId)) {
						String clientId = loginResponseContent.getClientId();
						PushDao.insertClientId(PushConstants.contextRef.get(), clientId);
						
						PushPreferences.putString(PushConstants.contextRef.get(), PushConstants.clientIdKey, clientId);
						
					}else
					{
						//本地没有,后台给予的客户端id不为空;
						//将后台的客户端ID记录到本地
						PushDao.insertClientId(PushConstants.contextRef.get(), responseClientId);
					}
					
				}else
				{
					//本地有ID
					//后台给予的ClientId与本地ID不同时,以本地ID覆盖
					if(!(localClientId.equals(responseClientId))){
						PushPreferences.putString(PushConstants.contextRef.get(), PushConstants.clientIdKey, localClientId);
					}
				}
			}
			
		}

	}
	
	
	/**
	 * 获取ClientId
	 * @return String
	 */
	private static String getClientId(){
		// Returns an empty string while contextRef is null, so messages are then built with an
		// empty client ID.
		String clientId = "";
		if(PushConstants.contextRef != null)
			clientId =  PushDao.getClientId(PushConstants.contextRef.get());
		return clientId;
	}
	
	/**
	 * 获取imsi
	 * @return String
	 */
	private static String getImsi(){
		String imsi = "";
		if(PushConstants.contextRef != null)
			imsi =  NetworkUtils.getImsi(PushConstants.contextRef.get());
		return imsi;
	}

	/**
	 * The listener is optional; each callback that notifies it checks for null first.
	 */
	public void setListener(PushCallback listener) {
		this.listener = listener;
	}
	public PushCallback getListener() {
		return listener;
	}

	public PushHandler() {
		super();
		
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		Logger.debug("session exceptionCaught cause = " + cause.toString());
		// The superclass handler runs before the listener is told, and the listener receives no
		// Throwable.
		super.exceptionCaught(session, cause);
		
		if (listener != null) {
			listener.onExceptionCaught();
		}
	}
	@Override
	public void inputClosed(IoSession session) throws Exception {
		
		super.inputClosed(session);
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		
		super.messageReceived(session, message);
		PushMessage pushMessage = null;
		
		if (message != null) {
			if (message instanceof PushMessage) {
				try {
					pushMessage = (PushMessage) message;
				} catch (Exception e) {
					Logger.TaggedLogger.debug(TAG);
					return;
				}
				
				
			}
			
			//获取消息类型
			ClientMsgType clientMsgType = pushMessage.getMessageHead().getType();
			
			Logger.TaggedLogger.debug(TAG);
			
			ByteString messageBody = pushMessage.getMessageBody();
			
			
			// Login responses are handled before the listener is notified, so trueKey and the
			// client ID are already updated when onMessageReceived runs. A parse exception
			// propagates and skips the listener. Other types go only to the listener.
			switch (clientMsgType) {
			case CMT_LOGIN_RESP:
				
				
				handleLoginResponse(messageBody);
				
				break;
			case CMT_PUSH_MSG:
				
				//后台推送过来的消息
				handlePushMessage(session,messageBody);
				break;
			}
			if (listener != null) {
				listener.onMessageReceived(pushMessage);
			}
		}
		
	}
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		
		super.messageSent(session, message);
		if (listener != null) {
			listener.onMessageSent();
			Logger.TaggedLogger.debug(TAG);
		}
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Clearing trueKey and reconnecting happen in PushServiceListener.sessionDestroyed, not
		// here.
		super.sessionClosed(session);
		
		Logger.debug("sessionClosed");
		if (listener != null) {
			listener.onSessionClosed();
		}
		
	}
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		
		super.sessionCreated(session);
	}
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		
		Logger.debug("sessionIdle");
		super.sessionIdle(session, status);
	}
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		
		
		Logger.debug("sessionOpened");
		
		super.sessionOpened(session);
		// onSessionOpened fires after the superclass handler; this handler sends no login request
		// itself.
		if (listener != null) {
			listener.onSessionOpened();
			Logger.TaggedLogger.debug(TAG);
		}
	}
	
}
