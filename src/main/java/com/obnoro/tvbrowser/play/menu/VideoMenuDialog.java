/*
 * Shows a right-docked, undimmed menu of playback options: a list of option categories, and beside
 * it a pager showing up to ten entries of the chosen category. Choosing a category builds its
 * first page around the currently selected entry. Edge events from a page move ten levels up or
 * down, first asking PlayController for a neighbouring album page when the loaded entries would
 * run short. The switcher holds at most two pages, and each new page goes into the slot not on
 * screen before the animation to it. Focus moves from the list to the page with D-pad left and
 * back on the page's exit event.
 */
package com.obnoro.tvbrowser.play.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.menu.OptionsFactory.Option;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.MainThread;

import java.util.ArrayList;
import java.util.List;

public class VideoMenuDialog extends Dialog {

	/**
	 * Holds at most two option pages: the one on screen and the one being animated in or out.
	 */
	private ViewSwitcher optionSwitcher = null;

	private OptionAdapter optionAdapter = null;
	private ListView optionList = null;

	/**
	 * Arrow views show whether earlier or later pages exist; each page build resets them.
	 */
	private View arrowUp = null;
	private View arrowDown = null;


	/**
	 * The transparent background and cleared dim flag leave the video behind fully visible, and
	 * right gravity docks the menu to the screen's right edge.
	 */
	public VideoMenuDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setGravity(Gravity.RIGHT);

