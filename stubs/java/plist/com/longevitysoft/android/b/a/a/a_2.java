/*
 * Stand-in for the obfuscated XML plist library's array node
 * (plist.com.longevitysoft.android.b.a.a.a_2), handing on to dd-plist's NSArray.
 */
package plist.com.longevitysoft.android.b.a.a;

import com.dd.plist.NSArray;

public class a_2 {
	final NSArray array;

	a_2(NSArray array) {
		this.array = array;
	}

	public int size() {
		return array.count();
	}

	public Object a(int index) {
		return e.wrap(array.objectAtIndex(index));
	}
}
