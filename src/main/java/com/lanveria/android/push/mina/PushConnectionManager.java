/*
 * Keeps one MINA socket connection to the push server and drives connecting, login, heartbeat and
 * teardown. init builds the connector once, with a PushHandler, a service listener, a codec filter
 * and a keep-alive filter. connect checks the network, returns early if a connection exists or a
 * connect loop is pending, refreshes the network key, then submits a retry loop to a single-thread
 * scheduler. That loop connects, writes a login request and notifies the callback; after a connect
 * exception it waits 15 seconds and, on a non-first start, gives up at the fifth attempt.
 * disconnect nulls the connector and clears trueKey, so init must run again before the next
 * connect.
 */
package com.lanveria.android.push.mina;

import static com.lanveria.android.push.utils.Logger.error;
import static com.lanveria.android.push.utils.Logger.debug;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientPushAck;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientUpdateRead;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import com.lanveria.android.push.mina.apache.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NetworkStatus;
import com.lanveria.android.push.utils.PushConstants;
import com.lanveria.android.push.utils.PushPreferences;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PushConnectionManager {

	private static PushConnectionManager instance;
	private static final String TAG = PushConnectionManager.class
			.getSimpleName();
	private NioSocketConnector connector;
	private ConnectFuture connectFuture;
	private IoSession session;
	private KeepAliveFilter keepAliveFilter;

	/**
	 * While a connect loop is pending or running, this is non-null and not terminated, which is
	 * what isConnecting tests; relogin, shouldStopRetry and disconnect shut it down and set it to
	 * null.
	 */
	private ExecutorService scheduler;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private HeartbeatController heartbeatController = new HeartbeatController();

	/**
	 * lastKey is the network key last applied to the heartbeat controller and currentKey is the
	 * one just read; refreshKey compares them to detect a network change.
	 */
	private String lastKey = "";
	private String currentKey = "";

	/**
	 * Set to true only by disconnect; it is read only through getPaused.
	 */
	private boolean paused = false;

	private PushConnectionManager() {
	}

	public static PushConnectionManager getInstance() {

		if (null == instance) {
			synchronized (PushConnectionManager.class) {
				if (null == instance) {
					instance = new PushConnectionManager();
				}
			}
		}

		return instance;
	}

	/**
	 * first is captured by the loop: when true, connect exceptions are retried without limit.
	 */
	private FutureTask<Boolean> createConnectTask(final boolean first) {
		return new FutureTask<Boolean>(new Callable<Boolean>() {

			public Boolean doCall() {
				Logger.TaggedLogger.debug(TAG);
				int retryCount = 0;
				// The callback is read once, when the task starts, and that same reference is used
				// for the whole loop.
				PushCallback listener = ((PushHandler) connector.getHandler())
						.getListener();
				boolean isConnectSuccessful = false;
				debug("!is_connect_successful =  " + (!isConnectSuccessful));
				while (!isConnectSuccessful) {
					boolean isShouldBreakLoop = false;
					// Every attempt increments the count, whether it succeeds or not, and
					// shouldStopRetry compares it with 5.
					retryCount++;
					try {
						doConnect();
						debug("null == session :" + (null == session));
						debug("session.isConnected() :"
								+ (session.isConnected()));
						// Only a connected session counts as success; otherwise the loop tries
						// again at once, without the 15 s wait.
						if (session != null && session.isConnected()) {
							relogin(retryCount, false, listener);
							isConnectSuccessful = true;// 表示连接成功
						}
					} catch (RuntimeIoException e) {
						error("RuntimeIoException e = " + e.toString());
						isShouldBreakLoop = handleRetry(retryCount,
								listener, first);
					}

					if (isShouldBreakLoop) {
						break;
					}
				}
				// Returns true even when retries were abandoned; failure is reported only through
				// onConnectFailed.
				return true;
			}

			/**
			 * 连接成功后停止重连，并发送login请求
			 * */
			private void relogin(int retryCount, boolean isFirst,
					PushCallback listener) {
				Logger.TaggedLogger.debug(TAG);
				// Shutting down and nulling the scheduler makes isConnecting false, so a later
				// connect can start a new loop; shutdown lets this running task finish.
				if (scheduler != null) {// disconnect may have stopped it already
					scheduler.shutdown();// 一旦重连成功就停止所有重连的操作
					scheduler = null;
				}
				// 连接成功后要发送登陆请求
				PushMessage message = PushHandler.buildMessage(
						ClientMsgType.CMT_LOGIN_REQ, 0L);
				// The login request is the first message written on a freshly connected session.
				session.write(message);
				if (listener != null)
					listener.onConnectSucceed();

			}

			/**
			 * 重试达到5次后停止重连，否则等待15s
			 * */
			private boolean shouldStopRetry(int retryCount,
					PushCallback listener) {
				// The stop happens on exactly the fifth failure. For example, failures 1 to 4 each
				// sleep 15 s, about 60 s in all, and failure 5 stops the loop without sleeping.
				if (retryCount == 5) {// 重连5次
					Logger.TaggedLogger.debug(TAG);
					if (listener != null)
						listener.onConnectFailed();
					if (scheduler != null) {// 停止所有重连的操作
						scheduler.shutdown();
						scheduler = null;
					}
					return true;
				} else {
					Logger.TaggedLogger.debug(TAG);
					// 连接失败，15s后重连
					try {
						Thread.sleep(15000L);
						Logger.TaggedLogger.debug(TAG);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			/**
			 * 出现异常后决定是否停止重连，返回true表示停止
			 * */
			private boolean handleRetry(int retryCount, PushCallback listener,
					boolean first) {
				// On the first start there is no attempt limit; each failure just waits 15 s
				// before the next try.
				if (first)// 第一次启动时一直重连，每次等待15s
				{
					Logger.TaggedLogger.debug(TAG);
					try {
						Thread.sleep(15000L);
						Logger.TaggedLogger.debug(TAG);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (shouldStopRetry(retryCount, listener)) {
					return true;
				}

				return false;
			}

			@Override
			public Boolean call() {
				return this.doCall();
			}
		});
	}

	/**
	 * Uses the currentKey set by the most recent refreshKey.
	 */
	private void startHeartbeat() {
		heartbeatController.toggle(true, keepAliveFilter, currentKey);
	}

	/**
	 * connect calls this before submitting each connect task.
	 */
	private void refreshKey() {
		if (PushConstants.contextRef != null) {
			currentKey = NetworkStatus.getNetworkKey(PushConstants.contextRef
					.get());
            Logger.TaggedLogger.debug(TAG);

			// On a network change, the heartbeat range is reset to 30 to 90 with a step of 20, and
			// the controller is reattached to the existing keep-alive filter.
			if (!currentKey.equals(lastKey)) {
            	// 网络key变化，重设心跳参数
                heartbeatController.setHeartbeatRange(30, 90, 20);
                heartbeatController.attach(PushConstants.contextRef.get(), keepAliveFilter);

				// 保存当前网络key
				if (!currentKey
						.equals(PushPreferences.getString(
								PushConstants.contextRef.get(),
								PushConstants.currentNetworkTagKey, ""))) {
					PushPreferences.putString(PushConstants.contextRef.get(),
							PushConstants.currentNetworkTagKey, currentKey);
				}

				// lastKey is updated last, so the reset runs once per change; for example, going
				// from key A to key B resets, but a second connect on key B does not.
				lastKey = currentKey;
			}
		}
	}

	// 连接服务器超时10s
	private void doConnect() {
		connectFuture = connector.connect(new InetSocketAddress(
				"", 19999));
		// Blocks until the connect finishes or the 10 s timeout set in init expires; on failure,
		// getSession throws RuntimeIoException, which the retry loop catches.
		connectFuture.awaitUninterruptibly();
		session = connectFuture.getSession();
	}

	private boolean isConnecting() {

		debug("isMinaConnecting scheduledExecutorService ==null: "
				+ (scheduler == null));
		return (null != scheduler && scheduler.isTerminated() == false);
	}

	private boolean isConnected() {

		// All three of connector, future and session must be live for a connection to count as
		// established.
		return (null != connector && connector.isActive()
				&& null != connectFuture && connectFuture.isConnected()
				&& null != session && session.isConnected());

	}

	public void sendMessage(PushMessage message) {
		Logger.TaggedLogger.debug(TAG);

		// When no session is connected, the message is dropped without any error or retry.
		if (session != null && session.isConnected()) {
			session.write(message);

			debug("sendMessage Complete");
		}
	}

	public void setMessageCallback(PushCallback listener) {
		if (connector != null && connector.getHandler() != null
				&& connector.getHandler() instanceof PushHandler) {
			((PushHandler) (connector.getHandler())).setListener(listener);
		}
	}

	/**
	 * 通知点击反馈
	 * 
	 * @param clientId 客户端ID
	 * 
	 * @param msgId 消息ID
	 * */
	public void sendNotificationClick(String clientId, long msgId) {

		debug("notificationClickRequest clientId = " + clientId
				+ " , msgid = " + msgId);
		ClientMsgHead head = ClientMsgHead.newBuilder()
				.setType(ClientMsgType.CMT_UPDATE_READ).setClientId(clientId)
				.build();
		ClientUpdateRead updateRead = ClientUpdateRead.newBuilder()
				.setMsgid(msgId).build();

		PushMessage message = PushMessage.newBuilder().setMessageHead(head)
				.setMessageBody(updateRead.toByteString()).build();
		sendMessage(message);
	}

	public void sendPushAck(String clientId, long msgId, ResultCode ret) {
		debug("发送通知达到的反馈:" + ret.toString());
		ClientMsgHead head = ClientMsgHead.newBuilder()
				.setType(ClientMsgType.CMT_PUSH_ACK).setClientId(clientId)
				.build();
		ClientPushAck pushAck = ClientPushAck.newBuilder().setMsgid(msgId)
				.setResult(ret).build();

		PushMessage message = PushMessage.newBuilder().setMessageHead(head)
				.setMessageBody(pushAck.toByteString()).build();
		sendMessage(message);
	}

	public void setPaused(boolean state) {
		this.paused = state;
	}

	public boolean getPaused() {
		return this.paused;
	}
	
	public void stopHeartbeat() {
		// Tell Heartbeat Manager to Disable the heartbeat
		heartbeatController.toggle(false, keepAliveFilter, currentKey);

	}

	/**
	 * Synchronized so that two callers cannot both find no scheduler and start two connect loops.
	 */
	public synchronized void connect(boolean first) {

		// check network
		if (PushConstants.contextRef != null
				&& !NetworkStatus.isNetworkAvailable(PushConstants.contextRef
						.get())) {
			debug("check network , network is not ok, just return");
			return;
		}

		if (isConnected()) {
			Logger.TaggedLogger.debug(TAG);
			return;
		} else if (isConnecting()) {

			Logger.TaggedLogger.debug(TAG);
			return;
		} else {
			if (null == scheduler) {
				Logger.TaggedLogger.debug(TAG);
				scheduler = Executors.newSingleThreadExecutor();
			}
		}

		refreshKey();

		FutureTask<Boolean> task = createConnectTask(first);
		scheduler.submit(task);

	}

	// 连接服务器超时10s
	public void init() {
		// Does nothing once a connector exists, so repeated calls keep the first filter chain.
		if (connector == null) {
			Logger.TaggedLogger.debug(TAG);
			/*** 连接构造器 */
			connector = new NioSocketConnector();
			connector.setConnectTimeoutMillis(10 * 1000L);

			connector.setHandler(new PushHandler());

			connector.addListener(new PushServiceListener(this));

			/** 设置编码过滤器 */
			connector
					.getFilterChain()
					.addLast("codec",
							new ProtocolCodecFilter(new PushCodecFactory()));

			// Heartbeats come from HeartbeatMessageFactory, with READER_IDLE as the idle status
			// and a no-op timeout handler, so this class takes no action on a missed heartbeat
			// reply.
			keepAliveFilter = new KeepAliveFilter(
					new HeartbeatMessageFactory(), IdleStatus.READER_IDLE,
					KeepAliveRequestTimeoutHandler.NOOP, 20, 20);
			keepAliveFilter.setHeartBeatListener(heartbeatListener);
			connector.getFilterChain().addLast("heartbeat", keepAliveFilter);

		}

	}

	/**
	 * The session is closed before the connector is disposed. All references are then nulled, so
	 * isConnected reports false and init builds a new connector.
	 */
	public void disconnect() {
		setPaused(true);
		Logger.TaggedLogger.debug(TAG);

		if (session != null && session.isConnected()) {
			session.close(true);
		}
		if (connectFuture != null && connectFuture.isConnected()) {
			connectFuture.cancel();
		}
		if (connector != null && !connector.isDisposed()) {
			connector.dispose();
		}

		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}
		debug("disconnect scheduledExecutorService ==null: "
				+ (scheduler == null));

		// An empty trueKey stops HeartbeatMessageFactory from building or recognizing heartbeats
		// until it is set again.
		PushConstants.trueKey = "";
		session = null;
		connectFuture = null;
		connector = null;

	}

	/**
	 * Created with the instance, so it already exists when init passes it to the keep-alive
	 * filter.
	 */
	private HeartbeatListener heartbeatListener = new HeartbeatListener() {

		@Override
		public void onHeartbeatStart() {
			Logger.TaggedLogger.debug(TAG);
			startHeartbeat();

		}

		@Override
		public void onHeartbeatStop() {
			Logger.TaggedLogger.debug(TAG);
			stopHeartbeat();
			if (null != session) {
				Logger.TaggedLogger.debug(TAG);
			}
		}

        @Override
        public void onHeartbeatFailed() {
            Logger.TaggedLogger.debug(TAG);
        }
    };

	/**
	 * Looser than isConnected: only the session is checked, not the connector or the connect
	 * future.
	 */
	public boolean isSessionConnected() {
		return session != null && session.isConnected();
	}
}
