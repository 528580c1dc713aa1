/*
 * Holds one playable source of a video: the plugin identifier, a data map of request parameters,
 * and a map from each Definition to its play URL, all filled from JSON by Gson. fetchPlayUrl
 * either checks a cached URL with a background HTTP HEAD request or calls requestDefinition.
 * requestDefinition sends identifier, definition and data to the plugin manager, then fills
 * definitions, header and adTime from the reply. resolveVideoId works the same way but only for a
 * "videoId" entry in data. Callbacks are kept in fields, so each call replaces the callback that
 * later results report to. After a successful fetch, selectDefinition or initDefinition sets
 * currentDefinition, which getPlayUrl reads.
 */
package com.obnoro.tvbrowser.play;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.tvpluginframework.PluginManager;
import com.obnoro.tvbrowser.tvpluginframework.Result;
import com.obnoro.tvbrowser.util.InitManager;
import com.obnoro.tvbrowser.util.MetricsReporter;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.GsonUtils;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.ThreadUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Source {
	public interface DefinitionCallback {

		/**
		 * @param success 是否成功
		 */
		void onResult(boolean success);
	}
	
	public interface SourceCallback {
		void onResult(boolean success);
	}

	@SerializedName("skipPage")
	private boolean skipPage = false;
	@SerializedName("identifier")
	private String identifier = null;
	@SerializedName("displayName")
	private String displayName = null;
	@SerializedName("priorDefinition")
	private Definition priorDefinition = null;
	/**
	 * Request parameters for the plugin; url, videoId and vcode are read from it, and the whole
	 * map is merged into every plugin request JSON.
	 */
	@SerializedName("data")
	private Map<String, String> data = null;
	@SerializedName("playerHeader")
	private Map<String, String> header;
	/**
	 * Starts as "0" and is overwritten by the adTime of each successful plugin reply.
	 */
	@SerializedName("adTime")
	private String adTime = "0";
	/**
	 * Keys are the definitions this source offers; a null or empty value means that URL is not
	 * fetched yet, which sends fetchPlayUrl to the plugin.
	 */
	@SerializedName("definitions")
	private HashMap<Definition, String> definitions = null;

	/**
	 * Transient, so Gson neither reads nor writes the chosen definition or the callbacks.
	 */
	private transient Definition currentDefinition = null;
	private transient DefinitionCallback definitionCallback = null;
	private transient SourceCallback sourceCallback = null;

	private Source() {
	}
	
	/**
	 * Copies the settings but keeps only the definition keys, each with a null URL, so the copy
	 * must fetch its URLs again. priorDefinition and currentDefinition are not copied, and adTime
	 * starts again at "0".
	 */
	public static Source copy(Source source) {
		Source copy = new Source();
		if (source != null) {
			copy.skipPage = source.skipPage;
			copy.identifier = source.identifier;
			copy.displayName = source.displayName;
			if (source.data != null) {
				copy.data = new HashMap<String, String>(source.data);
			}
			if (source.definitions != null && !source.definitions.isEmpty()) {
				copy.definitions = new HashMap<Definition, String>();
				for (Definition d : source.definitions.keySet()) {
					copy.definitions.put(d, null);
				}
			}
			if (source.header != null) {
				copy.header = new HashMap<>(source.header);
			}
		}
		return copy;
	}

	public String getUrl() {
		return data == null ? null : data.get("url");
	}

	public String getVideoId() {
		return data == null ? null : data.get("videoId");
	}
	
	public String getVcode() {
		return data == null ? null : data.get("vcode");
	}

	public String getAdTime() {
		return adTime;
	}
	
	public void setAdTime(String advertisingTime){
		adTime = advertisingTime;
	}

	public void setDefinitions(HashMap<Definition, String> definitions){
		this.definitions = definitions;
	}
	
	public void setCurrentDefinition(Definition definition) {
		currentDefinition = definition;
	}

	/**
	 * Returns null rather than an empty list when there are no definitions; otherwise returns the
	 * keys ordered by DefinitionComparator.
	 */
	public List<Definition> getSortedDefinitions() {
		List<Definition> list = null;
		if (definitions != null && !definitions.isEmpty()) {
			list = new ArrayList<Definition>(definitions.keySet());
			Collections.sort(list, new Definition.DefinitionComparator());
		}
		return list;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	//获取请求优酷tudousdk的videoid
	public void resolveVideoId(final SourceCallback callback) {
		// Tries three ways in order: an existing videoId answers true at once, then a non-empty
		// vcode is stored as the videoId, and only then is the plugin asked.
		sourceCallback = callback;
		if (!TextUtils.isEmpty(getVideoId())) {
			sourceCallback.onResult(true);
		} else {
			if (!TextUtils.isEmpty(getVcode())) {
				// data is not null here, because a non-empty vcode could only come from it.
				data.put("videoId", getVcode());
				sourceCallback.onResult(true);
			} else {
				// Stops any plugin parse still running before this one starts.
				InitManager.getInstance().getPluginManager().cancel();
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				jsonMap.put("identifier", identifier);

				// data is merged after identifier, so a data entry with the same key replaces it.
				jsonMap.putAll(data);

				String jsonParams = GsonUtils.getGson().toJson(jsonMap);
				Logger.debug("Source", "source json params: " + jsonParams);
				if (TextUtils.isEmpty(jsonParams)) {
					Logger.error("Source", "Fetch definition fail, no json params: "
							+ this);
					if (definitionCallback != null) {
						definitionCallback.onResult(false);
					}
					return;
				}
				InitManager.getInstance().getPluginManager().parse(jsonParams, new PluginManager.CallBack() {
					@Override
					public void onResult(@NonNull final Result result) {
						if (!result.isOK() && sourceCallback != null) {
							sourceCallback.onResult(false);
						} else {
							SourceResponse resources = null;
							try {
								resources = GsonUtils.getGson().fromJson(
										result.res, SourceResponse.class);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							// Succeeds only when the reply holds a "videoId" object with a
							// non-empty videoId entry. The value is stored in data, so later calls
							// return at once without asking the plugin.
							if (resources != null
									&& resources.videoInfo != null
									&& !resources.videoInfo.isEmpty()
									&& !TextUtils.isEmpty(resources.videoInfo
											.get("videoId"))) {
								data.put("videoId", resources.videoInfo.get("videoId"));
								if (sourceCallback != null) {
									sourceCallback.onResult(true);
								}
							} else if (sourceCallback != null) {
								sourceCallback.onResult(false);
							}
						}
					}

				});
			}
		}
	}


	/**
	 * 获取指定清晰度的播放地址
	 *
	 * @param callback
	 *            获取播放地址成功与否的异步回调
	 */
	public void fetchPlayUrl(final Definition definition,
			DefinitionCallback callback) {

		// A null definition leaves the current definition as it was.
		if(definition != null) {
			this.currentDefinition = definition;
			Logger.debug("Source", "Current definition changed: " + this.currentDefinition);
		}

		definitionCallback = callback;
		// Any null or empty cached URL, including a lookup with a null definition, goes straight
		// to the plugin.
		if (definitions == null || TextUtils.isEmpty(definitions.get(definition))) {
			requestDefinition(definition);
		} else {
			Logger.debug("Source", "Definition already fetched: " + this);
			final String url = definitions.get(definition);
			Logger.debug("plugin","playurl："+url);
			// Runs the HEAD check off the calling thread, so a success callback from this branch
			// arrives on a background thread.
			ThreadUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// Asks for an uncompressed response so that Content-Length gives the real
						// size of the body.
						Response response = HttpUtil.execute(new Request.Builder().url(url).head().addHeader("Accept-Encoding", "identity").build());
						int responseCode = response.code();
						Logger.debug("plugin","code:"+responseCode);
						// The cached URL counts as still valid only for a 200 response with a
						// non-zero Content-Length. Any other status code, a zero length or an
						// exception fetches a fresh URL from the plugin.
						if (responseCode == 200) {
							String contentLength = response.header("Content-Length");
							if (!TextUtils.isEmpty(contentLength.trim()) && Integer.parseInt(contentLength.trim())!=0 && definitionCallback != null) {
								definitionCallback.onResult(true);
								return;
							} else {
								requestDefinition(definition);
							}

						} else {
							requestDefinition(definition);

						}
						 
					} catch (Exception e) {
						requestDefinition(definition);
						e.printStackTrace();
					}
				}
			});
			
		}

	}
	
	/**
	 * Builds the plugin parameters from identifier, the enum name of the definition when one is
	 * given, and all data entries. It then reports through definitionCallback.
	 */
	private void requestDefinition(final Definition definition) {
		InitManager.getInstance().getPluginManager().cancel();
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("identifier", identifier);
		if (definition != null) {
			jsonMap.put("definition", definition.name());
		}
		jsonMap.putAll(data);

		String jsonParams = GsonUtils.getGson().toJson(jsonMap);
		Logger.debug("Source", "source json params: " + jsonParams);
		if (TextUtils.isEmpty(jsonParams)) {
			Logger.error("Source", "Fetch definition fail, no json params: " + this);
			if (definitionCallback != null) {
				definitionCallback.onResult(false);
			}
			return;
		}

		// Time from here to the plugin reply is recorded as a metric whose name has the dots of
		// identifier replaced. For example "site.video" gives "plugin.site_video.total_parse".
		final long startTime = SystemClock.uptimeMillis();
		InitManager.getInstance().getPluginManager().parse(jsonParams, new PluginManager.CallBack() {
			@Override
			public void onResult(@NonNull final Result result) {
				final long elapsed = SystemClock.uptimeMillis() - startTime;

				MetricsReporter.recordTiming(
						String.format("plugin.%s.total_parse", identifier.replaceAll("\\.", "_")), elapsed);

				if (result == null || !result.isOK()) {
					String msg = "fetch definition error, result not OK: " + result;
					Logger.error("Source", msg);
					TrackingReporter.reportPluginError(identifier, result.pluginVersion, getUrl(), msg, elapsed);
					if (definitionCallback != null) {
						definitionCallback.onResult(false);
					}
					return;
				}
				// On a JSON error resources stays null, so the check below reports the failure and
				// calls the callback.
				SourceResponse resources = null;
				try {
					resources = GsonUtils.getGson().fromJson(result.res, SourceResponse.class);
				} catch (JsonSyntaxException e) {
					String msg = "Definition fetch error, json syntax exception: "
							+ e.getLocalizedMessage() + ", res: " + result.res;
					Logger.error("Source", msg);
					TrackingReporter.reportPluginError(identifier, result.pluginVersion, getUrl(), msg, elapsed);
					e.printStackTrace();
				}
				if (resources == null || resources.definitions == null
						|| resources.definitions.isEmpty()) {
					String msg = "Definition fetch error, no result returned: " + resources;
					Logger.error("Source", msg);
					TrackingReporter.reportPluginError(identifier, result.pluginVersion, getUrl(), msg, elapsed);
					if (definitionCallback != null) {
						definitionCallback.onResult(false);
					}
					return;
				}
				// Header and adTime are replaced by the reply's values, even when those are null.
				header = resources.playerHeader;
				adTime = resources.adTime;
				// Integer keys 1 to 5 map to FLUENCY through BLUE_RAY, and any other key is
				// ignored. Entries already present stay unless the reply names them. For example,
				// a reply of {2:"u2", 3:"u3"} sets STANDARD_DEFINITION and HIGH_DEFINITION.
				for (Map.Entry<Integer, String> e : resources.definitions.entrySet()) {
					if (definitions == null) {
						definitions = new HashMap<Definition, String>();
					}
					switch (e.getKey()) {
						case 1:
							definitions.put(Definition.FLUENCY, e.getValue());
							break;
						case 2:
							definitions.put(Definition.STANDARD_DEFINITION, e.getValue());
							break;
						case 3:
							definitions.put(Definition.HIGH_DEFINITION, e.getValue());
							break;
						case 4:
							definitions.put(Definition.SUPER_DEFINITION, e.getValue());
							break;
						case 5:
							definitions.put(Definition.BLUE_RAY, e.getValue());
						default:
							break;
					}
				}
				Logger.debug("Source", "fetched definitions: " + definitions);
				if (definitionCallback != null) {
					definitionCallback.onResult(true);
				}
			}

		});
	}
	
	public Map<String,String> getPlayerHeader(){
		return header;
	}
	
	public Definition getCurrentDefinition() {
		Logger.debug("Source", "Get current definition: " + currentDefinition);
		return currentDefinition;
	}

	/**
	 * Returns the URL for the current definition. If there is none, or no current definition, it
	 * returns the first non-null URL in the declaration order of Definition.values().
	 */
	public String getPlayUrl() {
		String playUrl = null;
		if (definitions == null) {
			return playUrl;
		}

		playUrl = definitions.get(currentDefinition);
		if (playUrl == null) {
			for (Definition d : Definition.values()) {
				playUrl = definitions.get(d);
				if (playUrl != null) {
					return playUrl;
				}
			}
		}
		Logger.debug("Source","get play url..: "+playUrl+" current definition: "+currentDefinition+" definitions: "+definitions);

		return playUrl;
	}

	public boolean isSkipPage() {
		return skipPage;
	}

	@Override
	public String toString() {
		return "Source:[skipPage: " + skipPage + ", name: " + identifier + ", displayName: " + displayName + ", adtime: " + adTime
				+ ", data: " + data + ", definitions: " + definitions + ", playerHeader: "+ header +"]";
	}

	/**
	 * Adopts the requested definition only if the map contains both it and the current definition.
	 * Otherwise initDefinition chooses again; for example, with current HIGH_DEFINITION and a map
	 * of only STANDARD_DEFINITION, the requested value is ignored.
	 */
	void selectDefinition(Definition definition) {
		if (definitions != null && !definitions.containsKey(currentDefinition)) {
			initDefinition();// 当前清晰度不在清晰度列表中时，重新初始化清晰度
		} else if (definition == null || definitions == null || !definitions.containsKey(definition)) {
			initDefinition();
		} else {
			currentDefinition = definition;
		}
	}

	/**
	 * Chooses in this order: the definition last picked by the user, if this source offers it;
	 * then the server's priorDefinition, even if the map lacks it; then the best key in the map.
	 */
	public void initDefinition() {
		String lastUserSelectedName = PreferencesManager.getDefault().getString(
				"key_last_selected_definition", null);
		if (!TextUtils.isEmpty(lastUserSelectedName)) {
			Definition lastUserSelected = Definition
					.valueOf(lastUserSelectedName);
			if (definitions != null
					&& definitions.keySet().contains(lastUserSelected)) {
				currentDefinition = Definition.valueOf(lastUserSelectedName);
				Logger.info("Source",
						"init definition from user selected: "
								+ currentDefinition);
				return;
			}
		}
		if (priorDefinition != null) {
			currentDefinition = priorDefinition;
			Logger.info("Source",
					"init definition from server prior: " + currentDefinition);
		} else {
			if (definitions == null) {
				Logger.error("Source", "init definition fail, no definitions found.");
				return;
			}
			// Keeps the larger value by enum order among the keys. A starting value that is not a
			// key is replaced by the first key. The result is the key declared last in Definition.
			for (Definition d : definitions.keySet()) {
				if (currentDefinition == null) {
					currentDefinition = d;
				} else if (definitions.keySet().contains(currentDefinition)) {
					currentDefinition = (currentDefinition.compareTo(d) > 0) ? currentDefinition
							: d;
				} else {
					currentDefinition = d;
				}
			}
			Logger.info("Source", "init definition: " + currentDefinition);
		}
	}

	/**
	 * The shape Gson expects for a plugin reply: definitions by integer level, a videoId object,
	 * player headers and ad time.
	 */
	private static class SourceResponse {
		@SerializedName("definitions")
		Map<Integer, String> definitions = null;
		@SerializedName("videoId")
		Map<String, String> videoInfo;
		@SerializedName("playerHeader")
		Map<String, String> playerHeader;
		@SerializedName("adTime")
		String adTime;
	}
	
	
}
