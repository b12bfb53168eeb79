/*
 * Hosts the app's single fragment container and slide-out menu, and ties them to a shared device
 * connector, a device registry and the event list in EventState. onCreate points the connector at
 * this activity, asks for Bluetooth, shows MainFragment, hooks the menu buttons and registers a
 * Bluetooth receiver that onDestroy removes. Menu clicks and loadEvents choose which fragment
 * replaces the container: loadEvents fetches events over HTTP, stores them reversed in
 * EventState.events, then openConcertMode shows a saved ticket or the list. onResume reconnects
 * the registered device when auto-connect is on, and bond-state broadcasts are forwarded to
 * stateListener.
 */
package com.lorrorex.enhypenapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.concert.ticket.BaseFragment;
import app.concert.ticket.BatteryFragment;
import app.concert.ticket.ColorPickerFragment;
import app.concert.ticket.ConcertListFragment;
import app.concert.ticket.ConcertTicketFragment;
import app.concert.ticket.LanguageFragment;
import app.concert.ticket.MainFragment;
import app.concert.ticket.NoopTouchListener;
import app.concert.ticket.PairingConfirmFragment;
import app.concert.ticket.ScanFragment;
import app.concert.ticket.TermsFragment;
import app.concert.model.EventInfo;
import app.concert.model.EventState;
import app.bluetooth.ConnectionHandler;
import app.bluetooth.DeviceConnector;
import app.bluetooth.DeviceRegistry;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.concert.network.HttpCallback;
import app.concert.network.HttpGetTask;
import app.intro.SplashActivity;
import app.util.AppUtil;
import ble.scan.model.OtaDevice;

