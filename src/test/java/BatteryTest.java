import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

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
}
