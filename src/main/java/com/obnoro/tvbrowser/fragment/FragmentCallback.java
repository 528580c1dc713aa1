package com.obnoro.tvbrowser.fragment;

import android.view.KeyEvent;

/**
 * Key hooks MainActivity offers to the shown fragment before its own handling. True means the key
 * was consumed.
 */
public interface FragmentCallback {
    boolean handleKeyDown(int keyCode);

    boolean handleKeyUp(int keyCode);

    boolean dispatchKeyEvent(KeyEvent event);
}
