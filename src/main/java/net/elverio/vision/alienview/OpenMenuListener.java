/*
 * Click handler for the crank glyph. It opens the options menu that AlienActivity builds and
 * handles.
 */
package net.elverio.vision.alienview;

import android.view.View;

final class OpenMenuListener implements View.OnClickListener {
    final DrawOnTop drawView;

    OpenMenuListener(DrawOnTop view) {
        drawView = view;
    }

    @Override
    public final void onClick(View v) {
        drawView.activity.openOptionsMenu();
    }
}
