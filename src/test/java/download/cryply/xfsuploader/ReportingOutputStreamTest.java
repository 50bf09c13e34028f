/*
 * Writes 4097 bytes, eight 512-byte blocks plus one byte, and records each property-change report
 * as old>new byte counts. As expected here, reports come at 1536, 2560 and 3584, and then at 4097
 * once the last byte is written and the stream is closed.
 */
package download.cryply.xfsuploader;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ReportingOutputStreamTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void writesTheFileAndReportsBytesAsTheyPass() throws Exception {
		File file = temp.newFile();
		List<Object> reports = new ArrayList<Object>();
		ReportingOutputStream out = new ReportingOutputStream(file);
		out.addPropertyChangeListener(ReportingOutputStream.BYTES_PROP,
				e -> reports.add(e.getOldValue() + ">" + e.getNewValue()));
		for (int i = 0; i < 8; i++)
			out.write(new byte[512], 0, 512);
		out.write(7);
		out.close();

		assertEquals(List.of("0>1536", "1536>2560", "2560>3584", "3584>4097"), reports);
		assertEquals(4097, Files.size(file.toPath()));
	}
}
