/*
 * Confirm button of the sign-out dialog: clears account data and cached lists, then rebuilds the
 * panel at the accounts page.
 */
package com.caltatro.musictube.views.adapters;

import android.content.DialogInterface;

final class SignOutConfirmListener implements DialogInterface.OnClickListener {

    final LibraryPanel panel;

    SignOutConfirmListener(LibraryPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        panel.clearAccountData();
        panel.viewState = panel.stateAccounts;
        panel.updateView();
    }
}
