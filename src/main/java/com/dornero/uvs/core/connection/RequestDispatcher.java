/*
 * Routes outgoing notifications (lock state, state codes, screen configuration, privacy events,
 * app cards, files, media and HID input) to display connections. Each public dispatch method
 * resolves a DispatchHandler for its target and calls the matching handler method. The All
 * variants run the same call for every connection that the engine's batchAction hands over.
 * Targets whose sink protocol code is below 30 get networkCallback and others get localCallback,
 * and the choice is stored on the target with setCallback so later calls reuse it. Handlers build
 * a message from the shared screen config or from XML writers and send it through
 * DisplayTarget.sendMessage.
 */
package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.connection2.ConnectionManager.ConnectionConsumer;
import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.MessageFactory;
import com.dornero.uvs.core.protocol.messages.AudioShareHandler;
import com.dornero.uvs.core.protocol.messages.MediaShareParser;
import com.dornero.uvs.core.protocol.messages.SourceScreenConfigExHandler;
import com.dornero.uvs.core.protocol.messages.SourceStateHandler;
import com.dornero.uvs.core.message.uem.PrivacyEventMessage;
import com.dornero.uvs.core.message.uem.ScreenConfigMessage;
import com.dornero.uvs.core.message.uem.ScreenLockMessage;
import com.dornero.uvs.core.message.uem.XmlMessage;
import com.dornero.uvs.core.xml.LockStateParser;
import com.dornero.uvs.core.xml.PhoneNotificationWriter;

public class RequestDispatcher {
	/**
	 * Engine whose batchAction drives every All variant; set once by the constructor.
	 */
	SourceEngine connection;
	/**
	 * Handler for sinks with protocol code below 30: lock state and screen config go out as typed
	 * ScreenLockMessage and ScreenConfigMessage objects, the rest as XML, and HID buffers are
	 * dropped.
	 */
	DispatchHandler networkCallback = new DispatchHandler() {
		
		@Override
		public void sendLockState(DisplayTarget uc) {
			ScreenLockMessage msg = MessageFactory.createLockMessage(SourceScreenManager.getInstance().getSourceScreenConfig().getOldModeLock());
			sendWithCallback(uc, msg, false);
			
		}
		
		@Override
		public void sendState(DisplayTarget uc, int state) {
			sendByCode(uc, state);
			
		}
		@Override
		public void sendScreenConfig(DisplayTarget uc, boolean quickFlag){
			ScreenConfigMessage msg = null;
			
			// Holding the config's monitor while reading resolution, scaled size, orientation,
			// angle, lock and quick-menu values keeps them from one state against other code that
			// synchronizes on the same object; the send runs after the lock is released.
			synchronized (SourceScreenManager.getInstance().getSourceScreenConfig())
			{
			ScreenConfigMessage.ScreenConfigBuilder builder = new ScreenConfigMessage.ScreenConfigBuilder();
			msg = builder.setOriginalSize(SourceScreenManager.getInstance().getSourceScreenConfig().getResolution())
				.setCurrentSize(SourceScreenManager.getInstance().getSourceScreenConfig().getScaledResolution().getWidth(), SourceScreenManager.getInstance().getSourceScreenConfig().getScaledResolution().getHeight())
				.setViewMode(SourceScreenManager.getInstance().getSourceScreenConfig().getScreenOrientation())
				.setRotation(SourceScreenManager.getInstance().getSourceScreenConfig().getScreenAngle())
				.setLock(SourceScreenManager.getInstance().getSourceScreenConfig().getOldModeLock())
				.setQuick((SourceScreenManager.getInstance().getSourceScreenConfig().isQuickMenuShown() ? 1 : 0))
				.build();
			}
			// quickFlag becomes the needResponse flag, so screen-config sends are the only ones in
			// this class that can ask the target for a reply.
			sendWithCallback(uc, msg, quickFlag);

			
		}
		
		/**
		 * 전체/잠금 화면 변경 이벤트 전달
		 */
		@Override
		public void sendPrivacyEvent(DisplayTarget uc, int state) {
			PrivacyEventMessage msg = MessageFactory.createPrivacyEvent(state);
			sendWithCallback(uc, msg, false);
			
		}
		/**
		 * 응용카드 전달
		 */
		@Override
		public void sendAppCard(DisplayTarget uc, int pos, String state, String cnt,boolean deleted, boolean newCreated) {
			sendWithArgs(uc, pos, state, cnt, deleted, newCreated);
		}

		/**
		 * 채집사진,폴더전달
		 */
		@Override
		public void sendFile(DisplayTarget uc, String type, String path, String data, boolean deleted, int pos) {
			String xml = PhoneNotificationWriter.buildSmsResponse(pos, type, path, data, deleted);
			sendByName(uc, xml, false);
			
		}
		/**
		 * 음악파일전달
		 */
		@Override
		public void sendMusic(DisplayTarget uc, MediaShareInfo info) {
			String xml = "";
			// Audio-only shares use the audio XML builder; any other share uses the media share
			// format.
			if(info.isAudioOnly()){
				xml = AudioShareHandler.buildXml(info);
			}else{
				xml = MediaShareParser.toXml(info);
			}
			// A null XML from either builder ends the call without sending anything.
			if (xml == null) return;
			XmlMessage msg = MessageFactory.create(xml);
			sendWithCallback(uc, msg, false);
		}
		@Override
		public void sendHid(DisplayTarget uc, HidBuffer hidBuffer) {
			
		}
		
	};
	/**
	 * Handler for sinks with protocol code 30 or above: every message is XML, privacy events are
	 * ignored and HID buffers go straight to the target.
	 */
	DispatchHandler localCallback = new DispatchHandler() {
		
		@Override
		public void sendLockState(DisplayTarget uc) {
			// Same lock value as the network path, but serialized as XML text instead of a
			// ScreenLockMessage.
			String xml = LockStateParser.toXml(SourceScreenManager.getInstance().getSourceScreenConfig().getOldModeLock());
			sendByName(uc, xml, false);
			
		}
		
		@Override
		public void sendState(DisplayTarget uc, int state) {
			sendByCode(uc, state);
			
		}
		@Override
		public void sendScreenConfig(DisplayTarget uc, boolean quickFlag){
			XmlMessage msg = null;
			// Here the message is built and sent inside the synchronized block, so the config
			// monitor stays held for the whole sendMessage call.
			synchronized (SourceScreenManager.getInstance().getSourceScreenConfig())
			{
			String xml = SourceScreenConfigExHandler.toXml(SourceScreenManager.getInstance().getSourceScreenConfig());
			msg = new XmlMessage(xml);
			sendWithCallback(uc,msg, quickFlag);
			}
		}
		@Override
		public void sendPrivacyEvent(DisplayTarget uc, int state) {
			
		}
		@Override
		public void sendAppCard(DisplayTarget uc, int pos, String state, String cnt,boolean deleted, boolean newCreated) {
			sendWithArgs(uc, pos, state, cnt, deleted, newCreated);
		}

		@Override
		public void sendFile(DisplayTarget uc, String type, String path, String data, boolean deleted, int pos) {
			String xml = PhoneNotificationWriter.buildSmsResponse(pos, type, path, data, deleted);
			sendByName(uc, xml, false);
			
		}

		@Override
		public void sendMusic(DisplayTarget uc, MediaShareInfo info) {
			String xml = "";
			if(info.isAudioOnly()){
				xml = AudioShareHandler.buildXml(info);
			}else{
				xml = MediaShareParser.toXml(info);
			}
			if (xml == null) return;
			XmlMessage msg = MessageFactory.create(xml);
			sendWithCallback(uc, msg, false);
		}

		@Override
		public void sendHid(DisplayTarget uc, HidBuffer hidBuffer) {
			// Bypasses the message factory; the target sends the raw HID buffer itself.
			uc.sendHid(hidBuffer);
			
		}
		
	};
	
