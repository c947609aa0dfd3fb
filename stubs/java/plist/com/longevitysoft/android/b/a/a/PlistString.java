/*
 * Stand-in for the obfuscated XML plist library's string node: a() gives the value as text.
 */
package plist.com.longevitysoft.android.b.a.a;

import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public class PlistString {
	final NSObject value;

	PlistString(NSObject value) {
		this.value = value;
	}

	public String a() {
		return value instanceof NSString ? ((NSString) value).getContent() : value.toString();
	}
}
