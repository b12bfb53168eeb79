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
import ble.scan.callback.ScanCallback;
import ble.scan.model.AppContextHolder;
import ble.scan.model.OtaDevice;
import ble.scan.model.ScanResultItem;

import app.concert.model.EventInfo;
import app.concert.model.EventState;
import c.e.a.a.d.m.l.f0;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class ScanFragment extends BaseFragment implements View.OnClickListener, MainActivity.ActivityResultListener
{
	public ScanFragment()
	{
	}

	public ScanFragment( EventInfo pairingInfo )
	{
		this.pairingInfo = pairingInfo;
	}

	public DeviceRegistry bleManager;
	public HashMap<String, ScanResultItem> discoveredDevices = new HashMap<String, ScanResultItem>();
	public Handler handler;
	public EventInfo pairingInfo;
	public OtaDevice device;
	public String pendingAddress = null;

	@Override
	public View G( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflateContent( inflater, R.layout.fragment_pairing, container );
	}

	@Override
	public void C( Bundle savedInstanceState )
	{
		super.C( savedInstanceState );
		setTitleText( EventState.modeLabel );
		setBackButtonVisible(true);

		bleManager = DeviceRegistry.getInstance( o() );
		BleScanner scanner = bleManager.bluetoothManager;
		if ( scanner != null )
		{
			// turn off auto connect and forget the known devices
			SharedPreferences.Editor editor = AppContextHolder.context.getSharedPreferences( "com.lge.ibc.yes.common.pref", 0 ).edit();
			editor.putBoolean( "PREF_USE_AUTO_CONNECT", false );
			editor.commit();
			scanner.deviceList.clear();
			DeviceConnector.getInstance().disconnect();
		}

		G.findViewById( R.id.btn_rescan ).setOnClickListener( this );
		G.findViewById( R.id.btn_qrcode ).setOnClickListener( this );
		G.findViewById( R.id.ll_bottom_buttons ).setVisibility( View.GONE );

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

					device = new OtaDevice( result.device, result.scanRecord, result.rssi );
					device.connectionListener = new ScanConnectListener( ScanFragment.this );
					device.connect( o() );
					break;

				case 101:
					// connected: go on to the confirm screen
					hideLoading();
					handler.removeMessages( 102 );

					try
					{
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

					AppUtil.showToast( o(), R.string.failed_connect_stick );
					setButtonsVisible(ScanFragment.this, true );
					break;
				}
			}
		};

		( (MainActivity)k() ).listeners.add( this );

		AppUtil.reportScreen( k(), "device_scan" );
		boolean allow = true;
		String[] requiredPermission = new String[] { 
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
		};
		if( Build.VERSION.SDK_INT >= 23 )
		{
			List< String > permis = new ArrayList<String>();
			for ( int i = 0; i < requiredPermission.length; ++i )
			{
				if ( b.g.e.a_2.a( o(), requiredPermission[ i ] ) != PackageManager.PERMISSION_GRANTED )
					permis.add( requiredPermission[ i ] );
			}

			if ( !permis.isEmpty() )
			{
				allow = false;
				W( permis.toArray( new String[ permis.size() ] ), 20000 );
			}
		}

		if ( allow )
		{
			if ( checkLocationEnabled() )
				startScan();
		}
	}

	public static void setButtonsVisible(ScanFragment instance, boolean visible ) {
		try {
			if ( visible )
				instance.G.findViewById( R.id.ll_bottom_buttons ).setVisibility( View.VISIBLE );
			else
				instance.G.findViewById( R.id.ll_bottom_buttons ).setVisibility( View.GONE );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void H()
	{
		super.H();
		DeviceRegistry.getInstance( k() ).disconnect();
		( (MainActivity)k() ).listeners.remove( this );
	}

	@Override
	public void M()
	{
		E = true;
	}

	@Override
	public void O()
	{
		E = true;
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
			pendingAddress = null;
			startScan();
		}
		break;

		case R.id.btn_qrcode:
		{
			FragmentNavigator.disableViewTemporarily( v );
			pendingAddress = null;
			if ( AppUtil.checkPermission( this, Manifest.permission.CAMERA, PERM_CAMERA_QR ) )
			{
				QrScanRequest f = new QrScanRequest( 2, tagCallback );
				FragmentNavigator.addFragment( v, this, f );
			}
		}
		break;
		}
	}

	@Override
	public void N( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
		case PERM_CAMERA_QR:
			if ( permissions != null && permissions.length > 0 && permissions[ 0 ].equals( Manifest.permission.CAMERA ) )
			{
				if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					QrScanRequest f = new QrScanRequest( 2, tagCallback );
					FragmentNavigator.addFragment( null, this, f );
				}
			}
			break;

		case 20000:
			boolean grantAll = true;
			if ( grantResults.length > 0 )
			{
				for ( int i = 0; i < permissions.length; ++i )
				{
					if ( grantResults[ i ] != PackageManager.PERMISSION_GRANTED )
					{
						grantAll = false;
						b.g.d.a_2.k( k(), permissions[ i ] );
					}
				}
			}

			if ( grantAll )
			{
				if ( checkLocationEnabled() )
					startScan();
			}
			else
				s.f();
			break;
		}
	}

	@Override
	public void onResult( int requestCode, int resultCode, Intent intent )
	{
		switch ( requestCode )
		{
		case RESULT_ENABLE_LOCATION_SETTINGS:
			if ( resultCode == Activity.RESULT_CANCELED )
			{
				try
				{
					s.f();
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
			if ( resultCode == Activity.RESULT_CANCELED )
			{
				try
				{
					s.f();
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

	public final static int PERM_CAMERA_QR = 20001;
	public final static int RESULT_ENABLE_LOCATION_SETTINGS = 20002;
	public final static int RESULT_ENABLE_BLUETOOTH = 20003;

	public QrScanRequest.QrResultListener tagCallback = new QrScanRequest.QrResultListener()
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
					String bdAddress = tagId.substring( 4 );
					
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
					AppUtil.showToast( o(), R.string.tx_not_found_stick );
				}
				break;
			}

		}
	};

	public ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult( ScanResultItem scanned, int rssi )
		{
			BluetoothDevice device = scanned.device;

			discoveredDevices.put( device.getAddress(), scanned );

			if ( pendingAddress != null && pendingAddress.equals( device.getAddress() ) )
			{
				pendingAddress = null;
				hideLoading();
				DeviceRegistry.getInstance( k() ).disconnect();

				Message m = handler.obtainMessage( 100, scanned );
				handler.sendMessageDelayed( m, 100 );
			}
			// a stick held close to the phone is picked directly
			else if ( rssi > -55 )
			{
				pendingAddress = null;
				hideLoading();
				DeviceRegistry.getInstance( k() ).disconnect();

				Message m = handler.obtainMessage( 100, scanned );
				handler.sendMessageDelayed( m, 100 );
			}
		}

		@Override
		public void onScanFinished() {
			hideLoading();
			AppUtil.showToast( o(), R.string.tx_not_found_stick );
			setButtonsVisible(ScanFragment.this, true);
		}
	};

	public final boolean checkLocationEnabled()
	{
		boolean enabled = false;
		LocationManager l_manager = (LocationManager)o().getSystemService( Context.LOCATION_SERVICE );
		l_manager = (LocationManager)o().getSystemService( Context.LOCATION_SERVICE );
		if ( Build.VERSION.SDK_INT >= 28 )
		{
			enabled = l_manager.isLocationEnabled();
		}
		else
		{
			enabled = l_manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) || l_manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		}

		if ( enabled == false )
		{
			// ask the location settings service whether location can be turned on
			LocationRequest req = new LocationRequest();
			req.b = 102;
			ArrayList<LocationRequest> request = new ArrayList<LocationRequest>();
			request.add( req );

			c.e.a.a.d.m.c_2 client = c.e.a.a.h.a_2.a( o() );
			c.e.a.a.h.b_2 settingsRequest = new c.e.a.a.h.b_2( request, false, false, null );
			c.e.a.a.d.m.l.l.a_2 builder = new c.e.a.a.d.m.l.l.a_2<>( null );
			builder.a = new c.e.a.a.h.a0( settingsRequest );
			c.e.a.a.d.n.l.f( true, "execute parameter required" );
			boolean flag = builder.b;
			c.e.a.a.d.m.l.b0 call = new c.e.a.a.d.m.l.b0( builder, null, flag );
			c.e.a.a.k.f source = new c.e.a.a.k.f<>();
			c.e.a.a.d.m.l.f manager = client.g;
			c.e.a.a.d.m.l.a_2 key = client.f_3;
			f0 queued = new f0<>( 0, call, source, key );
			Handler managerHandler = manager.m;
			int counter = manager.h.get();
			managerHandler.sendMessage( managerHandler.obtainMessage( 4, new c.e.a.a.d.m.l.t( queued, counter, client ) ) );

			c.e.a.a.k.s result = source.a;
			LocationSuccessListener successListener = new LocationSuccessListener( this );
			Executor successExecutor = c.e.a.a.k.g.a;
			c.e.a.a.k.p successQueue = result.b;
			c.e.a.a.k.t.a( successExecutor );
			successQueue.a( new c.e.a.a.k.n<>( successExecutor, successListener ) );
			result.e();

			LocationFailureListener failureListener = new LocationFailureListener( this );
			Executor failureExecutor = c.e.a.a.k.g.a;
			c.e.a.a.k.p failureQueue = result.b;
			c.e.a.a.k.t.a( failureExecutor );
			failureQueue.a( new c.e.a.a.k.m<>( failureExecutor, failureListener ) );
			result.e();
		}

		return enabled;
	}

	public final void startScan()
	{
		G.findViewById( R.id.ll_bottom_buttons ).setVisibility( View.GONE );

		final DeviceRegistry registry = DeviceRegistry.getInstance( k() );
		if ( !registry.requestEnableBluetooth( k(), RESULT_ENABLE_BLUETOOTH ) )
			return;

		if ( registry.bluetoothManager.scanning )
			registry.disconnect();

		showLoading();
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				registry.connect( scanCallback );
			}
		}, 500 );
	}
}
