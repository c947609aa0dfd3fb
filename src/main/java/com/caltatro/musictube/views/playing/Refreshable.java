/*
 * Implemented by views that reload their content on demand, such as CommentsView.
 */
package com.caltatro.musictube.views.playing;

public interface Refreshable {
	void refresh();
}
