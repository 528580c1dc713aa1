/*
 * Shows a full-screen splash image while AppInitializer runs, then replaces itself with the
 * fragment named in its arguments. Initialisation is started from onCreate by a posted task. When
 * it ends, AppInitializer calls back onFinished, which reads "extra_fragment_name" and passes the
 * whole argument bundle on, so the target fragment receives the same extras.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.util.AppInitializer;
import com.quamerio.lib.android.util.MainThread;

/**
 * Start-up screen: runs the app initialisation, then shows the fragment named by
 * "extra_fragment_name" with this fragment's arguments.
 */
public class SplashFragment extends BaseFragment implements AppInitializer.InitCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(getActivity());
        // FIT_XY stretches the splash drawable to the view's full size, ignoring the drawable's
        // own aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageResource(R.drawable.splash);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted: fragment transactions cannot run while this one is being executed.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                AppInitializer.INSTANCE.startInit(getActivity(), SplashFragment.this);
            }
        });
    }

    @Override
    public void onFinished() {
        // The name must match a FragmentType constant exactly, because valueOf throws on a null or
        // an unknown string.
        Bundle args = getArguments();
        ((MainActivity) getActivity()).showFragmentWithArgs(FragmentType.valueOf(args.getString("extra_fragment_name")), args);
    }

    @Override
    public String getPageName() {
        return FragmentType.SPLASH.name();
    }
}