		setContentView(R.layout.video_menu);
		initViews();
	}

	/**
	 * Back and Menu both close the dialog and are always consumed, even when it is not showing.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (this.isShowing())
				dismiss();
			return true;

		case KeyEvent.KEYCODE_MENU:
			if (this.isShowing()) {
				dismiss();
			}
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * The adapter is refreshed first, so the list, the selection and the page below reflect
	 * current playback state.
	 */
	@Override
	public void show() {
		optionAdapter.refresh();

		super.show();
		// Set after show() so the dialog takes the full screen height but only its content's
		// width.
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);

		if (optionList.getSelectedItemPosition() < 0) // 默认去焦不会调用焦处理
			focusListItem(optionList);

		int position = optionAdapter.getSelectedPosition();
		if (position > -1) {
			Option option = (Option)optionAdapter.getItem(position);
			Logger.debug("VideoMenu", "option size=" + option.createItems().size());
			// With no page yet, the first page is built. Otherwise the current page is kept when
			// it already holds the selected entry, and only its highlight is reset.
			if (optionSwitcher.getChildCount() == 0) {
				showFirstOptionPage(option);
			} else {
				OptionItemsView currentItemsView = (OptionItemsView) optionSwitcher.getCurrentView();

				int defaultIndex = option.findSelectedIndex(currentItemsView.getItems());
				if (defaultIndex < 0)
					showFirstOptionPage(option);
				else
					currentItemsView.setDefaultIndex(defaultIndex);
			}
		}
		
		// Focus is forced onto the list only when neither panel already holds it, so reopening
		// keeps focus on the page if it was there.
		if (optionList.hasFocus() || optionSwitcher.hasFocus())
			return;
		else
			optionList.requestFocusFromTouch();
	}

	/**
	 * Prefers the episode row, then the definition row, then the last row, or 0 for an empty list.
	 */
	private void focusListItem(final ListView listView) {
		int position = optionAdapter.indexOfEpisode();
		if (position < 0)
			position = optionAdapter.indexOfDefinition();

		if (position < 0)
			if (listView.getCount() > 0)
				position = listView.getCount() - 1;
			else
				position = 0;

		// Selection is set now and again in a posted runnable, so it is reapplied after work
		// already queued on the view, such as the layout pass after show().
		final int finalPosition = position;
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.requestFocusFromTouch();
				listView.setSelection(finalPosition);
			}
		});
		listView.requestFocusFromTouch();
		listView.setSelection(position);
	}

	/**
	 * Used when a category is chosen or reopened; it replaces every page with one built around the
	 * selected entry.
	 */
	private void showFirstOptionPage(final Option option) {
		OptionItemsView options = buildOptionPage(option, -1);
		if (options != null) {
			optionSwitcher.removeAllViews();
			optionSwitcher.addView(options);
		}
	}

	/**
	 * Builds the page starting at firstIndex and scrolls to it from below, focusing its first
	 * entry when the slide-in ends.
	 */
	private void showPageForward(final Option option, final int firstIndex) {
		final OptionItemsView page = buildOptionPage(option, firstIndex);
		if (page != null) {
			if (optionSwitcher.getChildCount() == 0) {
				optionSwitcher.addView(page);
			} else {
				// The new page goes into whichever slot is not displayed; showNext wraps from
				// index 1 to 0, so it always lands on the new page.
				if (optionSwitcher.getDisplayedChild() == 0) {
					// 2个时只移除第1个，因为最多只保留2个，或者就1个
					if (optionSwitcher.getChildCount() == 2)
						optionSwitcher.removeViewAt(1);

					optionSwitcher.addView(page, 1);
				} else {
					// 2个时只移除第0个，因为最多只保留2个，或者就1个
					if (optionSwitcher.getChildCount() == 2)
						optionSwitcher.removeViewAt(0);

					optionSwitcher.addView(page, 0);
				}

				Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom);
				inAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						page.focusFirst();
					}
				});
				optionSwitcher.setInAnimation(inAnimation);

				Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
				optionSwitcher.setOutAnimation(outAnimation);

				optionSwitcher.showNext();
				
				// The prefetch reloads the option's items after the switch and uses no callback,
				// so a failure here is not shown.
				final List<OptionItem> all = option.createItems();
				int lastIndex = all.get(all.size()-1).getLevel();
				// PlayController is called here without a callback when the loaded list ends less
				// than 9 levels past the start of the page after this one and hasNext() is
				// true. Example: page start 21, last level 45: 45 - 41 = 4.
				if ( (lastIndex - (firstIndex + 20)) < 9 && option.hasNext()) {
					PlayController.getInstance().loadNextAlbumPage(null);
					Logger.debug("VideoMenu", "prefetch next page data");
				}
			}
		}
	}

	/**
	 * Mirror of showPageForward: the page slides in from above and its last entry is focused when
	 * the old page starts and finishes sliding out.
	 */
	private void showPageBackward(final Option option, final int firstIndex) {
		final OptionItemsView page = buildOptionPage(option, firstIndex);
		if (page != null) {
			if (optionSwitcher.getChildCount() == 0) {
				optionSwitcher.addView(page);
			} else {
				if (optionSwitcher.getDisplayedChild() == 0) {
					// 2个时只移除第1个，因为最多只保留2个，或者就1个
					if (optionSwitcher.getChildCount() == 2)
						optionSwitcher.removeViewAt(1);

					optionSwitcher.addView(page, 1);
				} else {
					// 2个时只移除第0个，因为最多只保留2个，或者就1个
					if (optionSwitcher.getChildCount() == 2)
						optionSwitcher.removeViewAt(0);

					optionSwitcher.addView(page, 0);
				}

				Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
				outAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						page.focusLast();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						page.focusLast();
					}
				});
				optionSwitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top));
				optionSwitcher.setOutAnimation(outAnimation);

				optionSwitcher.showPrevious();
				
				final List<OptionItem> all = option.createItems();
				int firstLevel = all.get(0).getLevel();
				// Prefetches when the loaded items begin after the page before this one starts.
				// Example: firstIndex 21, first level 11: 11 > 1, so the previous album page is
				// requested.
				if(firstIndex > 1 && firstLevel > firstIndex - 20 && option.hasPrevious()){
					PlayController.getInstance().loadPreviousAlbumPage(null);
					Logger.debug("VideoMenu", "prefetch previous page data ");
				}
			}
		}
	}

	/**
	 * Returns null and logs when the option has no items; callers then leave the switcher
	 * unchanged.
	 */
	private OptionItemsView buildOptionPage(final Option option, int firstIndex) {
		OptionItemsView root = null;
		final List<OptionItem> list = option.createItems();
		if (list != null && !list.isEmpty()) {
			final List<OptionItem> all = new ArrayList<OptionItem>(list);

			// A negative firstIndex means start at the page holding the selected entry. Pages
			// start at 1, 11, 21 and so on: level 23 gives 23 - 3 + 1 = 21, and level 30 gives 30
			// - 10 + 1 = 21.
			if (firstIndex < 0) {
				int level = all.get(option.findSelectedIndex(all)).getLevel();
				if (level <= 0)
					firstIndex = 0;
				else {
					int pages = level % 10 == 0 ? 10 : level % 10;
					firstIndex = level - pages + 1;
				}
			}

			// 一页10集
			List<OptionItem> items = new ArrayList<OptionItem>(10);
			// offset: 本页第一项在列表中的位置
			int offset = 0;
			// offset advances with i until an item's level equals firstIndex, then up to ten items
			// from there are copied. Example: levels 11 to 45 with firstIndex 21 skip ten items
			// and copy levels 21 to 30. If no level matches, the page is empty.
			for (int i = 0; i < offset + 10 && i < all.size(); i++) {
				if (all.get(offset).getLevel() == firstIndex)
					items.add(all.get(i));
				else
					offset++;
			}

			root = new OptionItemsView(getContext());

			// Captured so the listener's edge handlers compute the next page from this page's
			// start.
			final int pageStart = firstIndex;
			root.setListener(new OptionItemsView.OptionItemsListener() {
				@Override
				public void onItemClick(OptionItem item) {
					// The item is applied only when it differs from the current selection; the
					// dialog closes either way.
					int selectedLevel = all.get(option.findSelectedIndex(all)).getLevel();
					if (selectedLevel != item.getLevel()) {
						item.apply();
					}
					dismiss();
				}

				@Override
				public void onExit() {
					// Undoes the setFocusable(false) made on D-pad left, so the list can take
					// focus again.
					optionList.setFocusable(true); // 默认不会去焦
					optionList.requestFocusFromTouch();
				}

				@Override
				public void onUpEdge() {
					Logger.debug("VideoMenu", "onPageUp");
					final Option option = (Option) optionAdapter.getItem(optionAdapter.getSelectedPosition());
					
					// Pages starting at 1 (or 0) have nothing above them, so the up edge does
					// nothing there.
					if (pageStart > 1) {
						final int firstIndex = pageStart - 10;
						Logger.debug("VideoMenu", "firstIndex == " + firstIndex);
						final List<OptionItem> all = option.createItems();
						int firstLevel = all.get(0).getLevel();
						// When the loaded items start after the target page, the page is shown
						// only after a successful load, on the main thread; a failed load leaves
						// the current page.
						if(firstLevel > firstIndex && option.hasPrevious()){//预加载
							PlayController.getInstance().loadPreviousAlbumPage(new Album.PlayCallback() {
								@Override
								public void onResult(boolean success) {
									if(success){
										MainThread.post(new Runnable() {
											@Override
											public void run() {
												showPageBackward(option, firstIndex);
											}
										});
									}
								}
							});
						}else{
							showPageBackward(option, firstIndex);
						}
					}
				}

				@Override
				public void onDownEdge() {
					Logger.debug("VideoMenu", "onPageDown");
					final Option option = (Option) optionAdapter.getItem(optionAdapter.getSelectedPosition());
					final List<OptionItem> all = option.createItems();
					// Stops when the next page would start past the last loaded level and no
					// further album page exists. Example: page start 41, last level 45: 51 > 45.
					if ((pageStart + 10) > all.get(all.size() - 1).getLevel() && !option.hasNext())
						return;

					final int firstIndex = pageStart + 10;
					Logger.debug("VideoMenu", "firstIndex = " + firstIndex);
					int lastLevel = all.get(all.size()-1).getLevel();
					// Example: next start 41, last level 45: 45 - 41 = 4 < 9, so the next album
					// page is loaded before the page is shown.
					if( (lastLevel - firstIndex) < 9 && option.hasNext()){
						PlayController.getInstance().loadNextAlbumPage(new Album.PlayCallback() {
							@Override
							public void onResult(boolean success) {
								if(success){
									MainThread.post(new Runnable() {
										@Override
										public void run() {
											showPageForward(option, firstIndex);
										}
									});
								}
							}
						});
					}else{
						showPageForward(option, firstIndex);
					}
				}
			});
			root.setItems(items, option.isSingleChoice());

			// The up arrow shows for any page not starting at 1 or 0.
			arrowUp.setVisibility(firstIndex > 1 ? View.VISIBLE : View.INVISIBLE);
			// The down arrow shows when entries remain after this page or hasNext() reports
			// more.
			arrowDown.setVisibility(offset + 10 < all.size() || option.hasNext() ? View.VISIBLE : View.INVISIBLE);

			// The selected entry's position within this page, which may be negative when the
			// selection lies on another page.
			int selectedIndex = option.findSelectedIndex(items);
			root.setDefaultIndex(selectedIndex);
		} else {
			Logger.error("items = null!!  build option items views error.");
		}

		return root;
	}

	private void initViews() {
		initOptionList();

		arrowUp = findViewById(R.id.img_arrow_up);
		arrowDown = findViewById(R.id.img_arrow_down);
		optionSwitcher = (ViewSwitcher) findViewById(R.id.switcher_option_items);
	}

	private void initOptionList() {
		optionList = (ListView) findViewById(R.id.list_options);
		optionAdapter = new OptionAdapter();
		optionList.setAdapter(optionAdapter);
		// Moving through categories rebuilds the pager at once, with no page animation.
		optionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("VideoMenu", "onItemSelected-position=" + position);

				optionAdapter.setSelectedPosition(position);
				optionAdapter.notifyDataSetChanged();

				Option option = (Option) parent.getItemAtPosition(position);
				showFirstOptionPage(option);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				optionAdapter.notifyDataSetChanged();
			}
		});
		// The panel holding focus gets the lighter 75 shade and the other panel the darker 90
		// shade.
		optionList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				optionAdapter.notifyDataSetChanged();

				Logger.debug("VideoMenu", "options listview focus: " + hasFocus + ", selection: " + optionList.getSelectedItemPosition() + ", adapter select position: " + optionAdapter.getSelectedPosition());

				((View) v.getParent()).setBackgroundColor(hasFocus ? getContext().getResources().getColor(R.color.black_transparent_75) : getContext().getResources().getColor(R.color.black_transparent_90));
				((View) optionSwitcher.getParent()).setBackgroundColor(hasFocus ? getContext().getResources().getColor(R.color.black_transparent_90) : getContext().getResources().getColor(R.color.black_transparent_75));
			}
		});
		// Up on the first row and Down on the last are consumed, so focus cannot leave the list
		// vertically.
		optionList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					return optionList.getSelectedItemPosition() == 0;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					return optionList.getSelectedItemPosition() == optionList.getCount() - 1;

				// The key-down is consumed and the move happens on key-up. The list is made
				// unfocusable so focus stays in the page until its exit event restores it.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (event.getAction() != KeyEvent.ACTION_UP)
						return true;

					if (optionSwitcher.getCurrentView() instanceof OptionItemsView) {
						((OptionItemsView) optionSwitcher.getCurrentView()).requestItemFocus();
						optionList.setFocusable(false);
					}

					return true;

				default:
					return false;
				}
			}
		});
	}

}
