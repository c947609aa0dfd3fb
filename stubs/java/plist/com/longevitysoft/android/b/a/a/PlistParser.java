/*
 * Stand-in for the obfuscated XML plist library's parser: hands on to dd-plist and gives the root
 * dictionary, or null when the bytes are not a plist with a dictionary at its root.
 */
package plist.com.longevitysoft.android.b.a.a;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

public final class PlistParser {
	public static e parse(byte[] data, int length) {
		try {
			byte[] bytes = new byte[length];
			System.arraycopy(data, 0, bytes, 0, length);
			NSObject root = PropertyListParser.parse(bytes);
			return root instanceof NSDictionary ? new e((NSDictionary) root) : null;
		} catch (Exception ex) {
			return null;
		}
	}
}
