/*
 * Shows saved web items as a grid. Clicking a cell opens its URL in the WEB fragment, and the menu
 * deletes the selected item, clears all, or opens help and feedback pages. WebItemHistory holds
 * the items, and onCreateView hands the list from getItems to the adapter once. After that, the
 * adapter is edited only by history listener callbacks registered between onResume and onPause.
 * The grid's selector is transparent until the grid gains focus. The last clicked position, kept
 * in a static field, is reselected when the view is rebuilt.
 */
package com.obnoro.tvbrowser.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.component.NetworkImageViewExpress;
import com.obnoro.tvbrowser.dialog.MenuDialog;
import com.obnoro.tvbrowser.request.ImageLoaderHolder;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.obnoro.tvbrowser.util.WebItemHistory;

import java.util.List;

public class FavoriteFragment extends BaseFragment {
    /**
     * Set in onCreateView. The menu handlers check it for null before reading the selected cell.
     */
    private GridView gridView = null;
    private WebItemAdapter adapter = null;
    /**
     * Static, so it is shared by all instances and outlives the fragment's view. A rebuilt grid
     * can therefore reselect the last clicked cell. A value of -1 means none.
     */
    private static int selectedPosition = -1;
    /**
     * While set, getDefaultFocusView returns null instead of the grid. onDestroyView clears it.
     */
    private boolean focusSuppressed;

