/*
 * Writes bytes to a file while counting them, and fires a "Bytes" property change carrying the old
 * and new totals to registered listeners once the count passes each reporting threshold.
 */
package ir.solmevan.xfsuploader;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReportingOutputStream extends OutputStream {

    public static final String BYTES_PROP = "Bytes";
    private long byteCount = 0;
    private long lastByteCount = 0;
    private long updateInterval = 1024;
    private long nextReport = updateInterval;
    private PropertyChangeSupport changer = new PropertyChangeSupport(this);
    private FileOutputStream fileStream;

    public ReportingOutputStream(final File fileName) throws IOException {
        this.fileStream = new FileOutputStream(fileName);
    }

    /**
     * Resets the threshold to the interval itself, ignoring bytes already counted, so call it
     * before writing.
     */
    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        nextReport = this.updateInterval;
    }

    public void write(int b) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = (byte) (b & 0xff);
        this.write(buf, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        fileStream.write(buf, off, len);
        byteCount += len;
        // The threshold advances by one interval per report, not past the count. With interval
        // 1024 and 4096-byte writes, the first write reports and moves the threshold to 2048, and
        // every later write still reports.
        if (byteCount > nextReport) {
            changer.firePropertyChange(BYTES_PROP, lastByteCount, byteCount);
            lastByteCount = byteCount;
            nextReport += updateInterval;
        }
    }

    @Override
    public void close() throws IOException {
        // Setting the stream to null makes a second close do nothing.
        if (fileStream != null) {
            this.fileStream.close();
            this.fileStream = null;
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changer.removePropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changer.addPropertyChangeListener(propertyName, listener);
    }
}
