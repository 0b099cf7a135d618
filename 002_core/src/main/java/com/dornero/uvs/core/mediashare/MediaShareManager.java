/*
 * Runs a media share session, placing its server either on this device or on the remote side.
 * startMediaShare resolves the audio source from the sink's preferences, starts a time sync server
 * and fills in the timing settings. It then hands off to startMediaShareInternal, which builds a
 * primary AudioControl (mediaShare) and, in local mode, a secondary RemoteMediaShare
 * (mediaShareSub), gives each its own copy of the state and starts the server. Later enable, block
 * and scene calls go to whichever controls exist. Connection, scene and encoder callbacks come
 * back through the implemented listener interfaces. initialize must run before a session starts,
 * and release drops the references it set.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;

import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.debug.DebugLog;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.mediashare.audio.NativeAudioRecorder;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;
import com.dornero.uvs.core.mediashare.codec.VideoEncoder;
import com.dornero.uvs.core.mediashare.codec.VideoSink;
import com.dornero.uvs.core.mediashare.connection.Connection;
import com.dornero.uvs.core.mediashare.timesync.TimeSyncServer;
import com.dornero.uvs.core.mediashare.timesync.UdpTimeSyncServer;
import com.dornero.uvs.core.mediashare.timesync.UsbTimeSyncServer;
import com.dornero.uvs.core.session.SinkConnection;
import com.dornero.uvs.core.connection.ConnectionManager;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.transport.Transport;
import com.dornero.uvs.core.usb.UsbHelper;
import com.dornero.uvs.core.utils.AndroidVersions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as listener for ConnectionManager, SourceScreenManager, both AudioControl
 * instances and the encoders, so all session events pass through this class.
 */
