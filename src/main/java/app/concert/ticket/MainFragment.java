/*
 * Home screen with two entries. Self mode needs Bluetooth on before it shows the stick screen, and
 * concert mode asks the activity to load events. The fragment adds itself to the activity's
 * listeners in onActivityCreated and removes itself in onDestroy, so results the activity forwards
 * through onResult reach onActivityResult. Request code 15000 links the Bluetooth enable request
 * to that result.
 */
package app.concert.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.bluetooth.DeviceRegistry;
import app.fragment.FragmentNavigator;
import app.util.AppUtil;
import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;

public class MainFragment extends BaseFragment implements View.OnClickListener, MainActivity.ActivityResultListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_main, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(null);
        setBackButtonVisible(false);

        getView().findViewById(R.id.btn_self).setOnClickListener(this);
        getView().findViewById(R.id.btn_concert).setOnClickListener(this);

        AppUtil.trackScreen(getActivity(), "main");
        ((MainActivity)getActivity()).listeners.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).listeners.remove(this);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 15000 with RESULT_OK opens the stick screen; any other result does nothing
        // here.
        if (requestCode == 15000 && resultCode == Activity.RESULT_OK) {
            ((MainActivity)getActivity()).showStickFragment();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_self: {
                FragmentNavigator.disableViewTemporarily(v);
                // When requestEnableBluetooth returns true, the stick screen opens at once;
                // otherwise only a later 15000 RESULT_OK result opens it.
                if (DeviceRegistry.getInstance(getActivity()).requestEnableBluetooth(getActivity(), 15000)) {
                    ((MainActivity)getActivity()).showStickFragment();
                }
                break;
            }

            case R.id.btn_concert: {
                FragmentNavigator.disableViewTemporarily(v);
                ((MainActivity)getActivity()).loadEvents(false);
                break;
            }
        }
    }
}