    @Override
    protected MenuDialog createMenuDialog(Activity activity) {
        return new MenuDialog(activity) {
            @Override
            protected void buildMenu(final MenuDialog menu) {
                menu.addItem(R.string.txt_delete, R.drawable.ic_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.logEvent("收藏", "点击菜单删除");
                        if (menu != null)
                            menu.dismiss();
                        // Delete acts on the grid's selected cell, reading the item from the tag
                        // set in getView. With no selection, nothing is removed and the failure
                        // toast is shown here; otherwise onItemRemoved shows the result.
                        WebItem item = null;
                        // getSelectedView returns null when no cell is selected, so item stays
                        // null and the failure toast is shown.
                        if (gridView != null)
                            item = gridView.getSelectedView() != null ?
                                    (WebItem) gridView.getSelectedView().getTag() : null;
                        if (item != null) {
                            WebItemHistory.getInstance().removeItem(item);
                        } else {
                            BrowserUtils.showIconToastRes(R.drawable.ic_cry_face, R.string.toast_delete_fail);
                        }
                    }
                })
                        .addItem(R.string.txt_clear, R.drawable.ic_clear, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackingReporter.logEvent("收藏", "点击菜单清空");
                                if (menu != null)
                                    menu.dismiss();
                                // This handler shows no toast. onCleared reports the result and
                                // empties the adapter on success.
                                WebItemHistory.getInstance().clearItems();
                            }
                        })
                        .addItem(R.string.txt_help, R.drawable.ic_help, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackingReporter.logEvent("收藏", "点击菜单帮助");
                                if (menu != null)
                                    menu.dismiss();
                                // The help URL is built from the page name "FAVORITE". Opening it
                                // is skipped if the fragment has no activity.
                                String url = UrlFactory.getHelpPageUrl(getPageName());
                                Bundle args = new Bundle();
                                args.putString("extra_url", url);
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showFragmentWithArgs(
                                            FragmentType.WEB, args);
                            }
                        })
                        .addItem(R.string.txt_feedback, R.drawable.ic_feedback, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackingReporter.logEvent("收藏", "点击菜单反馈");
                                if (menu != null)
                                    menu.dismiss();
                                // Same pattern as help, but with the feedback page URL.
                                String url = UrlFactory.getFeedbackPageUrl(getPageName());
                                Bundle args = new Bundle();
                                args.putString("extra_url", url);
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showFragmentWithArgs(
                                            FragmentType.WEB, args);
                            }
                        });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle extra) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        ImageView headImg = (ImageView) view.findViewById(R.id.head_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headImg.getLayoutParams();
        // Same scaling as the other pages: 70 units square. For example, a factor of 1.5 gives 105
        // px, with fractions truncated by the cast.
        params.width = (int) (70 * BrowserUtils.scaleFactor);
        params.height = (int) (70 * BrowserUtils.scaleFactor);
        headImg.setLayoutParams(params);
        ImageView menuHint = (ImageView) view.findViewById(R.id.menu_hint);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) menuHint.getLayoutParams();
        params3.width = (int) (429 * BrowserUtils.scaleFactor);
        params3.height = (int) (48 * BrowserUtils.scaleFactor);
        menuHint.setLayoutParams(params3);

        gridView = (GridView) view.findViewById(R.id.grid_favorite);
        // The grid cannot take focus until the runnable posted below makes it focusable again.
        gridView.setFocusable(false);
        // A transparent selector hides the highlight until the focus listener swaps in the blue
        // one.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setEmptyView(view.findViewById(R.id.layout_favorite_empty));

        // The adapter keeps this list reference without copying it. Its removeItem and clear
        // change whatever list getItems returned.
        List<WebItem> items = WebItemHistory.getInstance().getItems();
        adapter = new WebItemAdapter(items);
        gridView.setAdapter(adapter);
        // Reads the WebItem from the cell's tag, set in getView, and opens its href in the WEB
        // fragment with "extra_video_play_origin" set to "favorite".
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Saved before navigating, so the grid rebuilt on return selects this cell again.
                selectedPosition = position;
                Bundle args = new Bundle();
                WebItem item = (WebItem) view.getTag();
                String url = item.getHref();
                args.putString("extra_url", url);
                args.putString("extra_video_play_origin", "favorite");

                TrackingReporter.reportFavoriteClick(position, url);
                ((MainActivity) getActivity()).showFragmentWithArgs(
                        FragmentType.WEB, args);
            }
        });

        // Gaining focus shows the blue selector and resets the cell backgrounds. Losing focus
        // hides the selector and clears the selection, which also leaves the delete item with
        // nothing to remove.
        gridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == gridView) {
                    if (hasFocus) {
                        gridView.setSelector(new ColorDrawable(getResources().getColor(R.color.blue_frame)));
                        refreshItemBackgrounds();
                    } else {
                        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                        gridView.setSelection(-1);
                    }
                }
            }
        });

        // Runs after the current UI message. It re-enables focus, clears any selection, restyles
        // the cells, then restores the saved position. For example, a last click on cell 3 selects
        // cell 3.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setFocusable(true);
                gridView.setSelection(-1);
                refreshItemBackgrounds();

                if (hasSelection()) {
                    gridView.setSelection(selectedPosition);
                }
            }
        });

        return view;
    }

    private void refreshItemBackgrounds() {
        // Only the children currently attached to the grid are restyled, not every adapter item.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View child = gridView.getChildAt(i);
            child.findViewById(R.id.txt_btn)
                    .setBackgroundResource(R.drawable.favorite_text);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        focusSuppressed = false;
    }

    public void suppressFocus() {
        focusSuppressed = true;
    }

    /**
     * Reads the static position, so the result is the same for every instance.
     */
    public boolean hasSelection() {
        return selectedPosition != -1;
    }

    /**
     * Resets the shared static position, so the next rebuilt grid selects nothing.
     */
    public void clearSelection() {
        selectedPosition = -1;
    }

    @Override
    protected View getDefaultFocusView() {
        // A null return gives the base class no view to focus.
        return focusSuppressed ? null : gridView;
    }

    @Override
    public void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }

    private void stopListening() {
        // Uses the same string key as startListening, so this removes that registration.
        WebItemHistory.getInstance().removeListener("FavoriteFragment");
    }

    private void startListening() {
        // Registered again on every resume under the same key.
        WebItemHistory.getInstance().addListener("FavoriteFragment", new WebItemHistory.HistoryListener() {

            @Override
            public void onItemAdded(boolean success, WebItem webItem) {
            }

            @Override
            public void onItemRemoved(boolean success, WebItem webItem) {
                // Both outcomes show a toast, but only a success removes the item from the
                // adapter.
                int icon = success ? R.drawable.ic_smile_face : R.drawable.ic_cry_face;
                int text = success ? R.string.toast_delete_success : R.string.toast_delete_fail;
                BrowserUtils.showIconToastRes(icon, text);
                if (success) {
                    adapter.removeItem(webItem);
                }
            }

            @Override
            public void onCleared(boolean success) {
                // Both outcomes show a toast, but only a success empties the adapter.
                int icon = success ? R.drawable.ic_smile_face : R.drawable.ic_cry_face;
                int text = success ? R.string.toast_clear_success : R.string.toast_clear_fail;
                BrowserUtils.showIconToastRes(icon, text);
                if (success) {
                    adapter.clear();
                }
            }
        });
    }

    /**
     * Grid adapter over the WebItem list it was given. Every cell is sized from dimension
     * resources and tagged with its item.
     */
    private class WebItemAdapter extends BaseAdapter {
        private List<WebItem> webItems = null;

        public WebItemAdapter(List<WebItem> items) {
            webItems = items;
        }

        public void clear() {
            webItems.clear();
            notifyDataSetChanged();
        }

        public void removeItem(WebItem webItem) {
            // List.remove(Object) drops the first element equal to the argument. If none matches,
            // the list is unchanged but the grid is still rebound.
            webItems.remove(webItem);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return webItems == null ? 0 : webItems.size();
        }

        @Override
        public Object getItem(int position) {
            return webItems == null ? null : webItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Only freshly inflated cells get the fixed size from dimension resources;
                // recycled cells keep theirs.
                view = View.inflate(parent.getContext(), R.layout.item_favorite, null);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.width_favorite_item),
                        getResources().getDimensionPixelSize(R.dimen.height_favorite_item)));
            }

            WebItem item = (WebItem) getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.txt_btn);
            NetworkImageViewExpress imageView = (NetworkImageViewExpress) view.findViewById(R.id.img_btn);

            textView.setText(item.getName());
            try {
                // A remote image URL takes precedence; the stored bytes are decoded only when the
                // URL is empty. With neither, a recycled cell's image is cleared.
                if (!TextUtils.isEmpty(item.getImage())) {
                    imageView.loadImageUrl(item.getImage(),
                            ImageLoaderHolder.INSTANCE.getLoader());
                } else if (item.getImageData() != null) {
                    // BitmapFactory.decodeByteArray returns null for data it cannot decode, which
                    // leaves the cell without an image.
                    imageView.setLocalImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
                } else {
                    imageView.setLocalImageBitmap(null);
                }
            } catch (OutOfMemoryError error) {
                // An OutOfMemoryError while loading or decoding is printed. The cell's text is
                // already set.
                error.printStackTrace();
            }
            // Each bind stores the position and tags the view with its item, so the click and
            // delete handlers read the WebItem straight from the view.
            item.setIndex(position);
            view.setTag(item);
            return view;
        }
    }

    @Override
    public String getPageName() {
        // Gives "FAVORITE", which the help and feedback items pass to UrlFactory.
        return FragmentType.FAVORITE.name();
    }
}
