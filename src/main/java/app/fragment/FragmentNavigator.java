/*
 * Static helpers that stack screens in the fragment_layout container and unwind them. Screens are
 * added on top rather than replaced, each with a back stack entry named after its class, so
 * earlier screens stay underneath until popped or removed. The delayed-remove variants snapshot
 * the screens beneath and drop them 300 ms later through RemoveFragmentsTask. Methods that create
 * a Handler bind it to the calling thread's Looper, so they must run on a thread that has one,
 * such as the main thread.
 */
package app.fragment;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.concert.ticket.BaseFragment;
import app.concert.ticket.MainFragment;

import com.lorrorex.enhypenapp.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigator {
    public static boolean isNavigating = false;
    public static void replaceFragment(View target, FragmentActivity activity, Fragment fragment){
        disableViewTemporarily(target);
        FragmentManager m = activity.getSupportFragmentManager();
        FragmentTransaction t = m.beginTransaction();
        // Only enter and exit slide; 0 for both pop animations leaves back navigation unanimated.
        t.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, 0, 0);
        t.add(R.id.fragment_layout, fragment, null);
        t.addToBackStack(fragment.getClass().getSimpleName());
        t.commit();
    }

    public static void replaceFragmentDelayedRemove(View target, FragmentActivity activity, Fragment fragment, boolean needRemove){
        disableViewTemporarily(null);
        // The list is built before the new screen is added, so it holds only screens to drop, and
        // MainFragment is always kept.
        ArrayList<BaseFragment> frgmlist = new ArrayList<>();
        if(needRemove) {
            List<Fragment> list = activity.getSupportFragmentManager().getFragments();
            if(list != null) {
                for (Fragment baseFragment : list)
                    if (baseFragment instanceof BaseFragment && !(baseFragment instanceof MainFragment))
                        frgmlist.add((BaseFragment) baseFragment);
            }
        }

        replaceFragment(null, activity, fragment);

        if(needRemove)
            new Handler().postDelayed(new RemoveFragmentsTask(frgmlist), 300);
    }

    public static void addFragment(View target, BaseFragment owner, Fragment fragment){
        disableViewTemporarily(target);
        // Uses the owner's fragment manager and, unlike replaceFragment, also tags the fragment
        // with its class name.
        FragmentManager m = owner.getFragmentManager();
        FragmentTransaction t = m.beginTransaction();
        t.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, 0, 0);
        t.add(R.id.fragment_layout, fragment, fragment.getClass().getSimpleName());
        t.addToBackStack(fragment.getClass().getSimpleName());
        t.commit();
    }

    public static void addFragmentDelayedRemove(View target, BaseFragment owner, Fragment fragment, boolean needRemove){
        disableViewTemporarily(target);

        ArrayList<BaseFragment> frgmlist = new ArrayList<>();
        if(needRemove) {
            List<Fragment> list = owner.getFragmentManager().getFragments();
            if(list != null) {
                for (Fragment baseFragment : list)
                    if (baseFragment instanceof BaseFragment && !(baseFragment instanceof MainFragment))
                        frgmlist.add((BaseFragment) baseFragment);
            }
        }

        addFragment(null, owner, fragment);

        if(needRemove)
            new Handler().postDelayed(new RemoveFragmentsTask(frgmlist), 300);
    }

    public static void clearBackStack(FragmentActivity activity){
        isNavigating = true;
        FragmentManager m = activity.getSupportFragmentManager();
        // popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
        // queued per entry.
        for(int i = 0; i < m.getBackStackEntryCount();i++){
            m.popBackStack();
        }
        isNavigating = false;
    }

    public static BaseFragment getFragmentFromTop(FragmentActivity activity, int top){
        List<Fragment> stack = activity.getSupportFragmentManager().getFragments();
        // top counts back from the last fragment in getFragments(): with 3 fragments and top 1 the
        // index is 3-1-1 = 1; null when no more than top fragments exist.
        if(stack == null) return null;
        if(stack.size() > top)
            return (BaseFragment)stack.get(stack.size()-1-top);
        return null;
    }

    public static BaseFragment getCurrentFragment(FragmentActivity activity) {
        // The fragment currently held by fragment_layout, cast to BaseFragment.
        return (BaseFragment)activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    public static void popBackStack(FragmentActivity activity){
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Disables the view for 500 ms so repeated taps in that window do nothing; a null view is
     * ignored.
     */
    public static void disableViewTemporarily(final View view){
        if(view != null) {
            view.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 500);
        }
    }

    /**
     * The fragment's manager is looked up when the task runs, 300 ms after this call.
     */
    public static void removeFragmentDelayed(final BaseFragment baseFragment){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentManager m = baseFragment.getFragmentManager();
                FragmentTransaction t = m.beginTransaction();
                t.remove(baseFragment);
                t.commit();
            }
        },300);
    }
}
