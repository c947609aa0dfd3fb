/*
 * Stand-in for the obfuscated XML plist library's dictionary node
 * (plist.com.longevitysoft.android.b.a.a.e), handing on to dd-plist's NSDictionary.
 */
package plist.com.longevitysoft.android.b.a.a;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class e {
	final NSDictionary dict;

	e(NSDictionary dict) {
		this.dict = dict;
	}

	/** The child of that key, as a dictionary, array or string node; null if missing. */
	@SuppressWarnings("unchecked")
	public <T> T a(String key) {
		return (T) wrap(dict.objectForKey(key));
	}

	public PlistString b(String key) {
		NSObject value = dict.objectForKey(key);
		return value == null ? null : new PlistString(value);
	}

	public a_2 d(String key) {
		return a(key);
	}

	static Object wrap(NSObject value) {
		if (value instanceof NSDictionary) return new e((NSDictionary) value);
		if (value instanceof NSArray) return new a_2((NSArray) value);
		return value == null ? null : new PlistString(value);
	}
}
