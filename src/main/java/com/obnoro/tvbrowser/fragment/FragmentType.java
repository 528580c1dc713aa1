/*
 * Maps each screen kind to one fragment object that is created the first time it is asked for and
 * reused after that. Each constant also gives a background tag, which is null for some, and a flag
 * saying whether the screen can be resumed. Every constant keeps its own cached instance field.
 * getInstance fills that field on the first call and returns the same object on later calls. Only
 * PLAY_HISTORY_376 can clear its cache through destroyInstance.
 */
package com.obnoro.tvbrowser.fragment;

import com.obnoro.tvbrowser.fragment.playhistory.PlayHistoryFragment;
import com.obnoro.tvbrowser.fragment.playhistory.PlayHistoryGridFragment;
import com.obnoro.tvbrowser.fragment.web.WebFragment;

/**
 * Each constant has its own body, so each one is an anonymous subclass with a separate mInstance
 * field; caching one fragment never affects another constant's fragment.
 */
public enum FragmentType {
    DOWNLOAD {
        // Stays null until the first getInstance call and is never reset afterwards, because
        // DOWNLOAD inherits the empty destroyInstance.
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            // The fragment is built only when the field is still null, so a second call returns
            // the very same DownloadFragment object along with any state it holds.
            if (null == mInstance) {
                mInstance = new DownloadFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "download";
        }

        @Override
        public boolean canResume () {
            return true;
        }
    },
    PLAY_HISTORY {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new PlayHistoryFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "playhistory";
        }

        @Override
        public boolean canResume () {
            return true;
        }

    },
    BOTTOM_TAB_CONTAINER {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                // This constant builds a HomeFragment, and its tag below is the string this code
                // returns, whatever the constant's name suggests.
                mInstance = new HomeFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "playHistoryContainer";
        }

        @Override
        public boolean canResume () {
            return true;
        }
    },
    PLAY_HISTORY_376 {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                // After destroyInstance sets the field back to null, this branch runs again and
                // builds a new grid fragment.
                mInstance = new PlayHistoryGridFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "playHistory376";
        }

        @Override
        public boolean canResume() {
            // Together with destroyInstance, this makes the grid history the one cached screen
            // that can be thrown away and rebuilt fresh, instead of resumed from its earlier
            // state.
            return false;
        }

        // Clearing the field makes the next getInstance build a new PlayHistoryGridFragment instead
        // of returning the old one.
        @Override
        public void destroyInstance () {
            mInstance = null;
        }
    },
    WEB {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new WebFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            // WEB has no tag, so callers get null here; SPLASH, MAIN, SHOPPING and SHOPPING_ITEM
            // also return null, and callers of getBackgroundTag have to handle that case.
            return null;
        }

        @Override
        public boolean canResume () {
            return true;
        }
    },
    SPLASH {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new SplashFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return null;
        }

        @Override
        public boolean canResume () {
            // SPLASH and PLAY_HISTORY_376 are the only constants that answer false; every other
            // constant returns true.
            return false;
        }

    },
    MAIN {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new MainFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return null;
        }

        @Override
        public boolean canResume () {
            return true;
        }
    },
    SEARCH {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new SearchFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "search";
        }

        @Override
        public boolean canResume() {
            return true;
        }
    },
    FAVORITE {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new FavoriteFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "favorite";
        }

        @Override
        public boolean canResume() {
            return true;
        }
    },
    SHOPPING {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new ShoppingFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return null;
        }

        @Override
        public boolean canResume() {
            return true;
        }
    },
    SHOPPING_ITEM {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new ShoppingItemFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return null;
        }

        @Override
        public boolean canResume() {
            return true;
        }
    },
    TOINTERNET {
        BaseFragment mInstance = null;

        @Override
        public BaseFragment getInstance() {
            if (null == mInstance) {
                mInstance = new InternetFragment();
            }
            return mInstance;
        }

        @Override
        public String getBackgroundTag () {
            return "internet";
        }

        @Override
        public boolean canResume() {
            return true;
        }
    };

    /**
     * Constants implementing this are expected to return the same cached object on each call until
     * destroyInstance clears it, if it ever does.
     */
    public abstract BaseFragment getInstance();
    /**
     * May return null; of the twelve constants, seven give a string and five give null.
     */
    public abstract String getBackgroundTag ();
    public abstract boolean canResume ();

    /**
     * The default does nothing, so for every constant except PLAY_HISTORY_376 the first fragment
     * built stays cached for as long as the enum constant exists.
     */
    public void destroyInstance () {}
}
