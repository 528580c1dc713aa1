/*
 * Serves both the address page and SearchFragment. onCreateView picks the layout, text field and
 * button by whether this is a SearchFragment. A button click hands the field's text to open, which
 * reports it and then opens it.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.util.BrowserUtils;

/**
 * Address page: the typed text opens as a URL or a web search, as BrowserUtils.openUrlOrSearch
 * decides.
 */
public class InternetFragment extends BaseFragment {
    private EditText editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean search = this instanceof SearchFragment;
        View view = inflater.inflate(search ? R.layout.fragment_search : R.layout.fragment_to_internet, container, false);
        editText = (EditText) view.findViewById(search ? R.id.et_search : R.id.et_to_internet);
        view.findViewById(search ? R.id.btn_search : R.id.btn_to_internet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, and subclasses can change what happens by
                // overriding open.
                open((MainActivity) getActivity(), editText.getText().toString());
            }
        });
        return view;
    }

    protected void open(MainActivity activity, String text) {
        // Every submitted text is reported, empty text included.
        TrackingReporter.reportSearchText(text);
        BrowserUtils.openUrlOrSearch(activity, text);
    }

    @Override
    protected View getDefaultFocusView() {
        return editText;
    }

    @Override
    public String getPageName() {
        return FragmentType.TOINTERNET.name();
    }
}
