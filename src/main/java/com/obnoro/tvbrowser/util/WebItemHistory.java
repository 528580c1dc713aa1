/*
 * Serves as one shared entry point for the stored web-item history. Each change goes to
 * WebItemDao, and its boolean result is passed to every registered HistoryListener through
 * dispatch. Listeners are kept by key in registration order and are called synchronously on the
 * caller's thread. Reads go straight to the DAO; no copy is kept here.
 */
package com.obnoro.tvbrowser.util;

import android.database.DataSetObservable;

import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.db.WebItemDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebItemHistory extends DataSetObservable {

    public interface HistoryListener {
        void onItemAdded(boolean success, WebItem item);

        void onItemRemoved(boolean success, WebItem item);

        void onCleared(boolean success);
    }

    /**
     * Created on the first addListener. Putting an existing key replaces that listener but keeps
     * its place in the order.
     */
    private Map<String, HistoryListener> listeners = null;
    private boolean changed = false;

    /**
     * The holder is initialised on the first getInstance, so the instance is created then, once,
     * by class initialisation.
     */
    private static class InstanceHolder {
        private static final WebItemHistory INSTANCE = new WebItemHistory();
    }

    private WebItemHistory() {
    }

    public static WebItemHistory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(String key, HistoryListener listener) {
        if (listeners == null) {
            listeners = new LinkedHashMap<String, HistoryListener>();
        }
        listeners.put(key, listener);
    }

    public void addItem(WebItem item) {
        // A null item is reported to listeners as a failed add without touching the database.
        if (item == null) {
            dispatch(false, 0, null);
        } else {
            dispatch(WebItemDao.insert(item), 0, item);
        }
    }

    public void removeListener(String key) {
        if (listeners != null) {
            listeners.remove(key);
        }
    }

    public void removeItem(WebItem item) {
        if (item == null) {
            dispatch(false, 1, null);
        } else {
            dispatch(WebItemDao.delete(item), 1, item);
        }
    }

    /**
     * Returns a new list in the reverse of queryAll's order; the list is empty, not null, when the
     * DAO returns null or nothing.
     */
    public List<WebItem> getItems() {
        List<WebItem> webItemList = new ArrayList<WebItem>();
        List<WebItem> webBookmarks = WebItemDao.queryAll();
        if (webBookmarks != null && webBookmarks.size() > 0) {
            webItemList.addAll(webBookmarks);
        }
        Collections.reverse(webItemList);
        return webItemList;
    }

    public void clearItems() {
        dispatch(WebItemDao.deleteAll(), 2, null);
    }

    // code: 0 = item added, 1 = item removed, 2 = cleared
    private void dispatch(boolean status, int code, WebItem item) {
        if (listeners != null && listeners.size() >= 1) {
            for (HistoryListener listener : listeners.values()) {
                switch (code) {
                    case 0:
                        listener.onItemAdded(status, item);
                        break;
                    case 1:
                        listener.onItemRemoved(status, item);
                        break;
                    case 2:
                        listener.onCleared(status);
                        break;
                }
            }
        }
    }
}
