/*
 * Shows the terms layout inside the shared frame, with a title from string resources, the back
 * button in place of the menu, and a screen report under "terms".
 */
package app.concert.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrorex.enhypenapp.R;

import app.util.AppUtil;

public class TermsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_terms, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set after super.onActivityCreated, since setTitleText reads the fragment's view.
        setTitleText(getString(R.string.tx_navigation_item_document));
        setBackButtonVisible(true);
        AppUtil.trackScreen(getActivity(), "terms");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
