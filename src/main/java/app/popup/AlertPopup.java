/*
 * Builds a simple alert dialog from layout_alert with title, message, cancel and confirm text
 * views. Title and cancel start hidden; setTitle reveals the title, and setConfirmButton labels
 * confirm and routes its clicks, with this popup and the view id, to the given listener.
 */
package app.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorrorex.enhypenapp.R;

public class AlertPopup extends AppCompatDialog implements DialogInterface {
    public TextView cancelView;
    public TextView confirmView;
    public TextView messageView;
    public TextView titleView;

    public AlertPopup(Context context) {
        super(context, 0);
        this.setContentView(R.layout.layout_alert);
        this.titleView = (TextView)this.findViewById(R.id.tv_alert_title);
        this.messageView = (TextView)this.findViewById(R.id.tv_alert_message);
        this.cancelView = (TextView)this.findViewById(R.id.tv_alert_cancel);
        this.confirmView = (TextView)this.findViewById(R.id.tv_alert_confirm);
        // Without a setTitle call the title stays gone, and nothing in this class makes the cancel
        // view visible again.
        this.titleView.setVisibility(View.GONE);
        this.cancelView.setVisibility(View.GONE);
    }

    public void setConfirmButton(int textRes, DialogInterface.OnClickListener listener) {
        this.confirmView.setText(textRes);
        this.confirmView.setOnClickListener(new AlertButtonAdapter(this, listener));
    }

    @Override
    public void setTitle(int titleRes) {
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(titleRes);
    }
}
