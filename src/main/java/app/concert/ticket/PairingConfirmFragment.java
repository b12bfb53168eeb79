/*
 * Shows the stick chosen on the scan screen and lets the user confirm or cancel pairing with it.
 * On start it connects the stick, or, when the stick is already connected, checks the phone's bond
 * records and hands message 101 to the FirmwareHandler. Connection events and Bluetooth state
 * changes arrive through the MainActivity state listener and feed the same handler. Confirm
 * registers the stick with DeviceRegistry and moves on by EventState.mode; in the colour-change
 * case it instead starts a version check, and a FirmwareDialog reports back through
 * dialogListener. Cancel disconnects and returns to a scan screen.
 */
package app.concert.ticket;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtil;

import app.bluetooth.CancelReconnectListener;
import app.bluetooth.DeviceConnector;
import app.bluetooth.DeviceRegistry;
import app.bluetooth.ReconnectClickListener;
import app.fragment.FragmentNavigator;
import app.popup.FirmwareDialog;

import app.concert.model.EventInfo;
import app.concert.model.EventState;
import app.concert.network.HttpPostTask;
import ble.scan.model.OtaDevice;

import com.lorrorex.enhypenapp.R;
import com.lorrorex.enhypenapp.activity.MainActivity;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;

public class PairingConfirmFragment extends BaseFragment implements View.OnClickListener, MainActivity.StateListener
{
	// a recreated screen has no stick: a live connection is not saved with the state
	public PairingConfirmFragment()
	{
	}

	/**
	 * Takes the stick opened by the scan screen. The scan screen passes changeColor as true when
	 * EventState.mode is 1, and pairingInfo may be null.
	 */
	public PairingConfirmFragment( OtaDevice d, boolean changeColor, EventInfo pairingInfo )
	{
		this.changeColor = changeColor;
		device = d;
		this.pairingInfo = pairingInfo;
	}

	public boolean changeColor = false;
	public DeviceRegistry bleManager;
	public ImageView stickImage;
	public OtaDevice device;
	public LinearLayout bottomButtons;
	public Handler handler;
	public EventInfo pairingInfo;
	public Timer timer;
	public int[] colors;
	public int[] stickDrawables;
	public int stepCount = 0;
	public String firmwareVersion = "";

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflateContent( inflater, R.layout.fragment_pairing_confirm, container );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		setTitleText( EventState.modeLabel );
        setBackButtonVisible(true);

		// The Bluetooth and battery indicators stay hidden on this screen but keep their layout
		// space, because INVISIBLE is used rather than GONE.
		getView().findViewById( R.id.iv_ble_on ).setVisibility( View.INVISIBLE );
		getView().findViewById( R.id.tv_battery ).setVisibility( View.INVISIBLE );

		bottomButtons = getView().findViewById( R.id.ll_bottom_buttons );
		bleManager = DeviceRegistry.getInstance( getContext() );
		stickImage = getView().findViewById( R.id.iv_stick );

		colors = new int[] { 0xFFFF055B, 0xFF8EFF00, 0xFF30FFCB };
		stickDrawables = new int[] { R.drawable.stick_red, R.drawable.stick_green, R.drawable.stick_blue };

		getView().findViewById( R.id.btn_cancel ).setOnClickListener( this );
		getView().findViewById( R.id.btn_confirm ).setOnClickListener( this );

		AppUtil.trackScreen( getActivity(), "device_pairing" );

		// The stick becomes DeviceConnector's current device at once, before the user confirms it,
		// so cancel can disconnect it through the same connector.
		DeviceConnector.getInstance().setDevice( device );
		// In the colour-change flow the description text changes and the step indicator frame is
		// shown; otherwise the frame is removed from the layout.
		if ( changeColor )
		{
			TextView tv_desc1 = getView().findViewById( R.id.tv_desc1 );
			tv_desc1.setText( R.string.c_change_color );
			getView().findViewById( R.id.fl_step ).setVisibility( View.VISIBLE );
			AppUtil.setStepIndicator( getView().findViewById( R.id.ll_step_layout ), View.INVISIBLE );
		}
		else
			getView().findViewById( R.id.fl_step ).setVisibility( View.GONE );

		( (MainActivity)getActivity() ).stateListener = this;
		// The activity's stateListener was set to this just above, so onDeviceConnected and
		// onBleStateChanged reach this handler; onDestroy clears it again.
		handler = new FirmwareHandler( this );