	public RequestDispatcher(SourceEngine conn){
		connection = conn;
	}
	
	/**
	 * 메세지를 발송한다.
	 * @param uc 수신처
	 * @param name 전달하려는 이름
	 * @param needResponse 응답 요청 여부
	 */
	private void sendByName(DisplayTarget uc, String name, boolean needResponse){
		// Callers pass complete XML text as name, which MessageFactory.create wraps into a
		// BufferedMessage.
		BufferedMessage msg = MessageFactory.create(name);
		uc.sendMessage(msg, needResponse);
		
	}
	
	/**
	 * 메세지를 발송한다.
	 * @param uc 수신처
	 * @param msg 전송할 메세지
	 * @param needResponse 응답 요청 여부
	 */
	private void sendWithCallback(DisplayTarget uc, BufferedMessage msg, boolean needResponse){
		uc.sendMessage(msg, needResponse);
	}
	
	/**
	 * code를 따로 전송하는 경우
	 * @param uc
	 * @param state
	 */
	private void sendByCode(DisplayTarget uc, int state){
		// The numeric state is rendered as XML and sent without requesting a response.
		String msgName = SourceStateHandler.buildStateXml(state);
		sendByName(uc, msgName, false);
	}
	
	/**
	 * 응용 카드 전송
	 * @param code
	 * @param imgData
	 * @param fileName
	 * @param deleted
	 * @param newCreated
	 */
	private void sendWithArgs(DisplayTarget uc, int code, String imgData, String fileName, boolean deleted, boolean newCreated){
		// Arguments map by position: sendAppCard's pos, state and cnt arrive here as code, imgData
		// and fileName.
		String xml = PhoneNotificationWriter.buildCallResponse(code, imgData, fileName, deleted, newCreated);
		sendByName(uc, xml, false);
	}
	
