/*
 * Hosts a navigation bar of three buttons (history, favorite and download) and puts the matching
 * tab fragment into fragment_container. The open tab is kept by name in the static currentTab, so
 * onCreateView can select it again after the view is recreated. Tab fragments come from
 * FragmentType instances. Clicks add the fragment if needed, hide all tabs and show the chosen
 * one. Focus changes move the buttons between the NORMAL, FOCUS and SELECTED states. MENU and BACK
 * go through handleKeyDown, and handleKeyUp consumes the key-up after a BACK that closed history
 * edit mode.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.fragment.playhistory.PlayHistoryGridFragment;
import com.obnoro.tvbrowser.fragment.playhistory.view.PlayHistoryNavigationButton;
import com.obnoro.tvbrowser.util.BrowserUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements FragmentCallback {
	private PlayHistoryNavigationButton historyButton;
	private PlayHistoryNavigationButton favoriteButton;
	private PlayHistoryNavigationButton downloadButton;
	/**
	 * Static, so every instance shares it and it outlives the view; holds a FragmentType name, or
	 * null when no tab is open.
	 */
	private static String currentTab = null;
	/**
	 * True when the last focus change left none of the three buttons focused; focus then entering
	 * the bar is sent on to the current tab's button.
	 */
	private boolean noButtonFocused = false;

	/**
	 * Set when BACK closed history edit mode, so the matching key-up is also consumed.
	 */
	private boolean backHandled;

	/**
	 * Filled by setupButton and cleared in onDestroyView, so a recreated view does not keep stale
	 * buttons next to new ones.
	 */
	private List<PlayHistoryNavigationButton> navButtons = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Detaches tab fragments left from an earlier view before inflating, so selectTab or a
		// click can add them again into the new container.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		if (FragmentType.PLAY_HISTORY_376.getInstance().isAdded()) {
			ft.remove(FragmentType.PLAY_HISTORY_376.getInstance());
		}
		if (FragmentType.FAVORITE.getInstance().isAdded()) {
			ft.remove(FragmentType.FAVORITE.getInstance());
		}
		if (FragmentType.DOWNLOAD.getInstance().isAdded()) {
			ft.remove(FragmentType.DOWNLOAD.getInstance());
		}
		ft.commit();

		View view = inflater.inflate(R.layout.play_history, container, false);
		historyButton = (PlayHistoryNavigationButton) view.findViewById(R.id.navigation_history_button);
		favoriteButton = (PlayHistoryNavigationButton) view.findViewById(R.id.navigation_favorite_button);
		downloadButton = (PlayHistoryNavigationButton) view.findViewById(R.id.navigation_download_button);

		historyButton.setText(getResources().getString(R.string.navigation_btn_history));
		favoriteButton.setText(Html.fromHtml(getResources().getString(R.string.navigation_btn_favorite)));
		downloadButton.setText(Html.fromHtml(getResources().getString(R.string.navigation_btn_download)));

		setupButton(historyButton);
		setupButton(favoriteButton);
		setupButton(downloadButton);

		// Restores the tab kept in the static currentTab, whose button gets the SELECTED state.
		if (currentTab != null) {
			selectTab(currentTab);
			if (currentTab.equals(FragmentType.PLAY_HISTORY_376.name())) {
				historyButton.setState(PlayHistoryNavigationButton.ButtonState.SELECTED);
			} else if (currentTab.equals(FragmentType.FAVORITE.name())) {
				favoriteButton.setState(PlayHistoryNavigationButton.ButtonState.SELECTED);
			} else if (currentTab.equals(FragmentType.DOWNLOAD.name())) {
				downloadButton.setState(PlayHistoryNavigationButton.ButtonState.SELECTED);
			}
		}

		LinearLayout navigationbar = (LinearLayout) view.findViewById(R.id.navigation_bar);
		// Top padding is 100 units times BrowserUtils.scaleFactor, so a factor of 1.5 gives 150
		// px.
		navigationbar.setPadding(0, (int) (100 * BrowserUtils.scaleFactor), 0, 0);
		return view;
	}

	/**
	 * Moves focus only. tabName must be non-null, and an unknown name does nothing.
	 */
	public void focusTab(String tabName) {
		if (tabName.equals(FragmentType.PLAY_HISTORY_376.name())) {
			historyButton.requestFocus();
		} else if (tabName.equals(FragmentType.FAVORITE.name())) {
			favoriteButton.requestFocus();
		} else if (tabName.equals(FragmentType.DOWNLOAD.name())) {
			downloadButton.requestFocus();
		}
	}

	/**
	 * Records the tab, then puts that tab's fragment into the container in one transaction. A
	 * fragment already added is removed first so it is attached again, and favorite and download
	 * get suppressFocus before the swap.
	 */
	public void selectTab(String tabName) {
		currentTab = tabName;

		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (tabName.equals(FragmentType.FAVORITE.name())) {
			FavoriteFragment favoriteFragment = (FavoriteFragment) FragmentType.FAVORITE.getInstance();
			favoriteFragment.suppressFocus();
			if (favoriteFragment.isAdded()) {
				ft.remove(favoriteFragment);
			}
			ft.replace(R.id.fragment_container, favoriteFragment, tabName);
		} else if (tabName.equals(FragmentType.PLAY_HISTORY_376.name())) {
			if (FragmentType.PLAY_HISTORY_376.getInstance().isAdded()) {
				ft.remove(FragmentType.PLAY_HISTORY_376.getInstance());
			}
			ft.replace(R.id.fragment_container, FragmentType.PLAY_HISTORY_376.getInstance(), tabName);
		} else if (tabName.equals(FragmentType.DOWNLOAD.name())) {
			DownloadFragment downloadFragment = (DownloadFragment) FragmentType.DOWNLOAD.getInstance();
			downloadFragment.suppressFocus();
			if (downloadFragment.isAdded()) {
				ft.remove(downloadFragment);
			}
			ft.replace(R.id.fragment_container, downloadFragment, tabName);
		}
		ft.commit();
		PlayHistoryGridFragment playHistoryGridFragment = (PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance();
		FavoriteFragment favoriteFragment = (FavoriteFragment) FragmentType.FAVORITE.getInstance();
		// A button takes focus unless history has a pending jump or favorite has a selection; in
		// those two cases no button is focused here.
		if ((!tabName.equals(FragmentType.PLAY_HISTORY_376.name()) || !playHistoryGridFragment.needsPendingJump())
				&& (!tabName.equals(FragmentType.FAVORITE.name()) || !favoriteFragment.hasSelection())) {
			if (tabName.equals(FragmentType.FAVORITE.name())) {
				favoriteButton.requestFocus();
			} else if (tabName.equals(FragmentType.PLAY_HISTORY_376.name())) {
				historyButton.requestFocus();
			} else if (tabName.equals(FragmentType.DOWNLOAD.name())) {
				downloadButton.requestFocus();
			}
		}
	}

	/**
	 * Requires the host to be MainActivity, and opens the PLAY_HISTORY type, a different constant
	 * from the PLAY_HISTORY_376 used for the tab.
	 */
	public void openPlayHistory() {
		((MainActivity) getActivity()).showFragment(FragmentType.PLAY_HISTORY);
	}

	/**
	 * Hides each tab fragment that is added, in one transaction; the click handler then shows only
	 * the chosen one.
	 */
	private void hideTabs() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		if (FragmentType.FAVORITE.getInstance().isAdded()) {
			transaction.hide(FragmentType.FAVORITE.getInstance());
		}
		if (FragmentType.DOWNLOAD.getInstance().isAdded()) {
			transaction.hide(FragmentType.DOWNLOAD.getInstance());
		}
		if (FragmentType.PLAY_HISTORY_376.getInstance().isAdded()) {
			transaction.hide(FragmentType.PLAY_HISTORY_376.getInstance());
		}
		transaction.commit();
	}

	/**
	 * Removing and adding use separate commits, and the fragment is tagged with the type's name so
	 * it can be found by that tag.
	 */
	private void showTab(FragmentType fragmentType) {
		if (fragmentType.getInstance().isAdded()) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentType.getInstance()).commit();
		}
		if (fragmentType.equals(FragmentType.FAVORITE)) {
			((FavoriteFragment) FragmentType.FAVORITE.getInstance()).suppressFocus();
		} else if (fragmentType.equals(FragmentType.DOWNLOAD)) {
			((DownloadFragment) FragmentType.DOWNLOAD.getInstance()).suppressFocus();
		}
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_container, fragmentType.getInstance(), fragmentType.name())
				.commit();
	}

	/**
	 * Maps a button's view id to a tab name, and returns null for any other view.
	 */
	private String getTabName(View button) {
		if (button.getId() == R.id.navigation_history_button) {
			return FragmentType.PLAY_HISTORY_376.name();
		} else if (button.getId() == R.id.navigation_favorite_button) {
			return FragmentType.FAVORITE.name();
		} else if (button.getId() == R.id.navigation_download_button) {
			return FragmentType.DOWNLOAD.name();
		} else {
			return null;
		}
	}

	private void setupButton(final PlayHistoryNavigationButton button) {
		// Each button is 80 scaled units tall with 10 above and below; with scaleFactor 1.5 that
		// is 120 px high with 15 px margins.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (BrowserUtils.scaleFactor * 80));
		layoutParams.topMargin = (int) (BrowserUtils.scaleFactor * 10);
		layoutParams.bottomMargin = (int) (BrowserUtils.scaleFactor * 10);
		button.setLayoutParams(layoutParams);
		// The click handler walks this list to reset every button but the clicked one.
		navButtons.add(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.navigation_favorite_button) {
					if (!FragmentType.FAVORITE.getInstance().isAdded()) {
						showTab(FragmentType.FAVORITE);
					}
				} else if (v.getId() == R.id.navigation_download_button) {
					if (!FragmentType.DOWNLOAD.getInstance().isAdded()) {
						showTab(FragmentType.DOWNLOAD);
					}
				} else if (v.getId() == R.id.navigation_history_button) {
					if (!FragmentType.PLAY_HISTORY_376.getInstance().isAdded()) {
						showTab(FragmentType.PLAY_HISTORY_376);
					}
				}
				// currentTab is set after the fragment is added and before button states and
				// visibility are updated, since both read it.
				currentTab = getTabName(v);

				// Every other button goes back to NORMAL; the clicked button keeps its present
				// state. getTabName is non-null here because the list holds only the three
				// buttons.
				for (PlayHistoryNavigationButton navButton : navButtons) {
					if (!getTabName(navButton).equals(HomeFragment.currentTab)) {
						navButton.setState(PlayHistoryNavigationButton.ButtonState.NORMAL);
					}
				}
				// hideTabs commits first, then a second transaction shows only the clicked tab, so
				// one tab is visible afterwards.
				hideTabs();
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				if (v.getId() == R.id.navigation_history_button) {
					// Each branch reports the click to TrackingReporter before showing its tab.
					TrackingReporter.reportEvent("首页","点击播放记录");
					transaction.show(FragmentType.PLAY_HISTORY_376.getInstance());
				} else if (v.getId() == R.id.navigation_favorite_button) {
					TrackingReporter.reportEvent("首页","点击收藏");
					transaction.show(FragmentType.FAVORITE.getInstance());
				} else if (v.getId() == R.id.navigation_download_button) {
					TrackingReporter.reportEvent("首页","点击下载");
					transaction.show(FragmentType.DOWNLOAD.getInstance());
				}
				transaction.commit();
			}
		});
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				PlayHistoryNavigationButton navigationButton = (PlayHistoryNavigationButton) v;
				if (hasFocus) {
					// When focus enters the bar and lands on a button other than the current
					// tab's, focusTab redirects it there instead of marking this button.
					if (noButtonFocused) {
						noButtonFocused = false;
						if (!getTabName(navigationButton).equals(HomeFragment.currentTab) && HomeFragment.currentTab != null) {
							focusTab(HomeFragment.currentTab);
						} else {
							navigationButton.setState(PlayHistoryNavigationButton.ButtonState.FOCUS);
						}
					} else {
						navigationButton.setState(PlayHistoryNavigationButton.ButtonState.FOCUS);
					}
				} else {
					// On losing focus, the current tab's button shows SELECTED and the others
					// NORMAL.
					if (getTabName(navigationButton).equals(HomeFragment.currentTab)) {
						navigationButton.setState(PlayHistoryNavigationButton.ButtonState.SELECTED);
					} else {
						navigationButton.setState(PlayHistoryNavigationButton.ButtonState.NORMAL);
					}
				}
				// Recomputed after every gain or loss, so it turns true once focus has left all
				// three buttons.
				noButtonFocused = !(historyButton.hasFocus() ||
						favoriteButton.hasFocus() ||
						downloadButton.hasFocus());
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the history tab type has destroyInstance called; the favorite and download
		// instances are left as they are.
		navButtons.clear();
		FragmentType.PLAY_HISTORY_376.destroyInstance();
	}

	@Override
	public boolean handleKeyDown(int keyCode) {
		// With no tab open, no key is handled here.
		if (currentTab == null) {
			return false;
		}
		// MENU is consumed for any known tab. History enters edit mode, while favorite and
		// download call showMenuDialog.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (currentTab.equals(FragmentType.PLAY_HISTORY_376.name())) {
				((PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance()).setEditMode(true);
				return true;
			} else if (currentTab.equals(FragmentType.FAVORITE.name())) {
				FragmentType.FAVORITE.getInstance().showMenuDialog();
				return true;
			} else if (currentTab.equals(FragmentType.DOWNLOAD.name())) {
				FragmentType.DOWNLOAD.getInstance().showMenuDialog();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is consumed only when history is in edit mode, which it leaves. Otherwise the
			// pending jump and favorite selection are cleared, currentTab becomes null, and false
			// lets the key pass on.
			if (currentTab.equals(FragmentType.PLAY_HISTORY_376.name())) {
				PlayHistoryGridFragment playHistoryGridFragment = (PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance();
				if (playHistoryGridFragment.isEditMode()) {
					playHistoryGridFragment.setEditMode(false);
					backHandled = true;
					return true;
				}
				playHistoryGridFragment.clearPendingJump();
			}
			((FavoriteFragment) FragmentType.FAVORITE.getInstance()).clearSelection();
			currentTab = null;
		}
		// Reached for other keys, for MENU with an unknown tab name, and for a BACK that did not
		// leave edit mode.
		return false;
	}

	@Override
	public boolean handleKeyUp(int keyCode) {
		// The flag is set only by BACK, so the next key-up is consumed once and the flag reset.
		// Every other key-up returns false.
		if (backHandled) {
			backHandled = false;
			return true;
		}

		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Returns false, so no key event is consumed at this stage.
		return false;
	}

	@Override
	public String getPageName() {
		// Page views are reported under the BOTTOM_TAB_CONTAINER name, not under the open tab's
		// name.
		return FragmentType.BOTTOM_TAB_CONTAINER.name();
	}
}
