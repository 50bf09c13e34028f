/*
 * Writes bytes to a file while counting them, and notifies listeners of the Bytes property as the
 * count grows. Both write methods funnel into the array form, which fires a change from the last
 * reported count to the current one whenever the total passes the next threshold. Listeners run on
 * the writing thread.
 */
package com.galvivio.xfsuploader;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReportingOutputStream extends OutputStream {
	  public static final String BYTES_PROP = "Bytes";
	  private FileOutputStream fileStream;
	  private long byteCount = 0;
	  private long lastByteCount = 0;
	  private long updateInterval = 1024; // update every 1K
	  private long nextReport = updateInterval;
	  private PropertyChangeSupport changer = new PropertyChangeSupport(this);

	  public ReportingOutputStream(File file) throws IOException {
	    fileStream = new FileOutputStream(file);
	  }

	  public void setUpdateInterval(long newInterval) {
	    updateInterval = newInterval;
	    nextReport = updateInterval;
	  }

	  public void write(int oneByte) throws IOException {
	    byte[] buffer = new byte[1];
	    buffer[0] = (byte) (oneByte & 0xff);
	    write(buffer, 0, 1);
	  }

	  public void write(byte[] buffer, int offset, int length) throws IOException  {
	    fileStream.write(buffer, offset, length);
	    byteCount += length;
	    // The threshold moves one interval per report, not past the count. With 1024, a single
	    // 3000-byte write reports 0 to 3000 and sets the next mark to 2048, so the following write
	    // reports again.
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

	  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) 	  {
	    changer.removePropertyChangeListener(propertyName, listener);
	  }

	  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) 	  {
	    changer.addPropertyChangeListener(propertyName, listener);
	  }
	}
