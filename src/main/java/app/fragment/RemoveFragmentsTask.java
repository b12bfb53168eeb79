/*
 * Runnable that removes a fixed list of fragments, each through its own fragment manager;
 * FragmentNavigator posts it for its delayed removals.
 */
package app.fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.concert.ticket.BaseFragment;

import java.util.ArrayList;

public class RemoveFragmentsTask implements Runnable{
    public final ArrayList<BaseFragment> fragments;
    public RemoveFragmentsTask(ArrayList<BaseFragment> fragments){
        this.fragments = fragments;
    }

    @Override
    public void run() {
        // A fragment that has already been detached has no manager and is skipped.
        try {
            // Each removal is its own transaction; an exception stops the loop there, leaving
            // later fragments in place, and is only printed.
            for (BaseFragment baseFragment : fragments) {
                FragmentManager m = baseFragment.getFragmentManager();
                if (m == null) continue;
                FragmentTransaction t = m.beginTransaction();
                t.remove(baseFragment);
                t.commit();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
