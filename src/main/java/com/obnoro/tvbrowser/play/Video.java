/*
 * A single video or episode with its list of Sources, filled from JSON by Gson. initCurrentSource
 * picks the source remembered in preferences for the current album, or the first source if there
 * is none. preparePlayUrl then sends the "sdk_youku" and "sdk_tudou" sources through
 * resolveVideoId, after giving them a fixed definition map. All other sources go through
 * fetchPlayUrl. Results come back through PlayCallback. buildDefinitionList turns the current
 * source's definitions into the menu list.
 */
package com.obnoro.tvbrowser.play;

import android.text.TextUtils;

import com.obnoro.tvbrowser.play.retry.PlayController;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.google.gson.annotations.SerializedName;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Video {

	/**
	 * onSourceResult answers the SDK path of preparePlayUrl; onResult answers the plugin fetch
	 * path.
	 */
	public interface PlayCallback {
		void onResult(boolean success);
		void onSourceResult(String identifier,boolean success);
	}
	
	@SerializedName("episode")
	private int episode = -1;
	@SerializedName("episodeName")
	private String episodeName = null;
	@SerializedName("title")
	private String title = null;
	@SerializedName("id")
	private String id = null;
	@SerializedName("priorSource")
	private String priorSource = null;
	@SerializedName("from")
	private String from = null;
	@SerializedName("sources")
	private List<Source> sources = null;
	/**
	 * Filled by buildDefinitionList from the current source; stays null until that source has
	 * definitions.
	 */
	private List<Definition> definitionList = null;
	private Source currentSource = null;
	// The category ("ctg"); the field keeps its name for the stored JSON.
	private String playUrl = null;
	// The running number in the album's list (menu level); the name stays for the stored JSON.
	private int quality = -1;

	private Video() {
	}
	
	/**
	 * Copies episode, episodeName, title, id, the running number and each source through
	 * Source.copy. priorSource, from, the category and the current source are not copied, so
	 * initCurrentSource must run again on the copy.
	 */
	public static Video copy(Video video) {
		Video copy = new Video();
		if (video != null) {
			copy.episode = video.episode;
			copy.episodeName = video.episodeName;
			copy.title = video.title;
			copy.id = video.id;
			copy.quality = video.quality;
			if (video.sources != null && video.sources.size() > 0) {
				copy.sources = new ArrayList<Source>();
				for (Source s : video.sources) {
					copy.sources.add(Source.copy(s));
				}
			}
		}
		
		return copy;
	}
	
	/**
	 * The album id from PlayController is the preferences key; its value is the identifier of the
	 * source played last. When no such source exists, the first source is used.
	 */
	public void initCurrentSource() {
		String albumId = PlayController.getInstance().getAlbumId();
		if (!TextUtils.isEmpty(albumId)) {
			String lastPlaySource = PreferencesManager.getDefault().getString(albumId);
			if (!TextUtils.isEmpty(lastPlaySource)) {
				Source source = findSource(lastPlaySource);
				if (source != null) {
					currentSource = source;
					return;
				}
			}
		}
		currentSource = (sources == null) ? null : sources.get(0);
		Logger.info("Video", "init source, current source: " + currentSource);
	}
	
	public void setCategory(String category) {
		playUrl = category;
	}
	
	public String getCategory() {
		return playUrl;
	}

	/**
	 * A missing title or id only logs a warning. Validity needs a non-empty source list and, when
	 * checkEpisode is set, an episode of 0 or more, so the default of -1 fails.
	 */
	public boolean isValid(boolean checkEpisode) {
		boolean valid = false;
		if (TextUtils.isEmpty(title)) {
			Logger.warn("Video", "Video valid test, title null: " + this);
		}
		if (TextUtils.isEmpty(id)) {
			Logger.warn("Video", "Video valid test, id null: " + this);
		}
		if (sources == null || sources.isEmpty()) {
			Logger.error("Video", "Video valid test, sources null: " + this);
		} else if (sources == null || sources.isEmpty()) {
			Logger.error("Video", "Video valid test, sources null: " + this);
		} else if (checkEpisode && episode < 0) {
			Logger.error("Video", "Video valid test, episode null: " + this);
		} else {
			valid = true;
		}
		return valid;
	}

	public String getEpisodeName() {
		return episodeName;
	}

	public String getTitle() {
		return title;
	}

	public Source getCurrentSource() {
		return currentSource;
	}
	
	public String getCurrentSourceIdentifier() {
		return currentSource == null ? null : currentSource.getIdentifier();
	}

	public int getRunningNumber() {
		return quality;
	}
	
	public void setRunningNumber(int runningNumber) {
		this.quality = runningNumber;
	}

	public Definition getCurrentDefinition() {
		return (currentSource == null) ? null : currentSource.getCurrentDefinition();
	}
	
	public String getId() {
		return id;
	}
		
	public List<Definition> getDefinitionList() {
		buildDefinitionList();
		return definitionList;
	}

	/**
	 * The current source must already be set, for example by initCurrentSource. Both branches read
	 * its identifier before doing anything else.
	 */
	public void preparePlayUrl(final Definition definition, final PlayCallback callback) {
		Logger.debug("Video", "prepare play url: identify = "+getCurrentSource().getIdentifier());
		if(getCurrentSource().getIdentifier().equals("sdk_youku") || getCurrentSource().getIdentifier().equals("sdk_tudou")) {
			Logger.debug("dev", "youkusdk prepareInfo......");
			fillDefinitionLevels();
			if(definition == null) {
				// With no requested definition, SDK sources default to SUPER_DEFINITION.
				currentSource.setCurrentDefinition(Definition.SUPER_DEFINITION);
			} else {
				Logger.debug("dev", "设置当前清晰度为  "+definition);
				currentSource.setCurrentDefinition(definition);
			}
			currentSource.resolveVideoId(new Source.SourceCallback(){
				@Override
				public void onResult(boolean success) {
					if (callback != null) {
						callback.onSourceResult(getCurrentSource().getIdentifier(), success);
					}
				}
			});
		} else {
			currentSource.fetchPlayUrl(definition, new Source.DefinitionCallback() {
				@Override
				public void onResult(boolean success) {
					Logger.debug("Video", "Source definition fetch result: " + success);
					TrackingReporter.reportDefinitionFetch(id, currentSource.getIdentifier(), definition == null ? "" : definition.getDisplayName(), success);
					if (success) {
						// After a successful fetch, this makes sure the current definition is one
						// the source offers.
						currentSource.selectDefinition(definition);
					}
					if (callback != null) {
						callback.onResult(success);
					}
				}
			});
		}
	}
	
	/**
	 * Values are the level numbers as strings, not URLs; FLUENCY is left out.
	 */
	private void fillDefinitionLevels() {
		HashMap<Definition, String> definitions = new HashMap<Definition, String>();
		definitions.put(Definition.STANDARD_DEFINITION, String.valueOf(Definition.STANDARD_DEFINITION.getDefinitionLevel()));
		definitions.put(Definition.HIGH_DEFINITION, String.valueOf(Definition.HIGH_DEFINITION.getDefinitionLevel()));
		definitions.put(Definition.SUPER_DEFINITION, String.valueOf(Definition.SUPER_DEFINITION.getDefinitionLevel()));
		definitions.put(Definition.BLUE_RAY, String.valueOf(Definition.BLUE_RAY.getDefinitionLevel()));
		currentSource.setDefinitions(definitions);
	}
	
	/**
	 * When the current source has no definitions, the previous list is kept, which is null at
	 * first.
	 */
	public void buildDefinitionList() {
		if (sources != null && currentSource != null && currentSource.getSortedDefinitions() != null && !currentSource.getSortedDefinitions().isEmpty()) {
			definitionList = new LinkedList<Definition>();
			for (Definition d : currentSource.getSortedDefinitions()) {
				if (!definitionList.contains(d)) {
					definitionList.add(d);
				}
			}
			Collections.sort(definitionList, new Definition.DefinitionComparator());
		}
	}
	
	public boolean selectSource(String name) {
		Source result = findSource(name);
		if (result == null) {
			return false;
		}
		currentSource = result;
		return true;
	}
	
	/**
	 * Checks the current source first and then the list, matching on identifier. A null or empty
	 * name or an empty source list gives null.
	 */
	public Source findSource(String name) {
		if (sources != null && !sources.isEmpty() && !TextUtils.isEmpty(name)) {
			if (currentSource != null && name.equals(currentSource.getIdentifier())) {
				return currentSource;
			} else {
				for (Source s : sources) {
					if (name.equals(s.getIdentifier())) {
						return s;
					}
				}
			}
		}
		return null;
	}
	
	public String getFrom() {
		return from;
	}
	
	public List<Source> getSources() {
		return sources;
	}
	
	public int getEpisode() {
		return episode;
	}
	
	@Override
	public String toString() {
		return "Video:[episode: " + episode + ", episodeName: " + episodeName + ", title: " + title + ", id: " + id + ", from: " + from + ", priorSource: " + priorSource + ", sources: " + sources + "]";
	}
}
