/*
 * Writes bytes to a file while counting them. Once the count passes the next report mark, it fires
 * a Bytes property change with the previous and new totals. Listeners register per property
 * through add/removePropertyChangeListener.
 */
package download.cryply.xfsuploader;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReportingOutputStream extends OutputStream{
	
	private FileOutputStream fileStream;
	private long byteCount = 0;
	private long lastByteCount = 0;
	private long updateInterval = 1024;
	private long nextReport = updateInterval;
	
	public static final String BYTES_PROP = "Bytes";
	
	
	private PropertyChangeSupport changer = new PropertyChangeSupport(this);
	
	public ReportingOutputStream( File file ) throws IOException {
		fileStream = new FileOutputStream(file);
	}
	
	/**
	 * This resets the mark to the interval itself, not to the current count plus the interval, so
	 * it belongs before the first write.
	 */
	public void setUpdateInterval( long value ) {
		updateInterval = value;
		nextReport = updateInterval;
	}
	
	public void write(int b) throws IOException {
		byte[] buffer = new byte[1];
		buffer[0] = (byte)(b & 0xff);
		write(buffer, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		fileStream.write(b, off, len);
		byteCount += len;
		// The mark moves one interval per write, so with interval 1024 and 4096-byte writes every
		// write reports: 4096 > 1024, then 8192 > 2048.
		if (byteCount > nextReport) {
			changer.firePropertyChange(BYTES_PROP, lastByteCount, byteCount);
			lastByteCount = byteCount;
			nextReport += updateInterval;
		}
	}

	public void close() throws IOException {
		if (fileStream != null) {
			fileStream.close();
			fileStream = null;
		}
	}
	
	public void removePropertyChangeListener(String property, PropertyChangeListener listener ) {
		changer.removePropertyChangeListener(property, listener);
	}
	
	public void addPropertyChangeListener(String property, PropertyChangeListener listener ) {
		changer.addPropertyChangeListener(property, listener);
	}
	
	
}
