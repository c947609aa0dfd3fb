package app.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import com.caltatro.musictube.MainActivity;

/**
 * Static file helpers for the app's folders. Every folder may be null (storage not mounted): reads
 * then give null, 0, false or an empty list, and writes do nothing.
 */
public final class FileUtil {

	/**
	 * Returns the whole file, or null when it is missing or cannot be read.
	 */
	public static ByteReader readFile(String dir, String name) {
		// A null folder means storage is not mounted, so the read gives null.
		if (dir == null) return null;
		File file = new File(dir, name);
		if (!file.isFile()) return null;
		try {
			// The array is sized from the length at open time, which the cast limits to int.
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					// A file that shrinks during the read stops the loop; the array keeps its full
					// length with zeros at the tail.
					if (n < 0) break;
					read += n;
				}
			} finally {
				in.close();
			}
			return new ByteReader(data, data.length, data.length);
		} catch (Throwable t) {
			return null;
		}
	}

	public static void writeFile(ByteWriter writer, String dir, String name) {
		writeFile(writer.getBuffer(), writer.getSize(), dir, name);
	}

	public static void writeFile(byte[] data, int length, String dir, String name) {
		write(data, 0, length, dir, name, false);
	}

	public static void appendBytes(byte[] data, int offset, int length, String dir, String name) {
		write(data, offset, length, dir, name, true);
	}

	private static void write(byte[] data, int offset, int length, String dir, String name, boolean append) {
		if (dir == null) return;
		// The parent folder is created first so that opening the stream does not fail on a missing
		// path.
		makeDirs(dir);
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name), append);
			try {
				out.write(data, offset, length);
			} finally {
				out.close();
			}
		} catch (Throwable t) {
			// Write failures are only printed, so callers get no signal that the file is missing
			// or short.
			t.printStackTrace();
		}
	}

	public static boolean fileExists(String dir, String name) {
		return dir != null && new File(dir, name).exists();
	}

	public static int fileSize(String dir, String name) {
		return dir == null ? 0 : (int) new File(dir, name).length();
	}

	public static File[] listFiles(String dir) {
		File[] files = dir == null ? null : new File(dir).listFiles();
		// File.listFiles gives null for a missing path or a plain file; an empty array lets
		// callers loop without a check.
		return files == null ? new File[0] : files;
	}

	public static void deleteFile(String dir, String name) {
		if (dir != null) new File(dir, name).delete();
	}

	public static void deleteDir(String dir) {
		// File.delete removes only an empty folder; deleteAll empties it first.
		if (dir != null) new File(dir).delete();
	}

	/**
	 * Deletes everything inside the folder, which itself stays.
	 */
	public static void deleteAll(String dir) {
		for (File file : listFiles(dir)) {
			// Subfolders are emptied before their own delete, since File.delete fails on a folder
			// that still holds files.
			if (file.isDirectory()) deleteAll(file.getPath());
			file.delete();
		}
	}

	public static void makeDirs(String dir) {
		if (dir != null) new File(dir).mkdirs();
	}

	/**
	 * Reads a file shipped in the app's assets as UTF-8 text; null on any error.
	 */
	public static String readBundled(String asset) {
		try {
			InputStream in = MainActivity.getInstance().getAssets().open(asset);
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// read returns -1 at the end, which ends the loop.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}
}
