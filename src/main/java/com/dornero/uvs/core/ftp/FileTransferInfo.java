package com.dornero.uvs.core.ftp;

/**
 * @class FileTransferInfo
 * @brief FileTransfer request of the sink: activation and transport name as parsed, and the
 * port of the FTP server that answers it.
 */
public class FileTransferInfo {
	private boolean activation = false;
	private String transportName = null;
	private int port = 0;

	public void setActivation(boolean activation) {
		this.activation = activation;
	}

	/**
	 * @return true when the sink asked to start the file transfer
	 */
	public boolean isEnabled() {
		return activation;
	}

	public void setTransportName(String transportName) {
		this.transportName = transportName;
	}

	public String getTransportName() {
		return transportName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "FileTransferInfo [activation=" + activation + ", transport=" + transportName + ", port=" + port + "]";
	}
}
