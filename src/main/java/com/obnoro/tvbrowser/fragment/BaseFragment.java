/*
 * Base for the browser's fragments: on each resume and pause it reports a page view to
 * TrackingReporter under getPageName and tracks whether the page is resumed. When
 * shouldRestoreFocus is true, the id of the activity's focused view is kept on pause and focused
 * again on resume. Otherwise the view from getDefaultFocusView gets focus. A dialog made by
 * createMenuDialog at attach backs showMenuDialog.
 */
package com.obnoro.tvbrowser.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.dialog.MenuDialog;

public abstract class BaseFragment extends Fragment {

    // id of the view focused on pause, restored on resume
    private int focusId = -1;
    private boolean resumed = false;

    public BaseFragment() {
        // Starts with an empty arguments Bundle, so getArguments returns non-null for subclasses.
        setArguments(new Bundle());
    }

    /**
     * Returns true only when a dialog exists and was not already showing. The dialog stays null
     * unless createMenuDialog is overridden.
     */
    public boolean showMenuDialog() {
        if (menuDialog != null && !menuDialog.isShowing()) {
            menuDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        TrackingReporter.reportPageView(getPageName(), true);

        resumed = true;

        View focus = null;
        // focusId > 0 skips the initial -1 and views with no id. If the root or the stored view is
        // gone, the method returns and no default focus is tried.
        if (shouldRestoreFocus() && focusId > 0) {
            View root = getView();
            if (root == null) {
                return;
            }
            View view = root.findViewById(focusId);
            if (view == null) {
                return;
            }

            view.requestFocus();
            focus = view;
        } else if (getDefaultFocusView() != null) {
            focus = getDefaultFocusView();
        }

        // Both branches end here; a failure to take focus only prints a stack trace.
        if (focus != null) {
            try {
                focus.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean shouldRestoreFocus() {
        return false;
    }

    protected View getDefaultFocusView() {
        return null;
    }

    private MenuDialog menuDialog = null;

    @Override
    public void onPause() {
        super.onPause();

        TrackingReporter.reportPageView(getPageName(), false);

        resumed = false;

        // With no activity or no focused view nothing is recorded, so focusId keeps its older
        // value.
        if (getActivity() == null || getActivity().getCurrentFocus() == null) {
            return;
        }

        Activity root = getActivity();

        if (shouldRestoreFocus()) {
            View focused = root.getCurrentFocus();
            // Records the focused view anywhere in the activity, not only inside this fragment's
            // view.
            focusId = focused.getId();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The menu dialog is created again on every attach.
        menuDialog = createMenuDialog(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do not save.
    }

    protected MenuDialog createMenuDialog(Activity activity) {
        return null;
    }

    public void onReadArguments(Bundle arguments) {

    }

    public abstract String getPageName();

    /**
     * True between onResume and onPause, where the flag is set and cleared.
     */
    protected final boolean isPageResumed() {
        return resumed;
    }
}
