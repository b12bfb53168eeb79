/*
 * Holds the single shared link to the connected OtaDevice and turns that device's callbacks into
 * app events. setDevice attaches stateCallback and a DeviceCallbacks instance to the device.
 * Connection changes then show a toast or a reconnect dialog on the activity and fan out to every
 * entry in listeners. Data, status and response callbacks go to the single listener fields. The
 * context, handler and activity fields are filled from outside and must be set before the device
 * reports a connection, because the callbacks use them directly.
 */
package app.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.concert.ticket.ConcertEndFragment;
import app.concert.ticket.FirmwareVersionUpdater;
import app.fragment.FragmentNavigator;
import app.intro.SplashActivity;

import app.util.AppUtil;

import ble.scan.gatt.GattCommand;
import ble.scan.listener.ConnectionListener;
import ble.scan.listener.DeviceDataCallback;
import ble.scan.model.BleUuids;
import ble.scan.model.OtaDevice;

import com.lorrorex.enhypenapp.R;

import java.util.ArrayList;

/**
 * The device connector class handles the connection state and hold the device reference
 */
public class DeviceConnector {

    /**
     * Instance of DeviceConnector
     */
    public static DeviceConnector instance; // instance of the DeviceConnector

    public Context context;

    public Handler handler;

    public SplashActivity activity;

    public interface ConnectionStateListener {

        void onDeviceConnected(OtaDevice  device);

        void onDeviceUpdated(OtaDevice  device);

        void onBatteryChanged(int battery);
    }

    public interface DataListener {

        void onDataReceived(OtaDevice  device, int dataStatus);
    }
    public interface StatusListener {
        void onStatusChanged(OtaDevice device, int status);
        void onBleStateChanged(int status);
    }
    public interface ResponseListener {
        void onResponseEvent(String data);
        void onResponseMode(int brightness, int mode);
        void onResponseSelfMode(int r, int g, int b, int mode, int brightness);
    }
	/**
	 * Last reported battery level; both disconnect paths reset it to 0.
	 */
	public int batteryLevel = 0;
    public OtaDevice device; // the device which is connected to
    /**
     * True between a connect and the next disconnect, so the toast and the reconnect dialog appear
     * once per cycle rather than on every repeated callback.
     */
    public boolean connectedOnce = false;
    /**
     * Each entry is called, in list order, on every connect, disconnect and battery event.
     */
    public ArrayList<ConnectionStateListener> listeners = new ArrayList();
    public StatusListener statusListener = null;
    public DataListener dataListener = null;

    public ResponseListener responseListener = null;

