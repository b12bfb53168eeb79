/*
 * Relays a view click to a DialogInterface listener, handing it the owning AlertPopup as the
 * dialog and the id of the clicked view as which.
 */
package app.popup;

import android.content.DialogInterface;
import android.view.View;

public class AlertClickListener implements View.OnClickListener {
    public final DialogInterface.OnClickListener listener;
    public final AlertPopup owner;

    public AlertClickListener(AlertPopup owner, DialogInterface.OnClickListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        this.listener.onClick(this.owner, view.getId());
    }
}
