/*
 * Robolectric tests of the Bluetooth layer against the simulated stick. A scan reports only the
 * device named like the stick and ends after 20 seconds, or at once with Bluetooth off. Library
 * uploads are split into CRC-checked packets and end with a checksum the stick agrees with, and
 * they report failure when the stick powers off mid-transfer. The pairing screen asks for an
 * update only when the stored version is newer than the stick's. The GATT queue fails, times out
 * and completes commands in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import app.bluetooth.DeviceRegistry;
import app.concert.ticket.PairingConfirmFragment;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.popup.FirmwareDialog;
import ble.scan.gatt.GattCommand;
import ble.scan.gatt.GattDevice;
import ble.scan.listener.DataListener;
import ble.scan.listener.ScanListener;
import ble.scan.model.BleCommandException;
import ble.scan.model.BleUuids;
import ble.scan.model.OtaDevice;
import ble.scan.model.ScanResultItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules of the Bluetooth layer: scan by name, OTA packets and CRC, firmware version compare, GATT queue errors. */
public class BleRulesTest extends AppTestBase {
    /**
     * Shared by the callbacks and the tag-logging device; cleared once each device is ready, so
     * only the test's own commands appear.
     */
    final List<Object> log = new ArrayList<>();

    @Test
    public void scanReportsOnlyTheStickAndStopsAfter20Seconds() throws Exception {
        // A second device in range, with another name and a weaker signal, which the scan must not
        // report.
        LightStick other = new LightStick("C4:64:E3:01:23:46", -70, "1.3.0", 80);
        shadowOf(other.device).setName("OTHER");
        stick.putInRange();
        other.putInRange();
        ScanListener callback = new ScanListener() {
            public void onDeviceFound(ScanResultItem item, int rssi) {
                log.add(item.device.getAddress() + " " + rssi);
            }

            public void onScanFinished() {
                log.add("finished");
            }
        };
        // with Bluetooth off (and no scanning while off) there is no scanner: the scan ends at once, and a later one may start
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceRegistry registry = DeviceRegistry.getInstance(RuntimeEnvironment.getApplication());
        registry.startScan(callback);
        assertEquals(List.of("finished"), log);
        log.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        registry.startScan(callback);
        // Just short of 20 s, the stick has been reported once and the scan has not yet finished.
        run(19900);
        assertEquals(List.of(STICK + " -48"), log);
        // A scan that is already running cannot be started again: the scanner throws instead of
        // starting a second scan.
        assertThrows(BleCommandException.class, () -> registry.scanner.startScan(new String[]{LightStick.NAME}));
        run(200);
        // The 20 s end reports finished and leaves no active scan in the shadow scanner.
        assertEquals(List.of(STICK + " -48", "finished"), log);
        assertTrue(shadowOf(registry.scanner.leScanner).getActiveScans().isEmpty());
    }

    /** A connected device that logs the tag of each command it queues. */
    OtaDevice connect() throws InterruptedException {
        // The override logs each command's tag before queueing it, so the tag sequence shows the
        // protocol steps of a transfer.
        OtaDevice device = new OtaDevice(stick.device, null, -48) {
            @Override
            public void sendCommand(GattCommand.Callback callback, GattCommand command) {
                log.add(command.tag);
                super.sendCommand(callback, command);
            }
        };
        device.connect(main);
        until("connected", 5000, device::isReady);
        log.clear();
        return device;
    }

    @Test
    public void otaPacketsAndEndCommandCarryTheCrcTheStickAndFirmwareDialogCheck() throws Exception {
        startMain();
        stick.putInRange();
        // tags[size / 200] picks the first entry for 40 bytes (40 / 200 = 0) and the second for
        // 264 bytes (264 / 200 = 1).
        String[] tags = {"[7, 1, 1, 3, 8, 105]", "[7, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 8, 105]"};
        for (int size : new int[]{40, 264}) {
            OtaDevice device = connect();
            FirmwareDialog dialog = new FirmwareDialog(main, "1.3.0", device, false);
            dialog.bindCallbacks(device);
            dialog.libraryBytes = new byte[size];
            // Seeding Random with the size gives the same library bytes on every run.
            new Random(size).nextBytes(dialog.libraryBytes);
            device.sendLibraryData(dialog.libraryBytes);
            until("library checked", 10000, () -> dialog.state == FirmwareDialog.State.LIB_COMPLETE);
            // the stick takes only packets [index, 16 bytes, CRC-16 of 18] and the end command [2, FF, last, ~last, CRC-16 of 6]
            byte[] padded = Arrays.copyOf(dialog.libraryBytes, (size + 15) / 16 * 16);
            Arrays.fill(padded, size, padded.length, (byte) -1);
            // The stick keeps what it received, so it must equal the data padded with 0xFF to
            // 16-byte packets: 40 bytes become 48, and 264 become 272.
            assertArrayEquals(padded, stick.library);
            // calculateCrc skips the last two bytes, so two spare bytes make it cover the whole
            // padded library; the result must match the status the stick computed.
            assertEquals(stick.getStatus(), device.otaState.calculateCrc(Arrays.copyOf(padded, padded.length + 2)));
            assertEquals(100, dialog.progressBar.getProgress());
            assertEquals(tags[size / 200], log.toString());
        }
        OtaDevice device = connect();
        device.dataListener = new DataListener() {
            @Override
            public void onLibraryTransferState(OtaDevice d, int state) {
                log.add("state " + state);
                // Powering off at the first progress report cuts the link mid-transfer, so the
                // next state must be 0, failed.
                if (state == 2) stick.powerOff();
            }
        };
        device.sendLibraryData(new byte[40]);
        run(4000);
        assertEquals("[7, 1, 1, state 2, state 0]", log.toString());
    }

