/*
 * Forwards the answers of a comment page load to the CommentsView. A failed load is passed on as
 * null data, so onCommentsLoaded still clears its loading flag.
 */
package com.caltatro.musictube.views.playing;

import com.caltatro.musictube.data.YouTubeLoader;

final class CommentFetchCallback implements YouTubeLoader.Callback {
    final CommentsView commentsView;

    CommentFetchCallback(CommentsView commentsView) {
        this.commentsView = commentsView;
    }

    public final void onResult(Object loader, int type, Object data) {
        commentsView.onCommentsLoaded(loader, data);
    }

    public final void onError(Object loader, String error) {
        commentsView.onCommentsLoaded(loader, null);
    }
}
