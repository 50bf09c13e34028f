/*
 * Writes bytes to a file and counts them. As the running total grows, it fires Bytes
 * property-change events carrying the previously reported total and the new total as Long values,
 * so listeners can track progress.
 */
package in.jalnorel.xfsuploader;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReportingOutputStream extends OutputStream {
	private FileOutputStream fileStream;
	private long byteCount = 0;
	private long lastByteCount = 0;
	private long updateInterval = 1024;
	private long nextReport = updateInterval;
	private PropertyChangeSupport changer = new PropertyChangeSupport(this);

	public final static String BYTES_PROP = "Bytes";

	/**
	 * Resets the threshold to one interval counted from zero, not from the bytes already written,
	 * so it belongs before the first write.
	 */
	public void setUpdateInterval(long interval) {
		this.updateInterval = interval;
		nextReport = updateInterval;
	}

	public ReportingOutputStream(File f) throws IOException {
		fileStream = new FileOutputStream(f);
	}

	public void write(int b) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = (byte) (b & 0xFF);
		write(buf, 0, 1);
	}

	public void write(byte[] buf, int o, int l) throws IOException {
		fileStream.write(buf, o, l);
		byteCount += l;
		// nextReport moves by only one interval per firing write, so large writes leave it behind
		// the total. With interval 1024 and 4096-byte writes, the first write fires at 4096 and
		// moves nextReport to 2048, so every later write fires too.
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

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		changer.removePropertyChangeListener(propertyName, listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		changer.addPropertyChangeListener(propertyName, listener);
	}
}