    @Test
    public void firmwareHandlerAsksForAnUpdateOnlyWhenTheStickIsOlder() throws Exception {
        startMain();
        // The stick reports a revision with a build suffix, which the version comparison must
        // handle.
        stick.firmwareRevision = "1.10_b2";
        stick.putInRange();
        PairingConfirmFragment pairing = new PairingConfirmFragment(new OtaDevice(stick.device, null, -48), false, null);
        // Only 1.10.1, newer than the stick's 1.10_b2, asks for an update; the other three stored
        // values lead to the LED cycle.
        String[] stored = {"1.9", "1.10", "", "1.10.1"};
        for (int i = 0; i < stored.length; i++) {
            GlobalPrefs.putGlobalString(main, "fw_version", stored[i]);
            // The first round opens the pairing screen; later rounds repeat the check by sending
            // message 102 to its handler.
            if (i == 0) FragmentNavigator.replaceFragment(null, main, pairing);
            else pairing.handler.sendEmptyMessage(102);
            until("answer to " + stored[i], 10000, () -> pairing.timer != null || pairing.connectDialog != null);
            log.add(pairing.timer != null ? "LED cycle" : "update");
            // The timer is cancelled and cleared, so the next round waits for a fresh answer
            // instead of seeing this one.
            if (pairing.timer != null) pairing.timer.cancel();
            pairing.timer = null;
        }
        assertEquals(List.of("LED cycle", "LED cycle", "LED cycle", "update"), log);
    }

    /**
     * Builds a bare command; data and delay keep their defaults.
     */
    static GattCommand command(int tag, GattCommand.CommandType type, UUID service, UUID characteristic) {
        GattCommand command = new GattCommand();
        command.tag = tag;
        command.type = type;
        command.serviceUuid = service;
        command.characteristicUuid = characteristic;
        return command;
    }

    @Test
    public void gattQueueReportsErrorsAndTimeoutsAndGoesOn() throws Exception {
        GattCommand.Callback callback = new GattCommand.Callback() {
            public boolean onTimeout(GattDevice device, GattCommand command) {
                log.add(command.tag + " timeout");
                // false means a timed-out command is not run again, so the queue moves on.
                return false;
            }

            public void onError(GattDevice device, GattCommand command, String errorMsg) {
                log.add(command.tag + " " + errorMsg);
            }

            public void onSuccess(GattDevice device, GattCommand command, Object result) {
                log.add(command.tag + " " + new String((byte[]) result));
            }
        };
        OtaDevice device = new OtaDevice(stick.device, null, -48);
        // Sent before connect: the device is in state 1, so next fails the command at once with
        // "not connected".
        device.sendCommand(callback, command(1, GattCommand.CommandType.READ, BleUuids.deviceInfoService, BleUuids.firmwareRevision));
        run(100);
        stick.putInRange();
        device.connect(RuntimeEnvironment.getApplication());
        until("connected", 5000, device::isReady);
        UUID lacking = UUID.randomUUID();
        // A characteristic the stick lacks fails without any radio call.
        device.sendCommand(callback, command(2, GattCommand.CommandType.READ, BleUuids.service0001fe02, lacking));
        // No change of ff08 arrives, so this NOTIFY holds the queue until COMMAND_TIMEOUT, and
        // command 4 waits behind it.
        device.sendCommand(callback, command(3, GattCommand.CommandType.NOTIFY, BleUuids.service0001fe06, BleUuids.characteristic0001ff08));
        device.sendCommand(callback, command(4, GattCommand.CommandType.READ, BleUuids.deviceInfoService, BleUuids.firmwareRevision));
        // Just before the timeout, only the two immediate failures are logged.
        run(GattDevice.COMMAND_TIMEOUT - 200);
        assertEquals(List.of("1 not connected", "2 cannot READ " + lacking), log);
        // Another 400 ms passes the 5 s timeout: command 3 times out, and command 4 then reads the
        // stick's revision.
        run(400);
        assertEquals(List.of("1 not connected", "2 cannot READ " + lacking, "3 timeout", "4 1.3.0"), log);
    }
}
