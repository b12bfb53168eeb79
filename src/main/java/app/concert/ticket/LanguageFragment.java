/*
 * Lists three languages and, on a tap, clears the back stack, stores the matching locale code and
 * recreates the activity so the new locale applies. languageNames and LANGUAGE_CODES are parallel
 * arrays: list position i selects code i, so both must keep the same order and length.
 */
package app.concert.ticket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrorex.enhypenapp.R;

import app.fragment.FragmentNavigator;
import app.util.AppUtil;

public class LanguageFragment extends BaseFragment {

    public ListView listView;
    public String[] languageNames = new String[]{"English", "한국어", "日本語"};
    public static String LANGUAGE_CODES[] = new String[]{"en", "ko", "ja"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_language, container);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(getString(R.string.tx_navigation_item_language));
        setBackButtonVisible(true);

        listView = getView().findViewById(R.id.listview);
        LanguageAdapter adapter = new LanguageAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The back stack is cleared before the locale is stored, and recreate() comes
                // last, rebuilding the activity so its resources load in the chosen language.
                FragmentNavigator.clearBackStack(getActivity());
                AppUtil.setLocale(getContext(), LANGUAGE_CODES[position]);
                getActivity().recreate();
            }

        });

        AppUtil.trackScreen(getActivity(), "language");
    }

    public class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() { return languageNames.length; }

        @Override
        public Object getItem(int position) {
            return languageNames[position];
        }

        @Override
        public long getItemId(int id) { return id; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused when one is passed in; item_language is inflated only
            // when there is none.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_language, parent, false);
            }

            TextView tvName = view.findViewById(R.id.tv_name);
            tvName.setText(languageNames[position]);

            return view;
        }
    }

}
