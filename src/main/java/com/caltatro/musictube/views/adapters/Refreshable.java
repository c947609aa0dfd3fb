/*
 * Lets LibraryPanel trigger a reload of either page type.
 */
package com.caltatro.musictube.views.adapters;

public interface Refreshable {

    public void refresh();

}
