/*
 * Runnable that writes a firmware version string into a BatteryFragment's tv_firmversion view,
 * posted to the UI thread because it touches views.
 */
package app.concert.ticket;

import android.widget.TextView;

import com.lorrorex.enhypenapp.R;

public class FirmwareVersionUpdater implements Runnable{
        public final BatteryFragment owner;
        public final String version;

        public FirmwareVersionUpdater(BatteryFragment owner, String version) {
            this.owner = owner;
            this.version = version;
        }

        @Override
        public void run() {
            TextView tv_firmversion = (TextView)owner.getView().findViewById(R.id.tv_firmversion);
            // Layouts without the version view are left unchanged.
            if (tv_firmversion != null) {
                tv_firmversion.setText(version);
            }
        }
    }
