/*
 * Exercises the side menu, the language change and the back key on the main activity. menu() opens
 * the menu, checks that it is open with the dim layer visible, clicks an item and checks that the
 * menu closed. back() presses back and lets 300 ms pass. The tests go through the terms, home,
 * stick and seat entries, the rebuild in Korean, and the rule that two presses exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import app.concert.ticket.ConcertListFragment;
import app.concert.ticket.ConcertTicketFragment;
import app.concert.ticket.LanguageFragment;
import app.concert.ticket.MainFragment;
import app.concert.ticket.ScanFragment;
import app.concert.ticket.TermsFragment;
import app.fragment.GlobalPrefs;

import com.lorrorex.enhypenapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {

    /**
     * Every menu click is framed by these checks, so a failure shows whether opening or closing
     * went wrong.
     */
    void menu(int item) throws InterruptedException {
        click(R.id.btn_menu);
        assertTrue(main.menuOpen);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_menu_dim).getVisibility());
        click(item);
        assertFalse(main.menuOpen);
    }

    void back() throws InterruptedException {
        main.onBackPressed();
        run(300);
    }

    @Test
    public void menuOpensTermsHomeStickAndSeat() throws Exception {
        startMain();
        menu(R.id.menu_terms);
        assertTrue(top() instanceof TermsFragment);
        click(R.id.menu_home);
        assertTrue(top() instanceof MainFragment);
        menu(R.id.menu_stick);
        assertTrue(top() instanceof ScanFragment);
        back();
        menu(R.id.menu_seat);
        until("the concert list", 5000, () -> top() instanceof ConcertListFragment);
        back();
        // With a seat cached for event 101, the same menu item opens the ticket instead of the
        // list.
        GlobalPrefs.putGlobalString(main, "SEAT_101", "1/1F/A/3/12");
        menu(R.id.menu_seat);
        until("the ticket", 5000, () -> top() instanceof ConcertTicketFragment);
        assertEquals(101, ((ConcertTicketFragment) top()).ticket.eventId);
        assertEquals("1F", text(top().getView(), R.id.tv_floor));
    }

    @Test
    public void languageRecreatesInKorean() throws Exception {
        startMain();
        menu(R.id.menu_lang);
        ListView list = ((LanguageFragment) top()).listView;
        assertEquals("한국어", text(list.getChildAt(1), R.id.tv_name));
        // Index 1 is Korean, as the label check shows. The activity is destroyed and rebuilt, so
        // main is read again from the controller.
        list.performItemClick(list.getChildAt(1), 1, 1);
        run(500);
        assertTrue(main.isDestroyed());
        main = controller.get();
        assertTrue(top() instanceof MainFragment);
        assertEquals("공연 모드", text(top().getView(), R.id.btn_concert));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        startMain();
        // The first back press only shows the toast.
        back();
        assertEquals(main.getString(R.string.main_backpress_toast), toast());
        // After 2000 ms the next press counts as a first press again: it shows a second toast and
        // does not finish the activity.
        run(2000);
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // A press 1000 ms later falls within the window, so it finishes the activity.
        run(1000);
        back();
        assertTrue(main.isFinishing());
    }
}
