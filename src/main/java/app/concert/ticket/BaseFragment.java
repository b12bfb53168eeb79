/*
 * Shared base for the app's screens: it inflates each screen's layout into a common frame, sends
 * the frame's header clicks to one listener, and keeps the header battery indicator in step with
 * the connected device. In onActivityCreated it adds itself to the DeviceConnector singleton's
 * listener list, and onDestroy removes it, so device callbacks reach a fragment only between those
 * two points. Callbacks are posted with runOnUiThread before they touch views. Subclasses call
 * inflateContent from onCreateView, then super.onActivityCreated before setTitleText or
 * setBackButtonVisible, since both read getView().
 */
package app.concert.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;

import app.bluetooth.DeviceConnector;
import app.fragment.FragmentNavigator;
import ble.scan.model.OtaDevice;

public class BaseFragment extends Fragment implements DeviceConnector.ConnectionStateListener {

    /**
     * Set in onActivityCreated from the frame's fl_loading view, so showLoading and hideLoading
     * must not run before that.
     */
    public View loadingView;

    /**
     * Root of the shared frame built by inflateContent, with the screen's own layout nested inside
     * it.
     */
    public View contentView;

    /**
     * One listener serves all header views; ids not in the switch, such as the title image and
     * text, fall through and do nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.btn_back:
                    navigateBack();
                    break;

                case R.id.btn_menu:
                    MainActivity activity = ((MainActivity)getActivity());
                    // The menu's open state lives on the activity, so every fragment sees one
                    // value; closing is left to the activity, while opening here shows the dim
                    // layer and slides the menu in.
                    if (activity.menuOpen == true) {
                        activity.closeMenu();
                    } else {
                        activity.menuOpen = true;

                        (activity.findViewById(R.id.fl_menu_dim)).setVisibility(View.VISIBLE);

                        Animation slideIn = AnimationUtils.loadAnimation(activity
                                .getApplicationContext(), R.anim.anim_slide_in_right);
                        activity.findViewById(R.id.ll_menu).startAnimation(slideIn);

                    }

                    break;
                case R.id.fl_battery:
                    // Already on the battery screen, so no second copy is pushed.
                    if (BaseFragment.this instanceof BatteryFragment) {
                        break;
                    }
                    // The battery screen opens only while a device is connected.
                    if (DeviceConnector.getInstance().isConnected()){
                        FragmentNavigator.addFragment(v, BaseFragment.this, new BatteryFragment());
                    }
                    break;

            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.btn_menu).setOnClickListener(clickListener);
        getView().findViewById(R.id.btn_back).setOnClickListener(clickListener);
        getView().findViewById(R.id.iv_title).setOnClickListener(clickListener);
        getView().findViewById(R.id.tv_title).setOnClickListener(clickListener);
        getView().findViewById(R.id.fl_battery).setOnClickListener(clickListener);

        loadingView = getView().findViewById(R.id.fl_loading);

        // Shows the last stored level at once; requestRead then asks the device for fresh values
        // on every screen except ScanFragment.
        updateBatteryIcon();
        if (!(this instanceof ScanFragment)) {
            DeviceConnector.getInstance().requestRead();
        }

        DeviceConnector connector = DeviceConnector.getInstance();
        // The contains check keeps one instance from being registered twice, which would deliver
        // each callback to it twice.
        if (!connector.listeners.contains(this)) {
            connector.listeners.add(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceConnector connector = DeviceConnector.getInstance();
        // Pairs with the add in onActivityCreated, so the connector stops calling into this
        // fragment once it is destroyed.
        connector.listeners.remove(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 백버튼 처리
     */
    public void navigateBack() {
        // Pops the top back-stack entry, returning to the screen that added this one.
        getFragmentManager().popBackStack();
    }

    public void updateBatteryIcon() {
        // Reads the connector's last stored level rather than any callback argument.
        int battery = DeviceConnector.getInstance().batteryLevel;

        if (getView() == null) {
            return;
        }

        // MainFragment's header battery indicator is not driven from here.
        if (this instanceof MainFragment) {
            return;
        }

        View vFrameBattery = getView().findViewById(R.id.fl_battery);
        ImageView icBle = (ImageView) getView().findViewById(R.id.iv_ble_on);
        TextView batteryView = (TextView) getView().findViewById(R.id.tv_battery);
        // Layouts lacking any of the three views are left untouched.
        if (icBle != null && batteryView != null && vFrameBattery != null) {
            vFrameBattery.setVisibility(View.VISIBLE);
            int resId = 0;
            // Zero counts as no reading and hides the indicator. Example: 35 shows "35%" with the
            // red icon, 55 the yellow one, 61 and above the green one.
            if (battery == 0) {
                vFrameBattery.setVisibility(View.GONE);
                batteryView.setText("");
                return;
            } else if (battery <= 40) {
                batteryView.setText(battery + "%");
                resId = R.drawable.gnb_ic_red;
            } else if (battery <= 60) {
                batteryView.setText(battery + "%");
                resId = R.drawable.gnb_ic_yellow;
            } else {
                batteryView.setText(battery + "%");
                resId = R.drawable.gnb_ic_green;
            }
            icBle.setBackgroundResource(resId);
        }
    }

    /**
     * A null title shows the title image instead of the text.
     */
    public void setTitleText(String title) {
        if (title == null) {
            getView().findViewById(R.id.iv_title).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tv_title).setVisibility(View.GONE);
        } else {
            TextView t = (TextView) getView().findViewById(R.id.tv_title);
            getView().findViewById(R.id.iv_title).setVisibility(View.GONE);
            t.setVisibility(View.VISIBLE);
            t.setText(title);
        }
    }

    /**
     * Back and menu share one slot, so exactly one of them is visible.
     */
    public void setBackButtonVisible(boolean isOn) {
        if (isOn) {
            getView().findViewById(R.id.btn_menu).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_back).setVisibility(View.GONE);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // a zero-length animation suppresses the transition while navigating
        if (FragmentNavigator.isNavigating) {
            Animation animation = new Animation() {};
            animation.setDuration(0);
            return animation;
        }

        // Null leaves the animation to whatever the fragment transaction chose.
        return null;
    }

    @Override
    public void onDeviceConnected(OtaDevice device) {

    }

    @Override
    public void onDeviceUpdated(OtaDevice device) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBatteryIcon();
            }
        });
    }

    @Override
    public void onBatteryChanged(final int battery) {
        // The argument is not used; UpdateRunnable re-reads the stored level through
        // updateBatteryIcon.
        getActivity().runOnUiThread(new UpdateRunnable(this));
    }

    /**
     * False means this screen did not handle the back press; subclasses override it to consume
     * one.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public View inflateContent(LayoutInflater inflater, int res, ViewGroup container) {
        // The frame is inflated without attaching so the fragment manager can add it to container,
        // while the screen layout is attached into the frame's fragment_content group.
        contentView =  inflater.inflate(R.layout.fragment_base, container, false);
        ViewGroup group = (ViewGroup)contentView.findViewById(R.id.fragment_content);
        inflater.inflate(res, group, true);

        return contentView;
    }
}
