/*
 * Wraps the shared BleScanner: sets it up on first use, asks the user to turn Bluetooth on, runs
 * name-filtered scans and remembers one registered device. The registered address and an
 * auto-connect flag live in app shared preferences. registerDevice writes both and makes the
 * device the scanner's only entry. getRegisteredDevice reads them back, falling back to the
 * system's bonded devices when the scanner list is empty.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import ble.scan.BleScanner;
import ble.scan.listener.ScanListener;
import ble.scan.model.AppContextHolder;
import ble.scan.model.BleCommandException;
import ble.scan.model.OtaDevice;

import java.util.Set;

public class DeviceRegistry {
	public static DeviceRegistry instance;

	public BleScanner scanner = null;

	public DeviceRegistry(Context context) {
		// The context is stored only when the shared scanner is first created; later constructions
		// reuse both.
		if (BleScanner.instance == null) {
			BleScanner.instance = new BleScanner();
			BleScanner.appContext = context;
		}
		// Bluetooth setup runs again whenever the adapter or LE scanner is still missing, even if
		// the scanner object already existed.
		boolean initOK = BleScanner.bluetoothAdapter != null && BleScanner.instance.leScanner != null;
		if (!initOK) {
			BleScanner.instance.initBluetooth();
		}
		scanner = BleScanner.instance;
	}

    /**
     * Returns false right after launching the system enable request, whose answer arrives through
     * onActivityResult with the given code; returns true when Bluetooth is already on or when the
     * check throws.
     */
    public boolean requestEnableBluetooth(Activity activity, int code){
        try {
            if(!BleScanner.bluetoothAdapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enabler, code);
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    public OtaDevice getRegisteredDevice(){
        OtaDevice device = null;
        if(scanner != null) {
            Log.e("Yes", "getRegisteredYesDevice()");
            // The most recently added scanner entry wins; after registerDevice there is exactly
            // one.
            if (scanner.devices.size() > 0)
                device = scanner.devices.get(scanner.devices.size() - 1);
            else{
                // With no cached entry, each bonded device is compared with the stored registered
                // address; the first match is wrapped in a new OtaDevice and cached in
                // scanner.devices, so the next call skips this search.
                Set<BluetoothDevice> pairedDevicesSet = BleScanner.bluetoothAdapter.getBondedDevices();
                if (pairedDevicesSet.size() > 0) {
                    for(BluetoothDevice pairedDevice:pairedDevicesSet){
                        Log.d("Mac Addresses","are:  "+BleScanner.bluetoothAdapter.getRemoteDevice(pairedDevice.getAddress()));
                        String address = pairedDevice.getAddress();
                        String registered = "";
                        SharedPreferences sharedPreferences = AppContextHolder.appContext.getSharedPreferences("com.lge.ibc.yes.common.pref", Context.MODE_PRIVATE);
                        try {
                            registered = sharedPreferences.getString("PREF_REGISTERED_MAC_ADDRESS", "");
                        } catch (Exception e) {
                            // an unreadable value counts as no registered device
                        }
                        if(address.equals(registered)){
                            device = new OtaDevice(pairedDevice, null, 0);
                            scanner.devices.add(device);
                            break;
                        }
                    }
                }
            }
        }
        return device;
    }

    /**
     * Reads the flag that registerDevice sets to true; false when absent or unreadable.
     */
    public boolean isAutoConnectEnabled() {
        boolean enabled = false;
        SharedPreferences sharedPreferences = AppContextHolder.appContext.getSharedPreferences("com.lge.ibc.yes.common.pref", Context.MODE_PRIVATE);
        try {
            enabled = sharedPreferences.getBoolean("PREF_USE_AUTO_CONNECT", false);
        } catch (Exception e) {
            // an unreadable value counts as disabled
        }
        return enabled;
    }

	public void registerDevice(OtaDevice device) {
        if(scanner == null)
            return;
        // commit writes synchronously, so the address and the flag are stored before the device
        // list changes.
        SharedPreferences.Editor editor = AppContextHolder.appContext.getSharedPreferences("com.lge.ibc.yes.common.pref", Context.MODE_PRIVATE).edit();
        editor.putString("PREF_REGISTERED_MAC_ADDRESS", device.address);
        editor.commit();
        SharedPreferences.Editor editor2 = AppContextHolder.appContext.getSharedPreferences("com.lge.ibc.yes.common.pref", Context.MODE_PRIVATE).edit();
        editor2.putBoolean("PREF_USE_AUTO_CONNECT", true);
        editor2.commit();
        // Clearing first leaves this device as the only entry, which getRegisteredDevice then
        // returns.
        scanner.devices.clear();
        scanner.devices.add(device);
    }

	public void startScan(ScanListener callback) {
        if(scanner == null)
            return;
        // The listener is set before starting so results of this scan reach it.
        scanner.scanListener = callback;
        try {
            scanner.startScan(new String[]{"ENHYPEN"});
        }catch(BleCommandException e){
            e.printStackTrace();
            // A scan already running ends through its own timeout; otherwise none will come.
            if(!scanner.scanning)
                callback.onScanFinished();
        }
	}

    public void stopScan() {
        if(scanner == null)
            return;
        // The listener is cleared before stopping, so a later scan needs a new one passed to
        // startScan.
        scanner.scanListener = null;
        scanner.stopScan();
    }

	/**
	 * Only the first call's context is used; later calls return the existing registry.
	 */
	public static synchronized DeviceRegistry getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceRegistry(context);
		}
		return instance;
	}
}
