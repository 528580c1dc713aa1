/*
 * Builds the top-level menu options from PlayController state and, for each option, its
 * OptionItems and which one is current. createOptions adds source, episode and definition in that
 * order, each only when PlayController returns a non-empty list for it. It always ends with
 * resolution, so the result holds one to four options. Each Option gives OptionAdapter a title and
 * three icon resources. Its createItems list is rebuilt from PlayController on every call, except
 * resolution, which is fixed. hasPrevious and hasNext are true only for episodes, and only when
 * PlayController says so.
 */
package com.obnoro.tvbrowser.play.menu;

import android.text.TextUtils;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.play.Definition;
import com.obnoro.tvbrowser.play.Source;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.play.component.video.VideoFrameView;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

class OptionsFactory {

    /**
     * OptionAdapter finds options by this type rather than by position, because absent options
     * shift the positions.
     */
    enum OptionType {
        SOURCE,
        EPISODE,
        DEFINITION,
        RESOLUTION
    }

    /**
     * createOptions always passes the type that matches the subclass.
     */
    static abstract class Option {
        private OptionType type;

        Option(OptionType type) {
            this.type = type;
        }

        OptionType getType() {
            return type;
        }

        abstract int getTitleRes();

        abstract int getSelectedIconRes();

        abstract int getParentFocusedIconRes();

        abstract int getNoFocusIconRes();

        /**
         * Returns the index of the item to mark as selected, or -1.
         *
         * @param items items to select
         */
        public abstract int findSelectedIndex(List<OptionItem> items);

        public abstract boolean hasPrevious();

        public abstract boolean hasNext();

        /**
         * False only for the episode option.
         */
        public abstract boolean isSingleChoice();

        /**
         * Returns null when PlayController's list is null or empty. Only resolution always returns
         * a list.
         */
        public abstract List<OptionItem> createItems();
    }

    static List<Option> createOptions() {
        List<Option> options = new ArrayList<>();
        Option sourceOption = createSourceOption();
        if (null != sourceOption) {
            options.add(sourceOption);
        }
        Option episodeOption = createEpisodeOption();
        if (null != episodeOption) {
            options.add(episodeOption);
        }
        Option definitionOption = createDefinitionOption();
        if (null != definitionOption) {
            options.add(definitionOption);
        }
        // Resolution needs no PlayController data, so it is always present and always last.
        Option resolutionOption= new ResolutionOption(OptionType.RESOLUTION);
        options.add(resolutionOption);

        return options;
    }

    private static Option createSourceOption() {
        Option sourceOption = null;
        List<Source> sources = PlayController.getInstance().getSourceList();
        if (null != sources && sources.size() >=1) {
            sourceOption = new SourceOption(OptionType.SOURCE);
        }
        return sourceOption;
    }

    private static Option createEpisodeOption() {
        Option episodeOption = null;
        List<Video> episodes = PlayController.getInstance().getAlbumEpisodes();
        if (null != episodes && episodes.size() >= 1) {
            episodeOption = new EpisodeOption(OptionType.EPISODE);
        }
        return episodeOption;
    }

    private static Option createDefinitionOption() {
        Option definitionOption = null;
        List<Definition> definitions = PlayController.getInstance().getDefinitionList();
        if(null != definitions && definitions.size()>=1){
            Logger.debug("OptionsFactory", "definitions size: " + definitions.size());
            definitionOption = new DefinitionOption(OptionType.DEFINITION);
        }else{
            Logger.debug("OptionsFactory", "definitions null");
        }
        return definitionOption;
    }

    private static class SourceOption extends Option {

        SourceOption(OptionType type) {
            super(type);
        }

        @Override
        int getTitleRes() {
            return R.string.source;
        }

        @Override
        int getSelectedIconRes() {
            return R.drawable.ic_source_selected;
        }

        @Override
        int getParentFocusedIconRes() {
            return R.drawable.ic_source_parent_focused;
        }

        @Override
        int getNoFocusIconRes() {
            return R.drawable.ic_source_no_focus;
        }

        @Override
        public int findSelectedIndex(List<OptionItem> items) {
            if (null == items || items.isEmpty()) {
                return -1;
            }

            // The current source name is compared with each item's identifier.
            String source = PlayController.getInstance().getCurrentSourceName();
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof SourceItem)) {
                    return -1;
                }