import com.lorrorex.enhypenapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends SplashActivity implements View.OnClickListener {

  /**
   * Whatever is stored in stateListener must be a PairingConfirmFragment, because the bond-state
   * handler casts to that type before calling it.
   */
  public interface StateListener {
  }

  /**
   * Receives every activity result except request code 10000, which onActivityResult handles
   * itself.
   */
  public interface ActivityResultListener {
    void onResult(int requestCode, int resultCode, Intent data);
  }

  /**
   * Notified in list order by onActivityResult for each result whose request code is not 10000.
   */
  public ArrayList<ActivityResultListener> listeners = new ArrayList<>();

  public StateListener stateListener = null;

  /**
   * True for 2 seconds after the first back press at the root; a second press in that window
   * exits.
   */
  public boolean exitPending = false;

  /**
   * Set by loadEvents; when true, openConcertMode tries to reopen a ticket with a saved seat
   * before falling back to the list.
   */
  public boolean seatMode = false;
  /**
   * Cleared by closeMenu; while true, a back press with an empty back stack closes the menu
   * instead of counting toward exit.
   */
  public boolean menuOpen = false;

  /**
   * Looks up whatever fragment sits in the container and casts it to BaseFragment; an empty
   * container is skipped.
   */
  public static void hideCurrentLoading(MainActivity activity) {
    BaseFragment fragment = (BaseFragment)activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    if (fragment != null) fragment.hideLoading();
  }

  /**
   * With no loaded events only a toast is shown; otherwise mode 1 is set and either a ticket or
   * the list replaces the current fragment.
   */
  public static void openConcertMode(MainActivity activity) {
    if (EventState.events.size() == 0) {
      AppUtil.showToast(activity, R.string.cv_selectconcertmode_toast);
      return;
    }
    EventState.setMode(1);
    BaseFragment fragment = null;
    if (activity.seatMode) {
      ArrayList<EventInfo> events = EventState.events;
      int count = events.size();
      // loadEvents stores events reversed, so walking from the end visits them in the server's
      // original order, and the first one with a saved seat wins.
      for (int i = count - 1; i >= 0; i--) {
        EventInfo info = events.get(i);
        String seat = GlobalPrefs.getGlobalString(activity, "SEAT_" + info.eventId);
        if (seat != null && seat.length() > 0) {
          // The saved value is count/section/row/seat/remark, e.g. "2/A/3/15/" gives count 2,
          // section "A", row "3", seat "15" and remark "". Limit -1 keeps the trailing empty field
          // so param[4] exists; fewer than five fields or a non-numeric count throws here.
          String[] param = seat.split("/", -1);
          info.count = Integer.parseInt(param[0]);
          info.section = param[1];
          info.row = param[2];
          info.seat = param[3];
          info.remark = param[4];
          fragment = new ConcertTicketFragment(info, true);
          break;
        }
      }
    }
    // Reached when seatMode is false or no event has a non-empty saved seat.
    if (fragment == null) {
      fragment = new ConcertListFragment(EventState.events);
    }
    FragmentNavigator.replaceFragment(null, activity, fragment);
  }

  // Addresses of "ENHYPEN" devices whose bonding is in progress
  public ArrayList<String> pairedAddresses = new ArrayList<>();

  /**
   * Shows the current fragment's loading view before the request; both callbacks hide it again
   * through hideCurrentLoading.
   */
  public void loadEvents(boolean seatMode) {
    this.seatMode = seatMode;
    BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    if (fragment != null) {
      fragment.loadingView.setOnTouchListener(new NoopTouchListener(fragment));
      fragment.loadingView.setVisibility(View.VISIBLE);
    }
    HttpGetTask task = new HttpGetTask();
    task.listener = new HttpCallback() {
      @Override
      public void onSuccess(String result) {
        hideCurrentLoading(MainActivity.this);
        // A null result only hides the loading view; no toast and no screen change follow.
        if (result != null) {
          try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            if (code == 200) {
              JSONArray data = json.getJSONArray("data");
              // An empty array leaves the previously loaded events as they were; a missing "data"
              // key makes getJSONArray throw, which lands in the catch below.
              if (data != null && data.length() > 0) {
                ArrayList<EventInfo> events = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                  JSONObject item = data.getJSONObject(i);
                  // Each event is built for the language saved under
                  // "Locale.Helper.Selected.Language", defaulting to the device language.
                  EventInfo info = EventInfo.fromJson(item, PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("Locale.Helper.Selected.Language", Locale.getDefault().getLanguage()));
                  events.add(info);
                }
                if (events.size() > 0) {
                  // Reversal makes the server's last item index 0: [a, b, c] is stored as [c, b,
                  // a].
                  Collections.reverse(events);
                  // Clearing and refilling the same list keeps its identity, so a
                  // ConcertListFragment that was given EventState.events sees the new contents.
                  EventState.events.clear();
                  EventState.events.addAll(events);
                }
              }
            }
            else if (code == 204) {
              // An emptied list makes the following openConcertMode show its no-events toast
              // instead of a screen.
              EventState.events.clear();
            }
            // Runs for 200, 204 and any other code; other codes leave the stored events unchanged.
            openConcertMode(MainActivity.this);
          } catch (Exception e) {
            e.printStackTrace();
            AppUtil.showToast(MainActivity.this, R.string.alertdialog_server_errorcode_message);
          }
        }
      }

      @Override
      public void onFailure(int code, String desc) {
        hideCurrentLoading(MainActivity.this);
        // Code -2 selects the no-connection message; every other failure code shows the generic
        // server-error message.
        if (code == -2) {
          AppUtil.showToast(MainActivity.this, R.string.alertdialog_server_error_noconnect_message);
        }
        else {
          AppUtil.showToast(MainActivity.this, R.string.alertdialog_server_errorcode_message);
        }
      }
    };
    task.execute(String.format("http://server.example:8080/api/events/view?id=%d&aid=%d&day=%d", 5, 4, 50), "");
  }

  @Override
  public void onBackPressed() {
    // Back handling goes in a fixed order: the fragment's own handler, then popping the back
    // stack, then closing the menu, then the two-press exit.
    BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    if (fragment != null && fragment.handleBackPressed()) return;
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      super.onBackPressed();
      return;
    }
    if (menuOpen) {
      closeMenu();
      return;
    }
    if (exitPending) {
      super.onBackPressed();
    }
    else {
      exitPending = true;
      Toast.makeText(this, R.string.main_backpress_toast, Toast.LENGTH_SHORT).show();
      // After 2000 ms the flag resets, so the exiting press must come within 2 seconds of the
      // first.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          exitPending = false;
        }
      }, 2000);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setStatusBarColor(-9408400);

    // Keeps the display awake for as long as this activity's window is showing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The connector is a shared instance; it gets this activity, the application context and a new
    // handler each time onCreate runs, before onResume uses connector.context.
    DeviceConnector connector = DeviceConnector.getInstance();
    connector.activity = this;
    connector.context = this.getApplicationContext();
    connector.handler = new ConnectionHandler(connector);

    bleManager = DeviceRegistry.getInstance(getApplicationContext());
    // Request code 10000 is the one onActivityResult treats specially.
    bleManager.requestEnableBluetooth(this, 10000);

    FragmentManager fragmentManager = this.getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    MainFragment mainFragment = new MainFragment();
    // MainFragment is put in the container on every onCreate, including when the activity is
    // recreated.
    fragmentTransaction.replace(R.id.fragment_layout, mainFragment);
    fragmentTransaction.commit();

    findViewById(R.id.fl_menu_dim).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeMenu();
      }
    });

    int[] ids = {
      R.id.menu_home,
      R.id.menu_seat,
      R.id.menu_stick,
      R.id.menu_terms,
      R.id.menu_lang,
    };
    for (int id : ids) {
      findViewById(id).setOnClickListener(this);
    }

    IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // Listens for adapter on/off, pairing requests and bond changes; the same receiver is
    // unregistered in onDestroy.
    this.registerReceiver(bluetoothReceiver, intentFilter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // With auto-connect on and a registered device, a disconnected connector starts a connection
    // through the application context, while a connected one only requests a read.
    if (bleManager.isAutoConnectEnabled()) {
      OtaDevice device = bleManager.getRegisteredDevice();
      if (device != null) {
        DeviceConnector.getInstance().setDevice(device);
        if (!DeviceConnector.getInstance().isConnected()) {
          DeviceConnector connector = DeviceConnector.getInstance();
          if (connector.device != null) connector.device.connect(connector.context);
        }
        else {
          DeviceConnector.getInstance().requestRead();
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled Bluetooth request returns early, so super.onActivityResult is skipped in that
    // case only.
    if (requestCode == 10000) {
      if (resultCode == RESULT_CANCELED) {
        return;
      }
      if (bleManager.isAutoConnectEnabled()) {
        OtaDevice device = bleManager.getRegisteredDevice();
        if (device != null) DeviceConnector.getInstance().setDevice(device);
      }
    }
    else {
      // All other results go to every registered listener before the superclass sees them.
      for (ActivityResultListener listener : listeners) {
        listener.onResult(requestCode, resultCode, data);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    BaseFragment fragment;
    switch (v.getId()) {
      case R.id.menu_home:
        closeMenu();
        FragmentNavigator.clearBackStack(MainActivity.this);
        break;
      case R.id.menu_seat:
        closeMenu();
        // seatMode true makes openConcertMode reopen a ticket with a saved seat when one exists.
        loadEvents(true);
        break;
      case R.id.menu_stick:
        closeMenu();
        FragmentNavigator.clearBackStack(MainActivity.this);
        // Scanning is chosen unless auto-connect is on and the registered device reports ready, in
        // which case the battery screen is shown.
        boolean scan = true;
        if (DeviceRegistry.getInstance(this).isAutoConnectEnabled()) {
          OtaDevice device = DeviceRegistry.getInstance(this).getRegisteredDevice();
          boolean ready = device != null && device.isReady();
          if (ready) {
            scan = false;
          }
        }
        // Mode 3 here, while showStickFragment uses mode 2 with a color picker for the same
        // readiness check.
        EventState.setMode(3);
        fragment = scan ? new ScanFragment() : new BatteryFragment();
        FragmentNavigator.replaceFragment(v, this, fragment);
        break;
      case R.id.menu_terms:
        closeMenu();
        fragment = new TermsFragment();
        FragmentNavigator.replaceFragment(v, this, fragment);
        break;
      case R.id.menu_lang:
        closeMenu();
        fragment = new LanguageFragment();
        FragmentNavigator.replaceFragment(v, this, fragment);
        break;
    }
    if (v.getId() - 35000 == 0) closeMenu();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.unregisterReceiver(this.bluetoothReceiver);
  }

  public void closeMenu() {
    // The flag is cleared at once, while the dim layer is hidden only when the slide-out animation
    // ends.
    menuOpen = false;
    View wnd = findViewById(R.id.ll_menu);
    Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_slide_out_right);
    wnd.startAnimation(anim);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) { }
      @Override
      public void onAnimationEnd(Animation animation) {
        findViewById(R.id.fl_menu_dim).setVisibility(View.GONE);
      }
      @Override
      public void onAnimationRepeat(Animation animation) { }
    });
  }

  /**
   * Same readiness check as the menu's stick entry, but sets mode 2 and shows ColorPickerFragment
   * when the device is ready.
   */
  public void showStickFragment() {
    FragmentNavigator.clearBackStack(MainActivity.this);
    boolean scan = true;
    if (DeviceRegistry.getInstance(this).isAutoConnectEnabled()) {
      OtaDevice device = DeviceRegistry.getInstance(this).getRegisteredDevice();
      boolean ready = device != null && device.isReady();
      if (ready) {
        scan = false;
      }
    }
    EventState.setMode(2);
    BaseFragment fragment = scan ? new ScanFragment() : new ColorPickerFragment();
    FragmentNavigator.replaceFragment(null, this, fragment);
  }

  /**
   * Assigned in onCreate; onResume and onActivityResult read it, so they rely on onCreate having
   * run.
   */
  public DeviceRegistry bleManager;

  public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          // Only the final on and off states show a dialog; transitional states are ignored.
          // Dismissing either dialog calls clearBackStack.
          case BluetoothAdapter.STATE_ON:
            AppUtil.showAlertDialog(MainActivity.this, R.string.dia_toast_ble_enable, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FragmentNavigator.clearBackStack(MainActivity.this);
              }
            });
            break;
          case BluetoothAdapter.STATE_OFF:
            AppUtil.showAlertDialog(MainActivity.this, R.string.dia_toast_ble_disable, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FragmentNavigator.clearBackStack(MainActivity.this);
              }
            });
            break;
        }
      } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
        try {
          BluetoothDevice dev = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        final BluetoothDevice dev = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String name = dev.getName();
        // Only bond changes of devices named exactly "ENHYPEN" are handled; getName() may return
        // null, which is checked first.
        if (name != null && name.equals("ENHYPEN")) {
          final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
          final int prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
          // Comparing with the previous state skips broadcasts that repeat the same state; any
          // state other than BONDED or BONDING returns without a callback.
          if (state == BluetoothDevice.BOND_BONDED && state != prev) {
            synchronized (pairedAddresses) {
              pairedAddresses.remove(dev.getAddress());
            }
            // The address list is updated even when no listener is set; only the callback is
            // skipped.
            if (stateListener == null) return;
          }
          else if (state == BluetoothDevice.BOND_BONDING && state != prev) {
            synchronized (pairedAddresses) {
              if (!pairedAddresses.contains(dev.getAddress())) pairedAddresses.add(dev.getAddress());
            }
            if (stateListener == null) return;
          }
          else return;
          ((PairingConfirmFragment) stateListener).onBleStateChanged(state);
        }
      }
    }
  };

}
