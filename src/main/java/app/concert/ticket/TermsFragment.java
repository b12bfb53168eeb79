package app.concert.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrorex.enhypenapp.R;

import app.util.AppUtil;

/**
 * Static terms screen with a back button and screen tracking.
 */
public class TermsFragment extends BaseFragment {

    @Override
    public View G(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_terms, container);
    }

    @Override
    public void C(Bundle savedInstanceState) {
        super.C(savedInstanceState);

        setTitleText(x(R.string.tx_navigation_item_document));
        setBackButtonVisible(true);
        AppUtil.trackScreen(k(), "terms");

    }

    @Override
    public void H() {
        super.H();
    }
}
