/*
 * Robolectric tests of the stick screen with a registered stick that the app connects at start.
 * The first checks the battery percent and firmware version read when the screen opens. It then
 * checks that pushed battery changes update both the screen and the header, with the red icon at
 * 15 and the low-energy text at 10. The second lets a firmware read time out after the user has
 * left the screen, answers a later read, and checks the app stays on the main screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;

import app.bluetooth.DeviceConnector;
import app.concert.ticket.MainFragment;
import ble.scan.gatt.GattDevice;
import ble.scan.model.BleUuids;
import ble.scan.model.OtaDevice;

import com.lorrorex.enhypenapp.R;

import org.junit.Test;

/** The battery screen and the header battery of a registered, connected stick. */
public class BatteryTest extends AppTestBase {

    @Test
    public void batteryScreenAndHeaderFollowTheStick() throws Exception {
        startWithRegisteredStick();
        click(R.id.menu_stick);
        View screen = top().getView();
        until("battery read", 3000, () -> text(screen, R.id.tv_battery_persent).equals("80%"));
        assertEquals("1.3.0", text(screen, R.id.tv_firmversion));

        stick.setBattery(15);
        run(300);
        assertEquals("15%", text(screen, R.id.tv_battery_persent));
        assertEquals("15%", text(screen, R.id.tv_battery));
        assertEquals(R.drawable.gnb_ic_red, shadowOf(screen.findViewById(R.id.iv_ble_on).getBackground()).getCreatedFromResId());

        stick.setBattery(10);
        run(300);
        assertEquals(main.getString(R.string.battery_low_energy), text(screen, R.id.tv_battery_persent));
    }

    @Test
    public void firmwareVersionAfterLeavingTheScreenIsDropped() throws Exception {
        startWithRegisteredStick();
        OtaDevice device = DeviceConnector.getInstance().device;
        BluetoothGattCharacteristic revision = device.gatt.getService(BleUuids.deviceInfoService).getCharacteristic(BleUuids.firmwareRevision);
        // A null value keeps the first read waiting, so it ends only through the command timeout.
        revision.setValue((byte[]) null); // the stick is slow to answer
        click(R.id.menu_stick);
        main.onBackPressed();
        run(300);
        revision.setValue("1.3.0");
        // Commands run one at a time, so this read waits behind the first until COMMAND_TIMEOUT
        // ends it.
        device.readFirmwareVersion(); // answered once the first read has timed out
        run(GattDevice.COMMAND_TIMEOUT + 500);
        assertTrue(top() instanceof MainFragment);
    }
}
