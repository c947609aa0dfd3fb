package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class FileUtilTest {
	@Test
	public void writeAppendReadAndNullFolder() throws Exception {
		// "/inner" does not exist yet, so writeFile has to create the folder.
		String dir = Files.createTempDirectory("fileutil").toString() + "/inner";
		ByteWriter writer = new ByteWriter(16);
		writer.writeInt(126);
		writer.writeString("caf\u00e9");
		FileUtil.writeFile(writer, dir, "meta.info");
		ByteReader reader = FileUtil.readFile(dir, "meta.info");
		assertEquals(126, reader.readInt());
		assertEquals("caf\u00e9", reader.readString());

		// Appends 3 bytes from offset 1 ("abc"), so the file grows by exactly 3.
		FileUtil.appendBytes("xabc".getBytes(), 1, 3, dir, "meta.info");
		assertEquals(writer.getSize() + 3, FileUtil.fileSize(dir, "meta.info"));
		// deleteAll removes the files but keeps the folder itself.
		FileUtil.deleteAll(dir);
		assertFalse(FileUtil.fileExists(dir, "meta.info"));
		assertTrue(new java.io.File(dir).isDirectory());

		// A null folder reads as missing and lists as empty, and writing to it must not throw.
		assertNull(FileUtil.readFile(null, "meta.info"));
		assertFalse(FileUtil.fileExists(null, "meta.info"));
		assertEquals(0, FileUtil.listFiles(null).length);
		FileUtil.writeFile(writer, null, "meta.info");
	}
}