                // The null check sits inside the loop, so a null source selects 0 right after the
                // first item's type check.
                if (null == source) {
                    return 0;
                }
                 String id = ((SourceItem)items.get(i)).getIdentifier();
                if (!TextUtils.isEmpty(id) && id.equals(source)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public List<OptionItem> createItems() {
            List<OptionItem> items = null;
            List<Source> mediaSources = PlayController.getInstance().getSourceList();
            if (null != mediaSources && mediaSources.size() >= 1) {
                items = new ArrayList<>();
                for (int i = 0; i < mediaSources.size(); i++) {
                    // The second argument counts from 1, so the item at index i gets i+1.
                    items.add(new SourceItem(mediaSources.get(i), i+1));
                }
            }
            return items;
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean isSingleChoice() {
            return true;
        }
    }

    private static class EpisodeOption extends Option {

        EpisodeOption(OptionType type) {
            super(type);
        }

        @Override
        int getTitleRes() {
            return R.string.txt_episode;
        }

        @Override
        public List<OptionItem> createItems() {
            List<OptionItem> items = null;
            List<Video> episodes = PlayController.getInstance().getAlbumEpisodes();
            if (null != episodes && episodes.size() >= 1) {
                items = new ArrayList<>();
                for (int i = 0; i < episodes.size(); i++) {
                    // These levels come from each episode's running number, not from the loop
                    // index.
                    items.add(new EpisodeItem(episodes.get(i)));
                }
            }
            return items;
        }

        @Override
        public boolean hasPrevious() {
            // Only episodes answer from playback state; the other options return false.
            return PlayController.getInstance().hasPreviousEpisode();
        }

        @Override
        public boolean hasNext() {
            return PlayController.getInstance().hasNextEpisode();
        }

        @Override
        public boolean isSingleChoice() {
            return false;
        }

        @Override
        int getSelectedIconRes() {
            return R.drawable.ic_episode_selected;
        }

        @Override
        int getParentFocusedIconRes() {
            return R.drawable.ic_episode_parent_focused;
        }

        @Override
        int getNoFocusIconRes() {
            return R.drawable.ic_episode_no_focus;
        }

        @Override
        public int findSelectedIndex(List<OptionItem> items) {
            if (null == items || items.isEmpty()) {
                return -1;
            }

            // The item whose episode number equals getAlbumCurrentEpisode is selected. No match
            // gives -1, so nothing is marked; source and definition fall back to 0 instead.
            int index = PlayController.getInstance().getAlbumCurrentEpisode();
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof EpisodeItem)) {
                    return -1;
                }

                // Matches on getEpisode. If current is 5 and the item numbered 5 sits at index 4,
                // the result is 4.
                if (((EpisodeItem)items.get(i)).getIndex() == index) {
                    return i;
                }
            }
            return -1;
        }
    }

    private static class DefinitionOption extends Option {

        DefinitionOption(OptionType type) {
            super(type);
        }

        @Override
        int getTitleRes() {
            return R.string.txt_definition;
        }

        @Override
        int getSelectedIconRes() {
            return R.drawable.ic_definition_selected;
        }

        @Override
        int getParentFocusedIconRes() {
            return R.drawable.ic_definition_parent_focused;
        }

        @Override
        int getNoFocusIconRes() {
            return R.drawable.ic_definition_no_focus;
        }

        @Override
        public int findSelectedIndex(List<OptionItem> items) {
            if (null == items || items.isEmpty()) {
                return -1;
            }

            // Matching is by getDefinitionLevel, so a different Definition object with the same
            // level counts as current. Both a null current definition and no match give 0.
            Definition def = PlayController.getInstance().getCurrentDefinition();
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof DefinitionItem)) {
                    return -1;
                }

                if (null == def) {
                    return 0;
                }

                if (((DefinitionItem)items.get(i)).getDefinition().getDefinitionLevel()
                        == def.getDefinitionLevel()) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public List<OptionItem> createItems() {
            List<OptionItem> items = null;
            List<Definition> definitions = PlayController.getInstance().getDefinitionList();
            if (null != definitions && definitions.size() >= 1) {
                items = new ArrayList<>();
                for (int i = 0; i < definitions.size(); i++) {
                    // Passes i+1 to DefinitionItem and on to OptionItem, so levels run from 1 to n
                    // in list order. The first and last levels mark the edges in OptionItemsView.
                    items.add(new DefinitionItem(definitions.get(i), i+1));
                }
            }
            return items;
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean isSingleChoice() {
            return true;
        }
    }

    private static class ResolutionOption extends Option {

        ResolutionOption(OptionType type) {
            super(type);
        }

        @Override
        int getTitleRes() {
            return R.string.txt_resolution;
        }

        @Override
        public int getSelectedIconRes() {
            return R.drawable.ic_resolution_selected;
        }

        @Override
        public int getParentFocusedIconRes() {
            return R.drawable.ic_resolution_parent_focused;
        }

        @Override
        public int getNoFocusIconRes() {
            return R.drawable.ic_resolution_no_focus;
        }

        @Override
        public int findSelectedIndex(List<OptionItem> items) {
            if (null == items || items.isEmpty()) {
                return -1;
            }

            // Reads key_last_selected_video_size, defaulting to the RATIO_SCALE name. valueOf
            // throws IllegalArgumentException for a stored string that names no ScaleMode.
            VideoFrameView.ScaleMode mode = VideoFrameView.ScaleMode.valueOf(PreferencesManager.getDefault().getString("key_last_selected_video_size",
                    VideoFrameView.ScaleMode.RATIO_SCALE.name()));
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof ResolutionItem)) {
                    return -1;
                }

                if (((ResolutionItem)items.get(i)).getResolution() == mode) {
                    return i;
                }
            }
            // -1 when the stored mode is neither of the two modes offered below.
            return -1;
        }

        @Override
        public List<OptionItem> createItems() {
            List<OptionItem> items = new ArrayList<>();
            // Fixed items in this order: original (RATIO_SCALE), then fullscreen (FULLSCREEN),
            // labelled from string resources.
            items.add(new ResolutionItem(VideoFrameView.ScaleMode.RATIO_SCALE, BrowserApplication.getInstance().getString(R.string.txt_original), 1));
            items.add(new ResolutionItem(VideoFrameView.ScaleMode.FULLSCREEN, BrowserApplication.getInstance().getString(R.string.txt_fullscreen), 2));
            return items;
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean isSingleChoice() {
            return true;
        }
    }
}
