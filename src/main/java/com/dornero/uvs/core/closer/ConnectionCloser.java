/*
 * Closes UvsConnection objects on background threads so the caller does not block on the shutdown.
 * close marks the connection silent and stops it, and stopInBackground only stops it.
 * closeWithReason first tells the peer why the connection is closing, then stops it. The message
 * format depends on the sink's isAdvancedDisconnection flag. Reason text comes from the sink's UI
 * string table, or from a LocaleReasons entry when the sink has none. One instance is created
 * eagerly and shared through getInstance.
 */
package com.dornero.uvs.core.closer;

import android.util.Log;

import com.dornero.uvs.carlink.engine.LocaleReasons;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.connection.UvsConnection;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectionCloser
{
	private static ConnectionCloser INSTANCE = new ConnectionCloser();
	private ConnectionCloser(){}
	

	public static ConnectionCloser getInstance()
	{
		return INSTANCE;
	}

	private class CloseThread extends Thread
	{
		UvsConnection connection = null;
		
		public CloseThread( UvsConnection con )
		{
			this.connection = con;
		}
		
		@Override
		public void run()
		{
			if( null != connection )
		{
			closeNow(this.connection);
		}

		}
	}
	
	/**
	 * Runs on a CloseThread. setSilent is called before stop, unlike StopThread, which only calls
	 * stop.
	 */
	private void closeNow( UvsConnection con )
	{
		con.setSilent(true);
		con.stop();
	}

	
	private class StopThread extends Thread
	{
		UvsConnection connection = null;
		
		public StopThread( UvsConnection con )
		{
			this.connection = con;
		}
		
		@Override
		public void run()
		{
			if( null != connection )
		{
				connection.stop();
		}

		}
	}	

	public void close( UvsConnection con )
	{
		Log.i("UVSConnectionCloser", "close " + con );
		Thread t = new CloseThread(con);
		t.start();
	}

	/**
	 * With isDialCloseFlag the caller waits up to 1000 ms for the close thread, and an interrupt
	 * just ends the wait. On the server-message path, stop runs on a Timer after the thread ends,
	 * so the connection may still be open when join returns.
	 */
	public void closeWithReason( UvsConnection con, boolean silent, int reason, boolean isDialCloseFlag)
	{
		Log.i("UVSConnectionCloser", "closeWithReason( r: "+ reason + " ) " + con );
		Thread t = null;
		// The sink info chooses the protocol: the advanced path sends a data request carrying the
		// raw reason code, and the other path sends a string request with code 1 or -1.
		if(con.getSinkInfo().isAdvancedDisconnection() == true ) {
			t = new CloseWithAdvancedReasonThread(con, silent, reason);
		}else{
			t = new CloseWithServerMessageThread(con, silent, reason);
		}
		t.start();
		
		if ( isDialCloseFlag ) 
		{
			try 
		{
				Log.i("UVSConnectionCloser", "closeWithReason - wait 1");
				t.join( 1000 );
				Log.i("UVSConnectionCloser", "closeWithReason - wait 2");
		} 
			catch (InterruptedException e) 
			{
		}
	}
	}

	/**
	 * The code sent defaults to 1 and becomes -1 for reasons 3, 4, 5 and 8. For example, reason 5
	 * sends code -1 with reasonText(5), and reason 2 sends code 1.
	 */
	private class CloseWithServerMessageThread extends Thread
	{
		UvsConnection connection = null;
		String reason = null;
		boolean silent = false;
		int code = 0;
		
		public CloseWithServerMessageThread( UvsConnection con, boolean silent, int reason )
		{
			Log.i("UVSConnectionCloser", "CloseWithReasonThread - reason : "+ reason );
			this.connection = con;
			this.code = 1;
			this.silent = silent;
			
			// The text is looked up from the original reason number, not from the mapped code.
			this.reason = reasonText( con, reason );
			
			if( reason == 4 )
				this.code = -1;
			else if( reason == 5 )
				this.code = -1;
			else if( reason == 3 )
				this.code = -1;
			else if( reason == 8 )
				this.code = -1;
			
			// This runs on the caller's thread before start. A false argument leaves the
			// connection's current silent setting unchanged.
			if( silent )
				con.setSilent(silent);			
		}
		
		@Override
		public void run()
		{
			closeWithServerMessage( this.code, this.reason );
		}
		
		public boolean closeWithServerMessage( int code, String reason )
		{
			Log.i("UVSConnectionCloser", "closeWithServerMessage ++ : code(" + code + "), reason(" + reason + "), silent("+ silent +")" );

			this.connection.getSender().sendStringRequest(code, reason, true, 1000 );
			
			// stop runs on a new Timer thread 50 ms after sendStringRequest returns, so this method
			// returns before the connection has stopped.
			final Timer closeTimer = new Timer();
			closeTimer.schedule( new TimerTask() { 
				@Override
				public void run() {
					Log.i("UVSConnectionCloser", "Connection Close" );
				  connection.stop();
				  closeTimer.cancel();
				}
			}, 50);
			
			Log.i("UVSConnectionCloser", "closeWithServerMessage -- " );
			
			return true;
		}
	}

	/**
	 * code is the reason itself. The silent field passed to sendDataRequest is true except for
	 * reason 1. silentFlag keeps the caller's value, which is only logged and applied through
	 * setSilent.
	 */
	private class CloseWithAdvancedReasonThread extends Thread
	{
		UvsConnection connection = null;
		String reason = null;
		boolean silent = true;
		boolean silentFlag = false;
		int code = 0;

		public CloseWithAdvancedReasonThread( UvsConnection con, boolean _silent, int reason )
		{
			this.connection = con;
			this.silentFlag = _silent;
			this.code = reason;

			this.reason = reasonText( con, reason );
			if( reason == 1 )
				silent = false;

			if( _silent )
				con.setSilent(this.silentFlag);
		}

		@Override
		public void run()
		{
			closeWithAdvancedReason( this.code, this.reason, this.silent);
		}

		public boolean closeWithAdvancedReason( int code, String reason, boolean silent)
		{
			Log.i("UVSConnectionCloser", "closeWithAdvancedReason ++ : code="+ code +", silent=" + silentFlag + ", reason=" + reason );

			this.connection.getSender().sendDataRequest( this.connection.getSinkInfo(), code, reason, silent, true, 1000 );

			// If the connection is already closing, stop is not called a second time.
			if(!this.connection.isClosing()) {
				this.connection.stop();
			}else{
				Log.e("UVSConnectionCloser", "closeWithAdvancedReason : DO NOT CALL UVSConnection.stop() " );
			}
			
			Log.i("UVSConnectionCloser", "closeWithAdvancedReason -- " );
			
			return true;
		}
	}
	
	public void stopInBackground( UvsConnection con )
	{
		Thread t = new StopThread(con);
		t.start();
	}
	
	/**
	 * When the sink has no UI string table, a fresh LocaleReasons entry supplies the text instead.
	 */
	private String reasonText( UvsConnection con, int code )
	{
		UIConstants.UIString s = con.getSinkInfo().getUiString();
		if( null == s )
			s = LocaleReasons.createEntry();
		
		return s.getReason( code );
	}
}
