/*
 * Stand-in for the Smaato ads SDK's BaseView: the view type of its banners.
 */
package com.smaato.soma;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseView extends FrameLayout {
	public BaseView(Context context) {
		super(context);
	}
}