		// A stick that is not yet connected is connected here, and message 101 is sent later from
		// onDeviceConnected. For a stick that is already connected, the checks below decide at
		// once.
		if ( device != null && !device.isConnected() )
		{
			device.connect( getContext() );
		}
		else if ( device != null )
		{
			MainActivity activity = (MainActivity) getActivity();
			String address = device.address;
			boolean known;
			synchronized ( activity.pairedAddresses )
			{
				known = activity.pairedAddresses.contains( address );
			}

			// A stick whose address is already in pairedAddresses gets no message here. One not
			// yet listed is checked against the adapter's bonded devices.
			if ( !known )
			{
				// look the device up among the bonded devices of the adapter
				boolean isBond = false;
				Activity host = getActivity();
				BluetoothAdapter adapter = ( (BluetoothManager) host.getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();
				// getAdapter() returns null on hardware without Bluetooth; in that case isBond
				// stays false.
				if ( adapter != null )
				{
					Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
					if ( bondedDevices.size() > 0 )
					{
						for ( BluetoothDevice bonded : bondedDevices )
						{
							if ( bonded.getAddress().equals( device.address ) )
							{
								isBond = true;
								break;
							}
						}
					}
				}

				// Either condition lets the flow continue through message 101. Otherwise the user
				// only sees a toast and the screen stays where it is.
				if ( isBond || device.isConnected() )
					handler.sendEmptyMessage( 101 );
				else
					Toast.makeText( getContext(), R.string.failed_connect_stick, Toast.LENGTH_SHORT ).show();
			}
		}

		loadingView.setOnTouchListener(new NoopTouchListener(this));
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy()
	{
		// Queued 102 and 103 messages are dropped so they do not run after the screen is gone, and
		// the listener is cleared so the activity stops calling into this fragment.
		handler.removeMessages( 102 );
		handler.removeMessages( 103 );
		( (MainActivity)getActivity() ).stateListener = null;

		if ( timer != null )
		{
			timer.cancel();
			timer = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean handleBackPressed()
	{
		// Back is routed through the cancel button so it disconnects and returns to scanning in
		// the same way. True is returned even if the click throws, for example when the view is
		// already gone.
		try
		{
			getView().findViewById(R.id.btn_cancel).performClick();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
		case R.id.btn_cancel:
			FragmentNavigator.disableViewTemporarily( v );
			// The connector's device was set to this stick in onActivityCreated, though
			// showConnectDialog may have detached it since, so both are disconnected.
			DeviceConnector.getInstance().disconnect();

			if ( device != null )
				device.disconnect();

			if ( timer != null )
			{
				timer.cancel();
				timer = null;
			}

			// If a fragment tagged ScanFragment is still held by the manager, popping the back
			// stack returns to it. Otherwise a fresh ScanFragment with the same pairingInfo is
			// added and this one is removed after a delay.
			BaseFragment pairing = (BaseFragment) getFragmentManager().findFragmentByTag( "ScanFragment" );
			if ( pairing == null )
			{
				FragmentNavigator.addFragment( v, this, new ScanFragment( pairingInfo ) );
				FragmentNavigator.removeFragmentDelayed( this );
			}
			else
				getFragmentManager().popBackStack();
			break;
		case R.id.btn_confirm:
			FragmentNavigator.disableViewTemporarily( v );

			// EventState.mode picks the flow. Mode 1 is handled here; any other mode bonds the
			// stick and goes to ColorPickerFragment for mode 2, or to BatteryFragment otherwise.
			if ( EventState.mode == 1 )
			{
				// Plain pairing in mode 1, with no colour change or no pairingInfo: the stick is
				// registered, then the app goes to the seat menu when EventState.events is empty
				// and to the concert list otherwise.
				if ( !changeColor || pairingInfo == null )
				{
					bleManager.registerDevice( device );
					DeviceConnector.getInstance().setDevice( device );
					ArrayList<EventInfo> events = EventState.events;
					if ( events.size() == 0 )
					{
						getActivity().findViewById( R.id.menu_seat ).performClick();
					}
					else
					{
						FragmentNavigator.addFragmentDelayedRemove( v, this, new ConcertListFragment( events ), true );
					}
				}
				else
				{
					// In the colour-change path with a pairingInfo, any timer is cancelled before
					// the check starts.
					if ( timer != null )
					{
						timer.cancel();
						timer = null;
					}

					// start the library version check
					handler.sendEmptyMessage( 105 );
				}
			}
			else
			{
				if ( timer != null )
				{
					timer.cancel();
					timer = null;
				}

				bleManager.registerDevice( device );
				DeviceConnector.getInstance().setDevice( device );
				// createBond only asks the system to start bonding the underlying BluetoothDevice
				// and returns before bonding finishes, so the next screen opens without waiting
				// for it.
				device.device.createBond();

				BaseFragment nextOne = null;
				if ( EventState.mode == 2 )
					nextOne = new ColorPickerFragment();
				else
					nextOne = new BatteryFragment();

				FragmentNavigator.addFragmentDelayedRemove( v, this, nextOne, true );
			}
			break;
		}
	}

	public int retryCount = 0;

	/**
	 * Set by showConnectDialog. The dialog's results go to dialogListener, which acts on the state
	 * codes below.
	 */
	public FirmwareDialog connectDialog = null;
	public FirmwareDialog.ResultCallback dialogListener = new FirmwareDialog.ResultCallback()
	{
		@Override
		public void onResult( int state, OtaDevice device )
		{
			// State 3 disconnects both the dialog's device and this screen's stick, then pops the
			// back stack twice, leaving two entries at once.
			if ( state == 3 )
			{
				if ( device != null && device.isConnected() )
					device.disconnect();

				if ( PairingConfirmFragment.this.device != null && PairingConfirmFragment.this.device.isConnected() )
					PairingConfirmFragment.this.device.disconnect();

				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();
			}
			else if ( state == 4 )
			{
				// State 4 asks the user whether to reconnect; both answers are handled by
				// listeners that hold the shared DeviceConnector.
				DeviceConnector conn = DeviceConnector.getInstance();
				AppUtil.showConfirmDialog( conn.activity, R.string.alertdialog_ble_disconnect_message, R.string.confirm, R.string.cancel,
						new ReconnectClickListener( conn ), new CancelReconnectListener( conn ) );
			}
			else if ( state == 1 )
			{
				// State 1 uses pairingInfo.count as the ticket index, so pairingInfo must be
				// non-null here. With a count of 7, both the request path and the body parameter
				// carry 7, as ticket_idx=7. The reply goes to TicketRegisterCallback.
				int ticketIdx = pairingInfo.count;
				showLoading();
				HttpPostTask task = new HttpPostTask();
				String[] params = new String[] { String.format( "http://stick-api.example:8080/api/lib-down/%d", ticketIdx ), String.format( "ticket_idx=%d", ticketIdx ) };
				task.listener = new TicketRegisterCallback( PairingConfirmFragment.this );
				task.execute( params );
			}
			else if ( state == 2 )
			{
				// State 2 makes the dialog's device current, then moves on by the same mode rule
				// the confirm button uses.
				DeviceConnector.getInstance().setDevice( device );
				if ( EventState.mode == 2 )
					FragmentNavigator.addFragmentDelayedRemove( null, PairingConfirmFragment.this, new ColorPickerFragment(), true );
				else
					FragmentNavigator.addFragmentDelayedRemove( null, PairingConfirmFragment.this, new BatteryFragment(), true );
			}
		}
	};

	/**
	 * Any device already held by DeviceConnector is detached first: its listeners are cleared, the
	 * battery level is reset and the connector forgets it, so the device no longer calls the old
	 * listeners. The dialog gets this screen's stick and the version string, and force is passed
	 * through unchanged.
	 */
	public static void showConnectDialog( PairingConfirmFragment fragment, String firmwareVersion, boolean force )
	{
		DeviceConnector conn = DeviceConnector.getInstance();
		OtaDevice current = conn.device;
		if ( current != null )
		{
			// detach the previously connected device
			conn.batteryLevel = 0;
			current.connectionListener = null;
			current.dataListener = null;
			conn.device = null;
		}

		fragment.connectDialog = new FirmwareDialog( fragment.getActivity(), firmwareVersion, fragment.device, force );
		fragment.connectDialog.show();
		fragment.connectDialog.callback = fragment.dialogListener;
	}

	@Override
	public void onDeviceConnected( OtaDevice device )
	{
		// Called through MainActivity.stateListener when a stick connects; the work is handed to
		// the handler as message 101.
		handler.sendEmptyMessage( 101 );
	}

	@Override
	public void navigateBack() {
		try
		{
			getView().findViewById(R.id.btn_cancel).performClick();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Bluetooth turning on re-sends 101. Turning off disconnects the stick, drops any queued 101
	 * so it is not handled after leaving, and pops the back stack.
	 */
	public void onBleStateChanged(int state) {
		if ( state == BluetoothAdapter.STATE_ON )
		{
			handler.sendEmptyMessage( 101 );
		}
		else if ( state == BluetoothAdapter.STATE_OFF )
		{
			if ( device != null && device.isConnected() )
				device.disconnect();

			handler.removeMessages( 101 );
			getFragmentManager().popBackStack();
		}
	}
}