	/**
	 * DispatchHandler를 인자의 프로토콜 종류에 따라서 반환한다.
	 * @param uc
	 * @return
	 */
	private DispatchHandler resolveCallback(DisplayTarget uc){
		// Example: a target with no handler yet and protocol code 29 gets networkCallback, one
		// with 30 gets localCallback, and either choice is cached on the target.
		DispatchHandler callback = null;
		if(uc == null) throw new IllegalArgumentException("uc is null ");
		
		callback = uc.getCallback();
		// This is read on every call, even when a handler is already cached, so getSinkInfo must
		// not return null.
		int ver = uc.getSinkInfo().getProtocolCode();
		// Only the first dispatch to a target chooses; a later change to its protocol code does
		// not swap the cached handler.
		if(callback == null){
			if(ver < 30){
				callback = networkCallback;
			}else{
				callback = localCallback;
			}
			uc.setCallback(callback);
		}
		
		return callback;
	}
	
	public void dispatch(UvsConnection uc){
		// The connection must also be a DisplayTarget, otherwise the cast throws
		// ClassCastException.
		resolveCallback((DisplayTarget)uc).sendLockState(uc);
	}
	
	public void dispatchAll(){
		// Sends the current lock state to each connection batchAction supplies, each through its
		// own resolved handler.
		connection.batchAction(new ConnectionConsumer() {
			@Override
			public void accept(UvsConnection data) {
				dispatch(data);
			}
		});		
	}
	
	public void dispatch(UvsConnection uc, int state){
		resolveCallback((DisplayTarget)uc).sendState(uc, state);
	}
	
	public void dispatchWithFlag(DisplayTarget uc, boolean flag){
		resolveCallback(uc).sendScreenConfig(uc, flag);
	}
	
	public void dispatchAllWithFlag(final boolean flag){
		connection.batchAction(new ConnectionConsumer() {
			@Override
			public void accept(UvsConnection data) {
				// The captured flag goes unchanged to every target, which uses it as its
				// needResponse value.
				dispatchWithFlag((DisplayTarget)data, flag);
			}
		});		
	}
	
	public void dispatchWithCode(DisplayTarget uc, int state){
		// On localCallback targets this does nothing, so only targets with protocol code below 30
		// receive privacy events.
		resolveCallback(uc).sendPrivacyEvent(uc, state);
	}
	
	public void dispatchAllWithCode(final int code){
		connection.batchAction(new ConnectionConsumer() {
			@Override
			public void accept(UvsConnection data) {
				dispatchWithCode((DisplayTarget)data, code);
			}
		});		
	}
	
	public void dispatchWithArgs(DisplayTarget uc, int pos, String state, String cnt,boolean deleted, boolean newCreated){
		resolveCallback(uc).sendAppCard(uc, pos, state, cnt, deleted, newCreated);
	}
	
	public void dispatchAllWithArgs( 
			final int pos, final String state, final String cnt,final boolean deleted, final boolean newCreated){
		connection.batchAction(new ConnectionConsumer() {
			@Override
			public void accept(UvsConnection data) {
				dispatchWithArgs((DisplayTarget)data, pos, state, cnt, deleted, newCreated);
			}
		});		
	}
	public void dispatchWithStrings(DisplayTarget uc, String type, String path, String data, boolean deleted, int pos){
		resolveCallback(uc).sendFile(uc, type, path, data, deleted, pos);
	}
	
	public void dispatchAllWithStrings(
			final String type, final String path, final String data, final boolean deleted, final int pos){
		connection.batchAction(new ConnectionConsumer() {
			@Override
			public void accept(UvsConnection data2) {
				// The consumer's parameter is data2 so that data inside accept still refers to the
				// captured file payload rather than the connection.
				dispatchWithStrings((DisplayTarget)data2, type, path, data, deleted, pos);
			}
		});		
	}

	public void dispatchWithMedia(DisplayTarget uc, MediaShareInfo music) {
		// music must be non-null, because both handlers call isAudioOnly on it before anything
		// else.
		resolveCallback(uc).sendMusic(uc, music); 
		
	}
	public void dispatchAllWithMedia(
			final MediaShareInfo music){
		connection.batchAction(new ConnectionConsumer() {
			@Override
			public void accept(UvsConnection data) {
				dispatchWithMedia((DisplayTarget)data, music);
			}
		});		
	}
	public void dispatchWithResult(DisplayTarget uc, HidBuffer buffer) {
		// Only localCallback targets forward the buffer; networkCallback ignores HID input.
		resolveCallback(uc).sendHid(uc, buffer); 
		
	}
	
	
	
}