    public ConnectionListener stateCallback = new ConnectionListener() {
        @Override
        public void onConnected(OtaDevice connectedDevice) {
            // Adopts the reported device, so requestRead and later calls target the one that
            // actually connected.
            if (connectedDevice != DeviceConnector.this.device) {
                DeviceConnector.this.device = connectedDevice;
            }
            if (!connectedOnce) {
                connectedOnce = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.stick_connected, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Message 101 makes ConnectionHandler call requestRead 100 ms from now.
            handler.sendEmptyMessageDelayed(101, 100);
            if(listeners != null) {
                for (ConnectionStateListener listener : listeners) {
                    listener.onDeviceConnected(device);
                }
            }
        }
        @Override
        public void onDisconnected(OtaDevice disconnectedDevice) {
            if (connectedOnce) {
                connectedOnce = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the concert end screen is on top the dialog is skipped, even
                        // though connectedOnce has already been cleared for this cycle.
                        if(FragmentNavigator.getCurrentFragment(activity) instanceof ConcertEndFragment)
                            return;

                        // 연결이 끊겼을 때 메시지
                        AppUtil.showConfirmDialog(activity, R.string.alertdialog_ble_disconnect_message, R.string.confirm, R.string.cancel,
                            new ReconnectClickListener(DeviceConnector.this), new CancelReconnectListener(DeviceConnector.this));
                    }
                });
            }
            // Listeners receive the device field, not disconnectedDevice, so they see whichever
            // device the connector still holds.
            batteryLevel = 0;
            if(listeners != null) {
                for (ConnectionStateListener listener : listeners) {
                    listener.onDeviceUpdated(device);
                }
            }
        }
    };

    /**
     * @return the given <code>DeviceConnector</code> instance.
     */
    public static synchronized DeviceConnector getInstance() {
        // Lazily creates the one instance; synchronized so two threads cannot each create their
        // own.
        if (instance == null) {
            instance = new DeviceConnector();
        }
        return instance;
    }

    /**
     * Queues a GATT read of the battery level characteristic, tagged 104, through the device's own
     * operation callback; without a device it does nothing.
     */
    public void requestRead(){
        if(device == null) return;

        GattCommand command = new GattCommand();
        command.serviceUuid = BleUuids.batteryService;
        command.characteristicUuid = BleUuids.batteryLevel;
        command.type = GattCommand.CommandType.READ;
        command.tag = 104;
        device.sendCommand(device.gattOperationCallback, command);
    }

    /**
     * Disconnects current device connection.
     */
    public void disconnect() {
        if (device == null) {
            return;
        }

        // Both callbacks are detached before close, so the connector's handlers are no longer
        // attached to this device from here on.
        device.connectionListener = null;
        device.dataListener = null;
        boolean disconnected;
        // state is read under the device's stateLock; a value of 1 counts as already disconnected,
        // and close is then skipped.
        synchronized (device.stateLock) {
            disconnected = device.state == 1;
        }
        if(!disconnected)
            device.close();
        batteryLevel = 0;
        // Listeners are told while device still points at the old device; the field is cleared
        // only afterwards.
        if(listeners != null) {
            for (ConnectionStateListener listener : listeners) {
                listener.onDeviceUpdated(device);
            }
        }

        device = null;
    }

    /**
     * Sets the device and attaches callbacks.
     *
     * @param device device
     */
    public void setDevice(OtaDevice device) {
        // A null argument only detaches callbacks and keeps the current reference, so isConnected
        // and requestRead still use that device.
        if (device == null) {
            if (this.device == null) {
                return;
            }
            this.device.connectionListener = null;
            this.device.dataListener = null;
        } else {
            this.device = device;
            // Marking an already connected device suppresses a second connected toast and lets the
            // next disconnect show the dialog.
            if (this.device.isConnected()) {
                connectedOnce = true;
            }
            this.device.connectionListener = stateCallback;
            this.device.dataListener = new DeviceCallbacks();
        }
    }

    /**
     * Forwards per-device callbacks to the connector's listener fields; status, data and BLE state
     * events are dropped when the matching listener is null.
     */
    public class DeviceCallbacks extends DeviceDataCallback {

        @Override
        public void onDeviceStatus(OtaDevice otaDevice, int status) {
            if(statusListener != null){
                statusListener.onStatusChanged(otaDevice, status);
            }
        }

        @Override
        public void onDeviceData(OtaDevice otaDevice, int data) {
            if(dataListener != null){
                dataListener.onDataReceived(otaDevice, data);
            }
        }

        @Override
        public void onMessage(String message){
        }

        @Override
        public void onResponse(String data) {
            // responseListener is used once and then cleared.
            if(responseListener != null){
                responseListener.onResponseEvent(data);
                responseListener = null;
            }
        }

        @Override
        public void onBleState(int state) {
            if(statusListener != null){
                statusListener.onBleStateChanged(state);
            }
        }

        @Override
        public void onBatteryLevel(int level) {
            // Stored before the fan-out so listeners and later readers of batteryLevel see the
            // same value.
            batteryLevel = level;
            if(listeners != null) {
                for (ConnectionStateListener listener : listeners) {
                    listener.onBatteryChanged(batteryLevel);
                }
            }
        }

        @Override
        public void onError(int error) {
        }
    }

    public boolean isConnected() {
        if (device == null) {
            return false;
        } else {
            return device.isConnected();
        }
    }
}
