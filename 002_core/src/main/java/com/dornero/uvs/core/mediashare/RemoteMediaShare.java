/*
 * Stands in for a media share on the remote device: every operation becomes a JSON message of the
 * form {"media_share":{"command":..., "param1":...}} sent through RemoteManager. Calls map to
 * fixed command names; start() sends "stop", stop() sends "start_server" and flush sends
 * "refresh". The started flag, recorded when the start message is sent, decides whether
 * setInitialBlocking has any effect.
 */
package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.remote.RemoteManager;
import com.dornero.uvs.core.transport.Transport;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaShare
	implements AudioControl
{
	/**
	 * True when the state last sent by isSupported had active video.
	 */
	private boolean started = false;
	private ControlCallback listener = null;

	@Override
	public void setCallback( ControlCallback callback )
	{
		listener = callback;
	}

	@Override
	public void onNewConnection( Transport connection )
	{
		//It has no process for connection, it only sends commands to the remote side
	}

	@Override
	public AudioShareState getSource()
	{
		// The manager calls getSource only on a LocalMediaShare, so this path is not reached from
		// it.
		throw new UnsupportedOperationException( "cannot use this function" );
	}

	@Override
	public boolean isSupported( AudioShareState msi )
	{
		try
		{
			JSONObject json1 = new JSONObject();
			json1.put( "command", "start" );
			json1.put( "media_share_info", AudioShareState.serialize( msi ) );

			JSONObject json2 = new JSONObject();
			json2.put( "media_share", json1 );

			RemoteManager.getInstance().sendMessage( json2 );

			started = msi.getVideoSettings().isActive();

		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void stop()
	{
		sendCommand( "start_server" );
	}

	private void sendCommand( String command )
	{
		try
		{
			JSONObject json1 = new JSONObject();
			json1.put( "command", command );
			JSONObject json2 = new JSONObject();
			json2.put( "media_share", json1 );

			RemoteManager.getInstance().sendMessage( json2 );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Boolean parameters are sent as the strings "true" and "false" in param1.
	 */
	private void sendCommandWithParam( String command, String param )
	{
		try
		{
			JSONObject json1 = new JSONObject();
			json1.put( "command", command );
			json1.put( "param1", param );

			JSONObject json2 = new JSONObject();
			json2.put( "media_share", json1 );

			RemoteManager.getInstance().sendMessage( json2 );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void flush()
	{
		sendCommand( "refresh" );
	}

	@Override
	public void start()
	{
		sendCommand( "stop" );
	}

	@Override
	public void setEnabled( boolean enable )
	{
		sendCommandWithParam( "enable_audio", enable ? "true" : "false" );
	}

	@Override
	public void setDropWhenIdle( boolean block )
	{
		sendCommandWithParam( "block_audio", block ? "true" : "false" );
	}

	@Override
	public void setMuted( boolean block )
	{
		sendCommandWithParam( "block_video", block ? "true" : "false" );
	}

	@Override
	public void setInitialBlocking( boolean block )
	{
		// Acts only if video was active when the start message went out; otherwise the call is
		// dropped.
		if ( started )
			RemoteManager.getInstance().getChannelProvider().setInitialBlocking( block );
	}

	@Override
	public void setConfig( MirroringShotInfo scene )
	{
		sendCommandWithParam( "setinfo_ms", MirroringShotInfo.serialize( scene ) );
	}

	@Override
	public void setPaused( boolean paused )
	{
		sendCommandWithParam( "set_speed", paused ? "true" : "false" );
	}
}
