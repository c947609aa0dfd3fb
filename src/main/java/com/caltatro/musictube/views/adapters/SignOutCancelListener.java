/*
 * Cancel button of the sign-out dialog: only closes the dialog and leaves the account signed in.
 */
package com.caltatro.musictube.views.adapters;

import android.content.DialogInterface;

final class SignOutCancelListener implements DialogInterface.OnClickListener {

    final LibraryPanel panel;

    SignOutCancelListener(LibraryPanel paramLibraryPanel) {
        this.panel = paramLibraryPanel;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
