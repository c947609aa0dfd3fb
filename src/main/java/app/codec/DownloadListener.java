/*
 * Callback receiving numbered download events, each with a value and an optional payload.
 */
package app.codec;

public interface DownloadListener {
    public void onEvent(Object sender, int event, int value, Object data);
}
