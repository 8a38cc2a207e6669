/*
 * Dialog button listener whose click does nothing; it keeps the Game it was built with.
 */
package com.lanveria.enginelnbenxiqp.main;

import android.content.DialogInterface;

class GameNoOpClickListener implements DialogInterface.OnClickListener {
    final Game game;

    GameNoOpClickListener(Game game) {
        this.game = game;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