public class MediaShareManager
	implements
		ConnectionManager.MediaShareListener,
		AudioControl.ControlCallback,
		EncoderCallback,
		SourceScreenManager.MediaShareListener
{
	/**
	 * Receives the session state each time onSourceChanged runs, with the state's port already set
	 * to the reported id.
	 */
	public interface MediaShareCallback
	{
		void onMediaShareInfoChanged(AudioShareState msi);
	}

	ConnectionManager connectionManager;
	TimeSyncServer timeSync;
	MediaShareCallback callback;
	EncoderCallback videoHandler;
	Context context;
	/**
	 * Captured once per manager and passed both to every AudioShareState and to the time sync
	 * server, so both sides share the same time origin.
	 */
	private final long startNanos = System.nanoTime();

	/**
	 * Primary control: a LocalMediaShare when the server runs here, a RemoteMediaShare otherwise.
	 */
	AudioControl mediaShare;
	/**
	 * Secondary control, a RemoteMediaShare that exists only in local mode; it is null in remote
	 * mode, so the calls that go to both controls skip it there.
	 */
	AudioControl mediaShareSub;

	/**
	 * Registering as media-share listener is what lets server-start and new-connection events
	 * reach onMediaShareStarted and onMediaShareNewConnection.
	 */
	public void initialize( Context ctx, MediaShareCallback cb, EncoderCallback vh, ConnectionManager aCM )
	{
		callback = cb;
		context = ctx;
		videoHandler = vh;
		connectionManager = aCM;
		connectionManager.setMediaShareListener(this);
	}

	/**
	 * After this, startMediaShareServer and stopMediaShareServer only log, because the connection
	 * manager is null.
	 */
	public void release()
	{
		connectionManager.setMediaShareListener(null);
		connectionManager = null;
		callback = null;
		context = null;
		videoHandler = null;
	}

	/**
	 * Returns true only when the primary control accepts its copy of the state and, if a secondary
	 * control exists, that one accepts its copy too; the server is started only in that case.
	 */
	private boolean startMediaShareInternal( AudioShareState msi, boolean supportsNeverStop, VideoSink evs )
	{
		boolean whiteListed = AndroidVersions.DeviceQuirks.isNotBlacklistedModel();

		// whitelisted models and USB links run the server locally; only non-whitelisted USB links take video remotely
		boolean inLocal = ( whiteListed || msi.isUsb());
		// Example: a non-whitelisted model over USB gives inLocal true and videoInRemote true;
		// over Wi-Fi it gives both false, so the server and the video are both remote.
		boolean videoInRemote = ( !whiteListed && msi.isUsb() );

		Logger.verbose( "ms-manager", "+ startMediaShareInternal : Mode=" + ( msi.isUsb() ? "USB" : "WIFI" ) + ", Server=" + ( inLocal ? "Local" : "Remote" ) + ", Video=" + ( videoInRemote ? "Remote" : "Local" ) + ", EVS=" + evs );

		// Latency is 200 over USB and 400 over Wi-Fi, and the bitrate is forced to 100 whatever
		// the caller set.
		if ( msi.isUsb() )
			msi.getAudioSettings().setLatency( 200 );
		else
			msi.getAudioSettings().setLatency( 400 );
		msi.getVideoSettings().getRateSettings().setBitrate( 100 );
		msi.setStartNanos( startNanos );

		// The copies are taken after latency, bitrate and startNanos are written, so both inherit
		// them; the original msi is still read later for isUsb and the requested source.
		AudioShareState msiLocal = msi.copy();
		AudioShareState msiSub = msi.copy();

		boolean audioAvailable = msi.getAudioSettings().isSupported();
		boolean hasVideo = !msi.isVideoDisabled() ? true : false;

		if ( inLocal == true )
		{
			Logger.verbose( "ms-manager", "  startMediaShareInternal in local" );
			// start() is called on the old primary before it is replaced; on a RemoteMediaShare,
			// start() sends the "stop" command.
			if ( mediaShare != null )
			{
				Logger.verbose( "ms-manager", "startMediaShareInternal : stop previous MediaShare" );
				mediaShare.start();
				mediaShare = null;
			}
			mediaShare = new LocalMediaShare( null, this, null, "(L)", false, context );
			mediaShare.setCallback( this );

			if ( mediaShareSub != null )
			{
				Logger.verbose( "ms-manager", "startMediaShareInternal : stop previous MediaShareSub" );
				mediaShareSub.start();
				mediaShareSub = null;
			}
			// In local mode the secondary is always a fresh RemoteMediaShare.
			mediaShareSub = new RemoteMediaShare();

			Logger.verbose( "ms-manager", "startMediaShareInternal : audio support - " + audioAvailable );
			if ( audioAvailable )
			{
				msiLocal.getAudioSettings().setEnabled( true );
				msiSub.getAudioSettings().setEnabled( true );

				// The secondary asks for the source the caller requested, with target latency 104;
				// the local copy is reset and switched to the AV channel source.
				msiSub.getAudioSettings().setTargetLatency( 104 );
				msiSub.getAudioSettings().setSource( msi.getAudioSettings().getRequestedSource() );

				msiLocal.getAudioSettings().reset();
				msiLocal.getAudioSettings().setSource( AudioUtils.SOURCE_AVCHANNEL );
			}
			else
			{
				msiLocal.getAudioSettings().setEnabled( false );
				msiSub.getAudioSettings().setEnabled( false );
			}
			Logger.verbose( "ms-manager", "startMediaShareInternal : video support - " + hasVideo );
			// The video codec is chosen from the video type. With remote video, type 1 gives 104
			// locally and 105 on the secondary, and type 3 is rejected. With local video, type 1
			// gives 101 when the sink supports never-stop and 102 when it does not, and type 3
			// gives 103. Any other type keeps its codec.
			if ( hasVideo )
			{
				msiLocal.getVideoSettings().setActive( true );
				msiSub.getVideoSettings().setActive( false );

				if ( videoInRemote == true )
				{
					msiSub.getVideoSettings().setActive( true );
					switch ( msiLocal.getVideoSettings().getVideoType() )
					{
						case 1:
							msiLocal.getVideoSettings().setVideoCodec( 104 );
							msiSub.getVideoSettings().setVideoCodec( 105 );
							break;
						case 3:
							throw new IllegalArgumentException( "???" );
					}
				}
				else
				{
					switch ( msiLocal.getVideoSettings().getVideoType() )
					{
						case 1:
							if ( supportsNeverStop == true )
								msiLocal.getVideoSettings().setVideoCodec( 101 );
							else
								msiLocal.getVideoSettings().setVideoCodec( 102 );
							break;
						case 3:
							msiLocal.getVideoSettings().setVideoCodec( 103 );
							break;
					}
				}
			}
			else
			{
				msiLocal.getVideoSettings().setActive( false );
				msiSub.getVideoSettings().setActive( false );
			}
		}
		else
		{
			Logger.verbose( "ms-manager", "  startMediaShareInternal in remote" );
			// Remote mode always uses a new RemoteMediaShare; an existing primary gets start()
			// first.
			if ( mediaShare == null )
				mediaShare = new RemoteMediaShare();
			else
			{
				mediaShare.start();
				mediaShare = new RemoteMediaShare();
			}
			mediaShare.setCallback( this );
			msiLocal.getAudioSettings().setEnabled( audioAvailable );
			// Video is set active here and switched off again below when video is disabled.
			msiLocal.getVideoSettings().setActive( true );

			msiLocal.getAudioSettings().reset();
			msiLocal.getAudioSettings().setSource( msi.getAudioSettings().getRequestedSource() );
			if ( hasVideo )
			{
				switch ( msiLocal.getVideoSettings().getVideoType() )
				{
					case 1:
						msiLocal.getVideoSettings().setVideoCodec( 100 );
						break;

					case 3:
						throw new IllegalArgumentException( "???" );

				}
			}
			else
			{
				msiLocal.getVideoSettings().setActive( false );
			}

			// The secondary is stopped and cleared, so the later calls in remote mode reach only
			// the primary.
			if ( mediaShareSub != null )
				mediaShareSub.start();
			mediaShareSub = null;
		}

		// The scene listener is registered even when the support check below fails; stopMediaShare
		// removes it.
		SourceScreenManager.getInstance().addListener( this, true );
		// Only the primary's copy receives the sink.
		msiLocal.getVideoSettings().setSink( evs );

		// The secondary is checked only after the primary succeeds, and its failure turns the
		// whole result false. RemoteMediaShare.isSupported always returns true after sending its
		// start message.
		boolean isSupported = mediaShare.isSupported( msiLocal );

		if ( !isSupported )
			Logger.error( "ms-manager", "  startMediaShareInternal failed..." );
		else if ( mediaShareSub != null )
		{
			Logger.verbose( "ms-manager", "  startMediaShareInternal - start sub mode" );
			msiSub.setSubMode( true );
			if ( !( isSupported = mediaShareSub.isSupported( msiSub ) ) )
				Logger.error( "ms-manager", "  startMediaShareInternal failed... from remote" );

		}

		if ( isSupported == true )
		{
			// With the server in remote, mediaShare.stop() is used to start it (see
			// startMediaShareServer).
			startMediaShareServer( msi.isUsb(), !inLocal );

			Logger.verbose( "ms-manager", "- startMediaShareInternal" );
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Audio is chosen before video; either step throws IllegalStateException when no candidate is
	 * acceptable.
	 */
	public static void prepareCodecs( AudioShareState msi )
	{
		determineAudioCodec( msi );
		determineVideoCodec( msi );

	}

	/**
	 * Looks at tracks 0, 1 and 2 and takes the first candidate in each that is not codec 3, unless
	 * the SDK is at least 19. Example: track 0 offers [codec 3, codec 1] on an older SDK, so codec
	 * 1 is chosen. A track with no infos is skipped. The exception fires only when no track so far
	 * has yielded a selection.
	 */
	public static void determineAudioCodec( AudioShareState msi )
	{
		if ( !msi.hasAudioInfo() )
			throw new IllegalStateException( "A?????????????" );

		int track = 0;
		// a track without an acceptable candidate keeps the selection of the previous track
		AudioInfo ai = null;
		ArrayList<AudioInfo> infos;

		do
		{
			infos = msi.getAudioInfos( track );
			if ( infos.size() > 0 )
			{
				Logger.verbose( "ms-manager", "determineAudioCodec : for track " + track + ", " + infos );
				for ( AudioInfo cand : infos )
				{
					Logger.verbose( "ms-manager", "determineAudioCodec : for track " + track + ", " + cand );
					if ( ( cand.getCodecId() != 3 ) || AndroidVersions.DeviceQuirks.isSdkAtLeast19() )
					{
						ai = cand;
						break;
					}
				}
				Logger.verbose( "ms-manager", "determineAudioCodec : track " + track + ", SELECT -> " + ai );

				if ( ai != null )
					msi.getAudioSettings().setCodecForTrack( track, ai );
				else
					throw new IllegalStateException( "ai is wrong" );
			}
			else
			{
				Logger.fine( "ms-manager", "determineAudioCodec : track " + track + " -> no infos" );
			}
			track++;
		}
		while ( track < 3 );
	}

	/**
	 * Takes the first candidate that is not codec 3; codec 3 is allowed only on compatible models.
	 * vi is reset to null after each rejection, so a null vi after the loop means every candidate
	 * was rejected; an empty list throws as well.
	 */
	private static void determineVideoCodec( AudioShareState msi )
	{
		ArrayList<VideoInfo> infos = msi.getVideoInfos();

		Logger.verbose( "ms-manager", "determineVideoCodec : " + infos );

		VideoInfo vi = null;
		if ( infos.size() > 0 )
		{
			for ( VideoInfo cand : infos )
			{
				vi = cand;
				if ( ( vi.getCodecId() != 3 ) || AndroidVersions.DeviceQuirks.isCompatibleModel() )
				{
					break;
				}
				vi = null;
			}

			Logger.verbose( "ms-manager", "determineVideoCodec : SELECT -> " + vi );

			if ( vi != null )
				msi.getVideoSettings().setVideoInfo( vi );
			else
				throw new IllegalStateException( "vi is wrong" );
		}
		else
		{
			throw new IllegalStateException( "V?????????????????" );
		}
	}

	/**
	 * The order matters. The source must be resolved before startMediaShareInternal reads the
	 * requested source, and the time sync server must exist before its port is read. The block
	 * flags are applied last, so they reach the controls just created. The boolean result of
	 * startMediaShareInternal is not checked here.
	 */
	public void startMediaShare( AudioShareState msi, final SinkConnection connection, VideoSink evs )
	{
		Logger.verbose( "ms-manager", "startMediaShare +" );
		SinkInfo si = connection.getSinkInfo();
		msi.getAudioSettings().setRequestedSource( si.getAudioPref() );
		msi.getAudioSettings().setSilenceParams( si.getSilenceTransfer(), si.getSilenceTimeout() );

		updateAudioSourceInfo( msi );
		startTimeSyncConnection( msi );
		msi.getTimingSettings().setPort( timeSync.getPort() );
		msi.getTimingSettings().setReadInterval( 500 );
		msi.getTimingSettings().setTimeout( 5000 );
		msi.getTimingSettings().setRetryCount( 10 );
		msi.getTimingSettings().setQueueSize( 10 );

		startMediaShareInternal( msi, si.isProtocolAtLeast30(), evs );

		// When no audio block value was set, audio is forced to unblocked.
		if ( msi.getAudioSettings().isBlockSet() == true )
		{
			boolean blockAudio = msi.getAudioSettings().isBlocked();
			Logger.verbose( "ms-manager", "startMediaShare : blockAudio " + blockAudio );
			blockAudio( blockAudio );
		}
		else
		{
			Logger.verbose( "ms-manager", "startMediaShare : no blockAudio, force to no block " );
			blockAudio( false );
		}

		// The video block flag is pushed only when video info exists; otherwise the controls keep
		// their own default.
		if ( msi.getVideoSettings().hasVideoInfo() == true )
		{
			boolean blockVideo = msi.getVideoSettings().isBlocked();
			Logger.verbose( "ms-manager", "startMediaShare : blockVideo " + blockVideo );
			blockVideo( blockVideo );
		}
		Logger.verbose( "ms-manager", "startMediaShare -" );
	}

	/**
	 * In remote mode the server is started by mediaShare.stop(), which on a RemoteMediaShare sends
	 * "start_server". In local mode the connection manager starts it, and the start is reported
	 * back through onMediaShareStarted.
	 */
	private void startMediaShareServer( boolean usb, boolean serverInRemote )
	{
		Logger.config( "ms-manager", "startMediaShareServer : Server In Remote MediaShareObject " + serverInRemote );
		if ( serverInRemote )
		{
			mediaShare.stop();
		}
		else if ( connectionManager != null )
		{
			connectionManager.startMediaShareServer( usb );
		}
		else
		{
			Logger.fine( "ms-manager", "startMediaShareServer : cm is null" );
		}
	}

	private void stopMediaShareServer()
	{
		Logger.config( "ms-manager", "stopMediaShareServer +" );
		if ( connectionManager != null )
			connectionManager.stopMediaShareServer();
		else
			Logger.fine( "ms-manager", "stopMediaShareServer : cm is null" );

		Logger.config( "ms-manager", "stopMediaShareServer -" );
	}


	/**
	 * Teardown runs in order: the scene listener is removed, the server is stopped, start() is
	 * called on each control before it is cleared, and the time sync is stopped last. Every step
	 * checks for null, so a call without a session only logs.
	 */
	public void stopMediaShare()
	{
		Logger.verbose( "ms-manager", "stopMediaShare +" );
		SourceScreenManager.getInstance().removeListener( this );

		stopMediaShareServer();

		if ( mediaShare != null )
		{
			mediaShare.start();
			mediaShare = null;
		}

		if ( mediaShareSub != null )
		{
			mediaShareSub.start();
			mediaShareSub = null;
		}

		stopTimeSyncConnection();
		Logger.verbose( "ms-manager", "stopMediaShare -" );
	}

	/**
	 * Only the secondary is refreshed; in remote mode, or with no session, this only logs.
	 */
	private void refreshMediaShare()
	{
		Logger.verbose( "ms-manager", "refreshMediaShare" );
		if ( mediaShareSub != null )
			mediaShareSub.flush();
		else
			Logger.fine( "ms-manager", "*** refreshMediaShare - mediashare is null" );
	}

	/**
	 * The server type is chosen by isUsb only when none exists; stopTimeSyncConnection clears it,
	 * so the next session chooses again.
	 */
	private void startTimeSyncConnection( AudioShareState msi )
	{
		Logger.verbose( "ms-manager", "startTimeSyncConnection  + : msi-" + msi );
		if ( timeSync == null )
		{
			if ( msi.isUsb() )
				timeSync = new UsbTimeSyncServer( UsbHelper.getInstance().getHelper() );
			else
				timeSync = new UdpTimeSyncServer();
		}
		timeSync.start( startNanos );
		Logger.verbose( "ms-manager", "startTimeSyncConnection -" );
	}

	private void stopTimeSyncConnection()
	{
		Logger.verbose( "ms-manager", "stopTimeSyncConnection +" );
		if ( timeSync != null )
			timeSync.stop();
		timeSync = null;
		Logger.verbose( "ms-manager", "stopTimeSyncConnection -" );
	}

	/**
	 * Goes to both controls; a missing primary is logged, a missing secondary is silently skipped.
	 */
	public void enableAudio( boolean enable )
	{
		Logger.verbose( "ms-manager", "enableAudio" );
		if ( mediaShare != null )
			mediaShare.setEnabled( enable );
		else
			Logger.fine( "ms-manager", "*** enableAudio - mediashare is null" );

		if ( mediaShareSub != null )
			mediaShareSub.setEnabled( enable );
	}

	/**
	 * The flag is also recorded in DebugLog. On the controls it becomes setDropWhenIdle, which a
	 * RemoteMediaShare sends as "block_audio".
	 */
	public void blockAudio( boolean block )
	{
		Logger.verbose( "ms-manager", "blockAudio" );
		DebugLog.getInstance().setBlockAudio( block );
		if ( mediaShare != null )
			mediaShare.setDropWhenIdle( block );
		else
			Logger.fine( "ms-manager", "*** blockAudio - mediashare is null" );
		if ( mediaShareSub != null )
			mediaShareSub.setDropWhenIdle( block );
	}

	/**
	 * Only the primary receives this; a RemoteMediaShare acts on it only if its video was active
	 * at start.
	 */
	public void hintVideoUpdate( boolean yesNo )
	{
		if ( mediaShare != null )
			mediaShare.setInitialBlocking( yesNo );
		else
			Logger.fine( "ms-manager", "*** hintVideoUpdate - mediashare is null" );
	}

	public void setMirroringShotInfo( MirroringShotInfo msi )
	{
		Logger.verbose( "ms-manager", "setMirroringShotInfo + : " + msi );
		if ( mediaShare != null )
			mediaShare.setConfig( msi );
		else
			Logger.fine( "ms-manager", "  setMirroringShotInfo : mediashare is null" );
		if ( mediaShareSub != null )
			mediaShareSub.setConfig( msi );
		Logger.verbose( "ms-manager", "setMirroringShotInfo -" );
	}

	/**
	 * Blocking video maps to setMuted on each control, which a RemoteMediaShare sends as
	 * "block_video".
	 */
	public void blockVideo( boolean block )
	{
		Logger.verbose( "ms-manager", "blockVideo" );
		DebugLog.getInstance().setBlockVideo( block );
		if ( mediaShare != null )
			mediaShare.setMuted( block );
		else
			Logger.fine( "ms-manager", "*** blockVideo - mediashare is null" );

		if ( mediaShareSub != null )
			mediaShareSub.setMuted( block );
		Logger.verbose( "ms-manager", "blockVideoInMediaShare - " + block );
	}


	/**
	 * Maps the requested source to one usable here. SOURCE_ALL becomes remote submix on supported
	 * models and audio hook otherwise. Remote submix on an unsupported model becomes -1. Media
	 * projection is kept, and anything else becomes audio hook. Audio hook then falls to -1
	 * without native recorder support. Example: SOURCE_ALL on an unsupported model without native
	 * support gives -1, which marks audio inactive. Both the requested and the current source are
	 * overwritten, so later readers see the resolved value.
	 */
	public void updateAudioSourceInfo( AudioShareState msi )
	{
		int requested = msi.getAudioSettings().getRequestedSource();
		int newSource;
		if ( requested == AudioUtils.SOURCE_ALL )
		{
			newSource = AudioUtils.SOURCE_AUDIO_HOOK;

			if ( AndroidVersions.DeviceQuirks.isSupportedModel() )
			{
				newSource = AudioUtils.SOURCE_REMOTE_SUBMIX;
			}
		}
		else if ( requested == AudioUtils.SOURCE_REMOTE_SUBMIX )
		{
			if ( AndroidVersions.DeviceQuirks.isSupportedModel() )
				newSource = AudioUtils.SOURCE_REMOTE_SUBMIX;
			else
				newSource = -1;
		}
		else if ( requested == AudioUtils.SOURCE_MEDIA_PROJECTION )
		{
			newSource = AudioUtils.SOURCE_MEDIA_PROJECTION;
		}
		else
		{
			newSource = AudioUtils.SOURCE_AUDIO_HOOK;
		}

		if ( newSource == AudioUtils.SOURCE_AUDIO_HOOK )
		{
			if ( !NativeAudioRecorder.isSupported() )
			{
				newSource = -1;
			}
		}
		msi.getAudioSettings().setRequestedSource( newSource );
		msi.getAudioSettings().setSource( newSource );

		Logger.verbose( "ms-manager", "updateAudioSourceInfo : requested " + requested + " -> updated " + newSource );
		if ( newSource == -1 )
		{
			msi.getAudioSettings().setActive( false );
		}
		else
		{
			msi.getAudioSettings().setActive( true );
		}
		msi.getAudioSettings().commit();
	}

	/**
	 * fullSpeed is passed straight to setPaused, and only on the primary; a RemoteMediaShare sends
	 * it as "set_speed".
	 */
	public void setMirroringFullSpeed( boolean fullSpeed )
	{
		Logger.verbose( "ms-manager", "setMirroringFullSpeed - " + fullSpeed );
		if ( mediaShare != null )
			mediaShare.setPaused( fullSpeed );
		else
			Logger.fine( "ms-manager", "*** setMirroringFullSpeed - mediashare is null" );
	}

	/**
	 * Requires initialize first, since it calls the callback set there.
	 */
	@Override
	public void onSourceChanged( AudioShareState source, int idInLocal )
	{
		source.setPort( idInLocal );
		callback.onMediaShareInfoChanged( source );
	}

	@Override
	public void onConnectionChanged( Connection c )
	{
		refreshMediaShare();
	}

	@Override
	public void onStopped()
	{
	}

	/**
	 * Only "start" responses are acted on; others are ignored. The port carried in the state is
	 * reused as the id, so it is written back unchanged.
	 */
	public void handleStartCommand( JSONObject msg ) throws JSONException
	{
		String command = msg.getString( "response" );

		if ( command.equals( "start" ) )
		{
			AudioShareState msi = AudioShareState.deserialize( msg.getString( "media_share_info" ) );
			if ( msi == null )
				throw new IllegalArgumentException( "cannot get msi" );


			onSourceChanged( msi, msi.getPort() );
		}
	}

	@Override
	public void onMediaShareChanged( MirroringShotInfo scene )
	{
		Logger.verbose( "ms-manager", "onMirroringSceneChanged + : " + scene );
		setMirroringShotInfo( scene );
		Logger.verbose( "ms-manager", "onMirroringSceneChanged -" );

	}

	/**
	 * Encoder events are forwarded to the handler given to initialize.
	 */
	@Override
	public void onVideoUpdateRequested( VideoEncoder newEncoder )
	{
		Logger.verbose( "ms-manager", "onVideoUpdateRequested from " + newEncoder );
		videoHandler.onVideoUpdateRequested( newEncoder );
	}


	@Override
	public void onEncoderStateChanged( VideoEncoder encoder, boolean running )
	{
		videoHandler.onEncoderStateChanged( encoder, running );
	}

	/**
	 * Only a LocalMediaShare is reported: its state is marked as server-started and sent out with
	 * the id the connection manager assigned.
	 */
	@Override
	public void onMediaShareStarted( int id )
	{
		Logger.config( "ms-manager", "onCMMediaShareServerStarted : " + id );
		if ( mediaShare != null )
			if ( mediaShare instanceof LocalMediaShare )// only a local media share holds the source info
			{
				AudioShareState msi = mediaShare.getSource();
				msi.setServerStarted( true );
				onSourceChanged( msi, id );
			}
			else
				Logger.error( "ms-manager", "onCMMediaShareServerStarted : not ms" );
		else
			Logger.error( "ms-manager", "onCMMediaShareServerStarted : ms is null " );
	}

	/**
	 * New transports go only to a local primary; a remote one never receives them.
	 */
	@Override
	public void onMediaShareNewConnection( Transport connection )
	{
		Logger.config( "ms-manager", "onCMMediaShareConnectionStarted : " + mediaShare );

		if ( mediaShare != null )
			if ( mediaShare instanceof LocalMediaShare )
				mediaShare.onNewConnection( connection );
			else
				Logger.error( "ms-manager", "onMediaShareNewConnection : not ms" );
		else
			Logger.error( "ms-manager", "onMediaShareNewConnection : ms is null " );
	}

}
