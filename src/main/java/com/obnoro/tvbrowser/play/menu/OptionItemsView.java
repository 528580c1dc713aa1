/*
 * Vertical column of text rows for the OptionItems of one option, with D-pad handling. setItems
 * only stores the list. setDefaultIndex stores the marked index and runs the first refreshItems,
 * which reads items, so setItems must come first. Focus calls need rows already created by that
 * refresh. Rows are inflated lazily and reused, at most ten. Reaching the top or bottom row and
 * pressing right are reported to the OptionItemsListener. Focus gains record lastFocusedIndex, so
 * requestItemFocus returns to the last row visited.
 */
package com.obnoro.tvbrowser.play.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.util.GlobalLayoutHelper;
import com.quamerio.lib.android.util.DeviceInfo;
import com.quamerio.lib.android.util.Logger;

import java.util.List;

class OptionItemsView extends LinearLayout {

    interface OptionItemsListener {
        void onItemClick(OptionItem item);
        void onUpEdge();
        void onDownEdge();
        void onExit();
    }

    /**
     * True while the column is active, which changes the text colours. The focus methods set it; a
     * right-key exit clears it.
     */
    private boolean focused = false;
    /**
     * When true the rows are centred, and no row is created for a null item or one with an empty
     * label.
     */
    private boolean centered = false;
    /**
     * Item drawn blue as current. -1 marks none.
     */
    private int defaultIndex = -1;
    /**
     * Child that last gained focus. Nothing here resets it, so once set it wins over defaultIndex.
     */
    private int lastFocusedIndex = -1;

    private List<OptionItem> items = null;

    private LinearLayout itemsContainer = null;

    private OptionItemsListener listener = null;

    public OptionItemsView(Context context) {
        super(context);
        initView();
    }

    void setItems(List<OptionItem> items, boolean centered) {
        this.items = items;
        this.centered = centered;
    }

