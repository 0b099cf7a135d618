package com.dornero.uvs.core.ftp;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * @class DataConnection
 * @brief DataConnection class holds the control socket and the passive mode
 * data socket of an FTP session.
 * @details It sends replies and reads commands over the control socket, and
 * sends and receives files over the data socket.
 */
public class DataConnection{
	/**
	 * Buffer size used for socket and file transfers.
	 * This is set to 64KB 
	 */
	private int bufferSize = 65536;
	private String charset = "UTF-8";
	/**
	 * It calls accept() method to check the connection between the client and the server. 
	 */
	private ServerSocket passiveServer;
	/**
	 * This socket is used to transfer data.
	 * It is initialized by accepting on the passive server socket
	 */
	private Socket dataSocket;
	/**
	 * The control socket of the session.
	 * Commands are read and replies are sent through this socket.
	 */
	private Socket controlSocket;
	/**
	 * Reader kept over the control socket so that buffered commands are not lost.
	 */
	private BufferedReader controlReader;
	
	
	/**
	 * @param socket, the control socket for this connection
	 */
	public DataConnection(Socket socket){
		this.controlSocket = socket;
	}

	/**
	 * It closes the controlSocket.
	 * 
	 */
	public void closeControlSocket(){
		try {
			if (controlSocket != null){
				controlSocket.close();
				controlSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a line of text to the control socket.
	 * 
	 * @param String contains data that will go to the control channel
	 */
	public void sendLine(String string){
		byte[] bytes;
		try {
			bytes = string.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		    bytes = string.getBytes();
		}
		
		writeBytes(bytes);
	}
	
	/**
	 * Writes a set of bytes to the control socket.
	 * 
	 * @param bytes, array of bytes to write
	 */
	private void writeBytes(byte[] bytes){
	
		if(controlSocket == null){
			Log.e("UFTP", "Invalid Data Socket...");
			return ;
		}
		try {
			BufferedOutputStream os = new BufferedOutputStream(controlSocket.getOutputStream(), bufferSize);
			os.write(bytes);
			os.flush();	
			
		} catch (IOException e) {
			e.printStackTrace();
			// if there's a problem writing, close control connection
			closeControlSocket();
		}
	}
	
	public String readControlLine() {

		String readedString = "";
		if( controlSocket == null ){
			Log.e( "UFTP", "Invalid Data Socket...");
			return readedString;
		}
		 
		BufferedReader buf = controlReader;
		try {
			
			if (buf == null) {
				buf = new BufferedReader( new InputStreamReader( controlSocket.getInputStream()), 8192);
				controlReader = buf;
			}

		} catch (IOException e) {
			e.printStackTrace();
			closeControlSocket();
			return readedString;
		}
		
		try {
			readedString = buf.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			closeControlSocket();
		}

		return readedString;
	}
	
	
	
	/**
	 * Closes the passive mode server socket
	 */
	private void closePassiveServer(){
		if (passiveServer != null){
			
			try {
				passiveServer.close();
				passiveServer = null;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Closes the dataSocket
	 */
	public void closeDataSocket(){
		
		try {
			if (dataSocket != null){
				dataSocket.close();
				dataSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Start up a new passive mode server
	 * @return, the port number the passive mode server is listening on otherwise 0
	 */
	public int openPassiveServer(){
		
		try {
			closePassiveServer();
			passiveServer = new ServerSocket(0, 5);
			return passiveServer.getLocalPort();
		} catch (IOException e) {
			e.printStackTrace();
			// close socket and swallow exception
			closePassiveServer();
			return 0;
		}
	}
	
	/**
	 * Instructs the passive mode server to accept
	 * @return, true if the connection has been established otherwise false
	 */
	public boolean acceptDataConnection(){
		try {
			dataSocket = passiveServer.accept();
		} catch (IOException e) {
			e.printStackTrace();
			closePassiveServer();
			return false;
		}
		closePassiveServer();
		return true;
		
	}
	/**
	 * 
	 * @return the local address of the control socket
	 */
	public InetAddress getLocalAddress(){
		return controlSocket.getLocalAddress();
	}
	
	/**
	 * Writes data to the data socket
	 * @param data A buffer containing the data bytes
	 * @param offset The start offset of the data
	 * @param length the number of bytes to send
	 * @return false if an exception was encountered during write
	 */
	public boolean sendData(byte[] data, int offset, int length){
		if(dataSocket == null){
			Log.e("UFTP", "Invalid Data Socket...");
			return false;
		}
		
		try {
			dataSocket.getOutputStream().write(data, offset, length);
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("UFTP", "Error send Data...");
			// socket closed during write
			return false;
		}
		return true;
	}
	
	/**
	 * Writes data to the data socket
	 * @param data
	 * @param length
	 * @return false if an exception was encountered during write
	 */
	public boolean sendData(byte[] data, int length){
		return sendData( data, 0, length);
	}
	
	public boolean sendDataText(String str){
		try {
			byte[] data = str.getBytes(charset);
			return this.sendData(data, 0, data.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Sends a file to the client via the datasocket
	 * @param resolvedFile, the file to send
	 * @throws Exception
	 */
	public void sendFile( File resolvedFile ) throws Exception{
	    FileInputStream fis = null;
	    try {	
	        
	    	if( !resolvedFile.exists() ){
	    		throw new Exception( "550 File does not exist\r\n");
	    	}else if (!resolvedFile.canRead()){
	    		throw new Exception( "550 File can not read\r\n");
	    	}
	    	
	        try {
	            fis = new FileInputStream( resolvedFile );
	        } catch (FileNotFoundException e1) {
	            throw new Exception( "550 File not found\r\n");
	        } catch (IOException e) {
	            throw new Exception( "425 Network error\r\n");
	        }
	        
	        // this can be abstracted out
	        try {
	            byte[] dataBuffer = new byte[bufferSize];
	            int bt;
	            

	            while( (bt = fis.read(dataBuffer)) != -1 ){
	                
	                if (sendData( dataBuffer, bt ) == false){
	                    // send error
	                    throw new Exception( "426 Data socket error\r\n");
	                }
                    
	            }	            
	            

	        } catch( FileNotFoundException e ){
	            throw new Exception( "550 File not found\r\n");
	        } catch (IOException e) {
	            throw new Exception( "425 Network error\r\n");
	        }
	    }
	    finally {
	        if( fis != null ){
	            try {
	                fis.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	/**
	 * Read data from the data connection, up to but not exceeding buffer size.
	 * 
	 * @param data is an input buffer.
	 * @return -1 at the end of the stream, -2 for fail to open socket,
	 * 		   0 for fail to read data, otherwise the number of read bytes.
	 */
	public int receiveData(byte[] data){

		if( dataSocket == null){
		    Log.d("UFTP","Inavalid socket...");
			return -2;
		}
		if( !dataSocket.isConnected()){
		    Log.d("UFTP","unconnected socket...");
			return -2;
		}
		try{
		    int bytesRead = 0;
		    InputStream is = dataSocket.getInputStream();
		 
		     // read again while nothing was read
		    do {
		    	bytesRead = is.read(data, 0, data.length);
		    	if (bytesRead != 0) {
		    		return bytesRead;
		    	}
		    } while (bytesRead != -1);

		    return -1;
		}catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * This method receives file from the client via the dataSocket
	 * @param resolvedFile, the file to write
	 * @throws Exception, when an error occurs when receiving the files
	 */
	public void receiveFile( File resolvedFile) throws Exception {
	    FileOutputStream fos = null;
	    try {
	        
	        try {
	            fos = new FileOutputStream( resolvedFile );
	        } catch (FileNotFoundException e1) {
	            throw new Exception( "451 Couldn't open file\r\n");
	        } catch (IOException e) {
	            throw new Exception( "425 Network error\r\n");
	        }
	        
	        // this can be abstracted out
	        try {
	            byte[] dataBuffer = new byte[bufferSize];
	            int bt;
	            
	            while(true)
	            {
		            bt = receiveData(dataBuffer);
		            if( bt == -1 ){
		                break;
		            }
		            else if (bt == 0){
		            	throw new Exception( "426 Couldn't receive data\r\n");
		            }
		            else if (bt == -2){
		            	throw new Exception( "425 Couldn't connect data socket\r\n");
		            }
	                
                    try{
                    	fos.write(dataBuffer, 0, bt);
                    	fos.flush();
                    }
                    catch (IOException e)
                    {
        	            Log.e("UFTP", e.getMessage());
        	            throw new Exception( "452 File IO problem\r\n");
                    }
	            }	            
	            

	        } catch (FileNotFoundException e) {
	            throw new Exception( "451 Couldn't open file\r\n");
	        } catch (IOException e) {
	            throw new Exception( "425 Network error\r\n");
	        }
	    }
	    finally {
	        if( fos != null ){
	            fos.close();
	        }
	    }
	}

}
