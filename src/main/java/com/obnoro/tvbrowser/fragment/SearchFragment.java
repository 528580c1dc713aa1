/*
 * Turns a search keyword into a web page: the keyword is reported to analytics, converted by
 * UrlFactory into a search URL, and handed to the WEB fragment under the "extra_url" argument.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Bundle;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.util.UrlFactory;

/**
 * Web search page: the address page's screen (fragment_search), the keyword opened as a search.
 */
public class SearchFragment extends InternetFragment {

    @Override
    protected void open(MainActivity activity, String keyword) {
        TrackingReporter.reportWebSearch(keyword);
        Bundle args = new Bundle();
        args.putString("extra_url", UrlFactory.getWebSearchUrl(keyword));
        activity.showFragmentWithArgs(FragmentType.WEB, args);
    }

    @Override
    public String getPageName() {
        return FragmentType.SEARCH.name();
    }
}