    void setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
        refreshItems();
    }

    List<OptionItem> getItems() {
        return items;
    }

    void setListener(OptionItemsListener listener) {
        this.listener = listener;
    }

    /**
     * Targets lastFocusedIndex if any row has had focus, else defaultIndex. When both are -1 it
     * only logs. The target row must already exist in the container.
     */
    void requestItemFocus() {
        int target = -1;
        if (lastFocusedIndex > -1) {
            target = lastFocusedIndex;
        }

        if (target < 0 && defaultIndex < 0) {
            Logger.warn("OptionItemsView", "Gain focus fail, position or index invalid.");
            return;
        }

        target = target < 0 ? defaultIndex : target;
        focused = true;
        itemsContainer.getChildAt(target).requestFocus();
        refreshItems();
    }

    /**
     * focused is set and colours are redrawn at once, even when the actual focus request waits for
     * a layout pass.
     */
    void focusLast() {
        focused = true;
        final View lastChild = itemsContainer.getChildAt(itemsContainer.getChildCount() - 1);
        if (null == lastChild) {
            GlobalLayoutHelper.addLayoutListener(itemsContainer, new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // the children exist only after layout, so look up the last one again
                    View laidOutLastChild = itemsContainer.getChildAt(itemsContainer.getChildCount() - 1);
                    if (null != laidOutLastChild) {
                        laidOutLastChild.requestFocus();
                    }
                }
            });
        } else {
            lastChild.requestFocus();
        }
        refreshItems();
    }

    /**
     * Unlike focusLast, this does nothing at all, not even set focused, when there is no first
     * child.
     */
    void focusFirst() {
        if (null != itemsContainer.getChildAt(0)) {
            focused = true;
            itemsContainer.getChildAt(0).requestFocus();
            refreshItems();
        }
    }

    private void refreshItems() {
        itemsContainer.setGravity(centered ? Gravity.CENTER : Gravity.TOP);
        // Only the first ten items get rows. Items beyond them exist in the list but are never
        // shown.
        for (int i = 0; i < items.size() && i < 10; i++) {
            TextView txt = (TextView) itemsContainer.getChildAt(i);
            OptionItem item = items.get(i);
            if (null == txt && ((null != item && !TextUtils.isEmpty(item.label())) || !centered)) {
                txt = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_menu_text, itemsContainer, false);
                bindItemListeners(txt);
                // Each new row is a twelfth of the screen height. On a 1080-pixel screen that is
                // 1080 / 11 = 98 pixels. Only when exactly ten items exist do the rows get weight
                // 1 and share the spare height.
                itemsContainer.addView(txt, i, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DeviceInfo.getScreenSize().y/11,
                        items.size() == 10 ? 1.0f : 0.0f));
            }

            if (null != items && !items.isEmpty() && i < items.size() && null != txt) {
                txt.setVisibility(View.VISIBLE);
                // A null item leaves the row visible with its previous text and tag, or none if it
                // was just inflated. A click on an untagged row only logs a warning.
                if (null != item) {
                    txt.setText(item.label());
                    txt.setTag(item);
                }

                // Inactive column: the default item is blue, the rest gray. Active column: the
                // default item stays blue only while it lacks focus; every other row, including
                // the focused one, is white.
                if (!focused) {
                    if (i == defaultIndex) {
                        txt.setTextColor(BrowserApplication.getInstance().getResources().getColor(R.color.blue_menu_item_select));
                    } else {
                        txt.setTextColor(BrowserApplication.getInstance().getResources().getColor(R.color.gray_no_focus));
                    }
                } else {
                    if (i == defaultIndex && !txt.hasFocus()) {
                        txt.setTextColor(BrowserApplication.getInstance().getResources().getColor(R.color.blue_menu_item_select));
                    } else {
                        txt.setTextColor(BrowserApplication.getInstance().getResources().getColor(android.R.color.white));
                    }
                }
            } else {
                if (null != txt) {
                    txt.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_option_items, this, true);
        itemsContainer = (LinearLayout) findViewById(R.id.layout_items_container);
    }

    /**
     * The listeners read the row's tag at event time, so a reused row acts for whichever item
     * refreshItems last tagged it with.
     */
    private void bindItemListeners(TextView txt) {
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != v.getTag() && v.getTag() instanceof OptionItem && null != listener) {
                    listener.onItemClick((OptionItem) v.getTag());
                } else {
                    Logger.warn("option item on click error, no tag found or tag not OptionItem or option item listener null.");
                }
            }
        });
        txt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // The top edge is found by matching the first item's level, not the row
                        // position. On key down this is reported and the key is consumed, so focus
                        // does not move. Key up on any tagged row redraws, so the colours follow
                        // the new focus.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && null != v.getTag()
                                && v.getTag() instanceof OptionItem && ((OptionItem) v.getTag()).getLevel() == items.get(0).getLevel()) {
                            //处理刚好到了最上面，要往上滑的事件
                            if (null != listener) {
                                listener.onUpEdge();
                            }
                            consumed = true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP && null != v.getTag()
                                && v.getTag() instanceof OptionItem) {
                            refreshItems();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Same check against the level of the last item in items. With more than
                        // ten items, that item has no row of its own.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && null != v.getTag()
                                && v.getTag() instanceof OptionItem && ((OptionItem) v.getTag()).getLevel() == items.get(items.size() - 1).getLevel()) {
                            //处理刚好到了最下面，要往下滑的事件
                            if (null != listener) {
                                listener.onDownEdge();
                            }
                            consumed = true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP && null != v.getTag()
                                && v.getTag() instanceof OptionItem) {
                            refreshItems();
                        }
                        break;
                    // The right key is consumed on both down and up, so focus never moves right
                    // from here. On key up with a listener present, the column exits and returns
                    // to its inactive colours.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        consumed = true;
                        if (event.getAction() == KeyEvent.ACTION_UP && null != listener) {
                            listener.onExit();
                            focused = false;
                            refreshItems();
                        }
                        break;
                }
                return consumed;
            }
        });

        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Only gains are recorded, as the child's position in the container.
                    lastFocusedIndex = itemsContainer.indexOfChild(v);
                }
            }
        });
    }
}
