/*
 * Finds a stick by Bluetooth scan and connects to it before handing it to PairingConfirmFragment.
 * Setup checks the location permissions, then that location is on, then that Bluetooth is on. Each
 * of these may go out to a system prompt whose answer comes back through
 * onRequestPermissionsResult or onResult and restarts the scan. Scan results fill
 * discoveredDevices, and a stick is chosen when its address matches one read from a QR code or
 * when its signal is strong. The chosen stick is connected through handler message 100, which ends
 * in success as 101, or in failure as the 102 timeout or the 103 disconnect.
 */
package app.concert.ticket;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppUtil;

import app.bluetooth.DeviceConnector;
import app.bluetooth.DeviceRegistry;
import app.fragment.FragmentNavigator;

import ble.scan.BleScanner;
import ble.scan.listener.ScanListener;
import ble.scan.model.AppContextHolder;
import ble.scan.model.OtaDevice;
import ble.scan.model.ScanResultItem;

import app.concert.model.EventInfo;
import app.concert.model.EventState;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanFragment extends BaseFragment implements View.OnClickListener, MainActivity.ActivityResultListener
{
	public ScanFragment()
	{
	}

	/**
	 * pairingInfo is passed on unchanged to the PairingConfirmFragment this screen opens.
	 */
	public ScanFragment( EventInfo pairingInfo )
	{
		this.pairingInfo = pairingInfo;
	}

	public DeviceRegistry bleManager;
	/**
	 * Holds every scan result keyed by Bluetooth address; a later result for the same address
	 * replaces the earlier one. The QR callback looks addresses up here before it rescans.
	 */
	public HashMap<String, ScanResultItem> discoveredDevices = new HashMap<String, ScanResultItem>();
	public Handler handler;
	public EventInfo pairingInfo;
	public OtaDevice device;
	/**
	 * Holds an address read from a QR code that no scan has reported yet. It is cleared when that
	 * stick is found, or when the user rescans or opens the QR screen again.
	 */
	public String pendingAddress = null;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflateContent( inflater, R.layout.fragment_pairing, container );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		setTitleText( EventState.modeLabel );
		setBackButtonVisible(true);

		bleManager = DeviceRegistry.getInstance( getContext() );
		BleScanner scanner = bleManager.scanner;
		if ( scanner != null )
		{
			// turn off auto connect and forget the known devices
			SharedPreferences.Editor editor = AppContextHolder.appContext.getSharedPreferences( "com.lge.ibc.yes.common.pref", Context.MODE_PRIVATE ).edit();
			editor.putBoolean( "PREF_USE_AUTO_CONNECT", false );
			// commit() writes synchronously, so the setting is stored before any scan starts.
			editor.commit();
			scanner.devices.clear();
			DeviceConnector.getInstance().disconnect();
		}

		getView().findViewById( R.id.btn_rescan ).setOnClickListener( this );
		getView().findViewById( R.id.btn_qrcode ).setOnClickListener( this );
		getView().findViewById( R.id.ll_bottom_buttons ).setVisibility( View.GONE );

		// new Handler() binds to the looper of the thread running onActivityCreated, so the cases
		// below run there one at a time.
		handler = new Handler()
		{
			@Override
			public void handleMessage( Message msg )
			{
				switch ( msg.what )
				{
				case 100:
					// a stick was chosen: connect to it
					handler.removeMessages( 102 );

					ScanResultItem result = (ScanResultItem)msg.obj;

					showLoading();
					handler.sendEmptyMessageDelayed( 102, 20000 );

					// The chosen result is rebuilt as an OtaDevice with a ScanConnectListener,
					// which turns its connect and disconnect into messages 101 and 103.
					device = new OtaDevice( result.device, result.scanRecord, result.rssi );
					device.connectionListener = new ScanConnectListener( ScanFragment.this );
					device.connect( getContext() );
					break;

				case 101:
					// connected: go on to the confirm screen
					hideLoading();
					// Removing 102 stops the 20 s timeout from reporting a failure after the
					// connection has succeeded.
					handler.removeMessages( 102 );

					try
					{
						// The confirm screen gets changeColor true only when EventState.mode is 1.
						// This screen's bottom buttons are shown 100 ms later.
						FragmentNavigator.addFragment( null, ScanFragment.this, new PairingConfirmFragment( device, (EventState.mode == 1), pairingInfo ) );
						new Handler().postDelayed( new ShowButtonsRunnable( ScanFragment.this ), 100 );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					break;

				case 102:
				case 103:
					// connection timed out or failed
					handler.removeMessages( 102 );
					hideLoading();

					AppUtil.showToast( getContext(), R.string.failed_connect_stick );
					setButtonsVisible(ScanFragment.this, true );
					break;
				}
			}
		};

		( (MainActivity)getActivity() ).listeners.add( this );

		AppUtil.trackScreen( getActivity(), "device_scan" );
		// allow stays true below Android M, where these permissions are granted at install. From M
		// on it turns false when either location permission is missing, and the answer to the
		// request comes back with code 20000.
		boolean allow = true;
		String[] requiredPermission = new String[] { 
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
		};
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			List< String > permis = new ArrayList<String>();
			for ( int i = 0; i < requiredPermission.length; ++i )
			{
				if ( ContextCompat.checkSelfPermission( getContext(), requiredPermission[ i ] ) != PackageManager.PERMISSION_GRANTED )
					permis.add( requiredPermission[ i ] );
			}

			if ( !permis.isEmpty() )
			{
				allow = false;
				requestPermissions( permis.toArray( new String[ permis.size() ] ), 20000 );
			}
		}

		// With the permissions granted, the scan starts only if location is already on; otherwise
		// checkLocationEnabled has begun the settings check, and onResult may start the scan
		// later.
		if ( allow )
		{
			if ( checkLocationEnabled() )
				startScan();
		}
	}

	/**
	 * It is static so a posted task can call it. When the view is already gone, getView() returns
	 * null and the exception is printed rather than thrown.
	 */
	public static void setButtonsVisible(ScanFragment instance, boolean visible ) {
		try {
			if ( visible )
				instance.getView().findViewById( R.id.ll_bottom_buttons ).setVisibility( View.VISIBLE );
			else
				instance.getView().findViewById( R.id.ll_bottom_buttons ).setVisibility( View.GONE );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// a pending connect timeout, or word from a stick still being connected, must not reach
		// the closed screen; that stick is let go
		handler.removeCallbacksAndMessages( null );
		if ( device != null && device.connectionListener instanceof ScanConnectListener )
		{
			device.connectionListener = null;
			device.disconnect();
		}
		// Stopping the scan keeps scanCallback from running after the screen is closed.
		DeviceRegistry.getInstance( getActivity() ).stopScan();
		( (MainActivity)getActivity() ).listeners.remove( this );
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDeviceConnected( OtaDevice device )
	{
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
		case R.id.btn_rescan:
		{
			FragmentNavigator.disableViewTemporarily( v );
			// Clearing pendingAddress means the new scan picks a stick only by signal strength.
			pendingAddress = null;
			startScan();
		}
		break;

		case R.id.btn_qrcode:
		{
			FragmentNavigator.disableViewTemporarily( v );
			pendingAddress = null;
			// If the camera is not yet granted, the QR screen opens later from the PERM_CAMERA_QR
			// case of onRequestPermissionsResult.
			if ( AppUtil.checkPermission( this, Manifest.permission.CAMERA, PERM_CAMERA_QR ) )
			{
				QrScanFragment f = new QrScanFragment( 2, tagCallback );
				FragmentNavigator.addFragment( v, this, f );
			}
		}
		break;
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
		case PERM_CAMERA_QR:
			// Only the first permission and its result are read; the QR screen opens when that
			// permission is the camera and it was granted.
			if ( permissions != null && permissions.length > 0 && permissions[ 0 ].equals( Manifest.permission.CAMERA ) )
			{
				if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					QrScanFragment f = new QrScanFragment( 2, tagCallback );
					FragmentNavigator.addFragment( null, this, f );
				}
			}
			break;

		case 20000:
			boolean grantAll = true;
			// An empty grantResults leaves grantAll true, so an interrupted request still goes on
			// to the location check. A single denial closes the screen by popping the back stack.
			if ( grantResults.length > 0 )
			{
				for ( int i = 0; i < permissions.length; ++i )
				{
					if ( grantResults[ i ] != PackageManager.PERMISSION_GRANTED )
					{
						grantAll = false;
						ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), permissions[ i ] );
					}
				}
			}

			if ( grantAll )
			{
				if ( checkLocationEnabled() )
					startScan();
			}
			else
				getFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public void onResult( int requestCode, int resultCode, Intent intent )
	{
		switch ( requestCode )
		{
		case RESULT_ENABLE_LOCATION_SETTINGS:
			// Cancelling the location dialog closes the screen; any other result, such as OK,
			// restarts the scan.
			if ( resultCode == Activity.RESULT_CANCELED )
			{
				try
				{
					getFragmentManager().popBackStack();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
			else
				startScan();
			break;

		case RESULT_ENABLE_BLUETOOTH:
			// The same rule applies to the Bluetooth request made with RESULT_ENABLE_BLUETOOTH in
			// startScan.
			if ( resultCode == Activity.RESULT_CANCELED )
			{
				try
				{
					getFragmentManager().popBackStack();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
			else
				startScan();
			break;
		}
	}

	/**
	 * These are request codes for the camera permission and the two system prompts, and they
	 * differ from 20000, the location permission request.
	 */
	public final static int PERM_CAMERA_QR = 20001;
	public final static int RESULT_ENABLE_LOCATION_SETTINGS = 20002;
	public final static int RESULT_ENABLE_BLUETOOTH = 20003;

	public QrScanFragment.ResultCallback tagCallback = new QrScanFragment.ResultCallback()
	{
		@Override
		public void onResult( int resultCode, String tagId )
		{
			switch ( resultCode )
			{
			case 0:
				// the QR code carries the stick address after a "TXT_" prefix
				if ( tagId != null && tagId.startsWith( "TXT_" ) )
				{
					// For a code made of TXT_ followed by an address, substring(4) drops the four
					// prefix characters and leaves only the address.
					String bdAddress = tagId.substring( 4 );
					
					// An address already seen is connected through message 100 after 100 ms. An
					// unseen one is kept as pendingAddress, and a new scan looks for it.
					if ( discoveredDevices.containsKey( bdAddress ) )
					{
						ScanResultItem item = discoveredDevices.get( bdAddress );
						Message m = handler.obtainMessage( 100, item );
						handler.sendMessageDelayed( m, 100 );
					}
					else
					{
						pendingAddress = bdAddress;
						startScan();
					}
				}
				else
				{
					AppUtil.showToast( getContext(), R.string.tx_not_found_stick );
				}
				break;
			}

		}
	};

	public ScanListener scanCallback = new ScanListener()
	{
		@Override
		public void onDeviceFound( ScanResultItem scanned, int rssi )
		{
			BluetoothDevice device = scanned.device;

			// Every result is recorded before any choice is made, so a QR code read later can
			// still find it here.
			discoveredDevices.put( device.getAddress(), scanned );

			// A stick matching the QR address is taken whatever its signal strength.
			if ( pendingAddress != null && pendingAddress.equals( device.getAddress() ) )
			{
				pendingAddress = null;
				hideLoading();
				DeviceRegistry.getInstance( getActivity() ).stopScan();

				Message m = handler.obtainMessage( 100, scanned );
				handler.sendMessageDelayed( m, 100 );
			}
			// a stick held close to the phone is picked directly
			else if ( rssi > -55 )
			{
				// The threshold is strict: an rssi of -50 picks the stick, while -55 or -60 does
				// not. In both branches the scan stops and the stick is connected 100 ms later.
				pendingAddress = null;
				hideLoading();
				DeviceRegistry.getInstance( getActivity() ).stopScan();

				Message m = handler.obtainMessage( 100, scanned );
				handler.sendMessageDelayed( m, 100 );
			}
		}

		@Override
		public void onScanFinished() {
			// Reached when a scan ends without a pick; the buttons come back so the user can
			// rescan or read a QR code.
			hideLoading();
			AppUtil.showToast( getContext(), R.string.tx_not_found_stick );
			setButtonsVisible(ScanFragment.this, true);
		}
	};

	/**
	 * Returns whether location is on at the moment of the call. From Android P it asks
	 * isLocationEnabled; before that, either the network or the GPS provider counts. When location
	 * is off, the settings check runs asynchronously and false is returned without waiting for it.
	 */
	public final boolean checkLocationEnabled()
	{
		boolean enabled = false;
		LocationManager locationManager = (LocationManager)getContext().getSystemService( Context.LOCATION_SERVICE );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
		{
			enabled = locationManager.isLocationEnabled();
		}
		else
		{
			enabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		}

		if ( enabled == false )
		{
			// ask the location settings service whether location can be turned on
			LocationRequest req = LocationRequest.create().setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
			// On failure, LocationFailureListener may show the system dialog, and its answer
			// arrives in onResult under RESULT_ENABLE_LOCATION_SETTINGS.
			LocationServices.getSettingsClient( getContext() ).checkLocationSettings( new LocationSettingsRequest.Builder().addLocationRequest( req ).build() )
				.addOnSuccessListener( new LocationSuccessListener( this ) ).addOnFailureListener( new LocationFailureListener( this ) );
		}

		return enabled;
	}

	public final void startScan()
	{
		getView().findViewById( R.id.ll_bottom_buttons ).setVisibility( View.GONE );

		final DeviceRegistry registry = DeviceRegistry.getInstance( getActivity() );
		// When this returns false the scan does not start here. RESULT_ENABLE_BLUETOOTH is the
		// code that onResult answers by calling startScan again.
		if ( !registry.requestEnableBluetooth( getActivity(), RESULT_ENABLE_BLUETOOTH ) )
			return;

		// A running scan is stopped first, so the new scan starts fresh with scanCallback.
		if ( registry.scanner.scanning )
			registry.stopScan();

		showLoading();
		// The scan itself starts 500 ms after the loading view appears.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				registry.startScan( scanCallback );
			}
		}, 500 );
	}
}
