/*
 * Shows one watch-history entry as a focusable card with a poster, a title, a progress bar and a
 * detail line, and in edit mode lays a dark cover and a dustbin icon over it. bind copies the
 * entry into the views and writes the first part of the detail line through setDetail. For entries
 * with a type it sends two requests to the same detail URL, and their replies come back through
 * runnables given to MainThread.post: EpisodeDetailLoader appends the episode part of the detail
 * line and PosterLoader swaps in the poster. Focus changes and setEditMode share three helpers
 * that decide which overlay views are visible.
 */
package com.obnoro.tvbrowser.fragment.playhistory.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.fragment.playhistory.model.ContentHistoryItem;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.MainThread;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 观看历史项目
 */
public class PlayHistoryItemTab extends LinearLayout implements View.OnFocusChangeListener {

    /**
     * Position of this card inside its page, set by bind. VerticalViewPager passes it to focusItem
     * on the neighbouring page so focus keeps the same slot when paging.
     */
    private int tabIndex;
    /**
     * Page this card was bound on; it is only stored here and returned by getPageIndex.
     */
    private int pageIndex;

    /**
     * Tab Item 的类型
     */
    public enum TabType {
        FILM, TELEPLAY, VARIETY
    }

    /**
     * Tab Item 的焦点状态
     */
    private enum FocusState {
        NO_FOCUS, FOCUS
    }

    /**
     * 是否处于编辑模式
     */
    private boolean editMode;

    private TextView titleView;
    private RelativeLayout contentContainer;

    private RelativeLayout detailContainer;
    private TextView detailView;
    private ImageView focusDustbin;
    private ImageView noFocusDustbin;
    private ImageView blackCover;
    private TextView textAboveDustbin;
    private ProgressBar progressBar;
    /**
     * Fresco view that shows the bundled web-video drawable when the entry has no type, and
     * otherwise whatever image PosterLoader sets.
     */
    private SimpleDraweeView posterView;


    /**
     * initViews looks up and lays out every child view here, so bind and the state helpers can
     * assume every view field is set.
     */
    public PlayHistoryItemTab(Context context) {
        super(context);
        initViews();
    }

    /**
     * 设置进入编辑状态
     * @param edit
     */
    public void setEditMode(boolean edit) {
        // The flag is stored first because applyFocusState reads it on later focus changes. With
        // edit on, the current focus picks the focused or unfocused dustbin look; turning it off
        // hides every overlay whatever the focus.
        editMode = edit;
        if (editMode) {
            if (this.hasFocus()) {
                showFocusedState();
            } else {
                showEditState();
            }
        } else {
            hideDustbin();
        }
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
    /**
     * 绑定数据,设置进度条,显示记忆播放的时间等
     *
     * @param info
     */
    public void bind(ContentHistoryItem info, int tabIndex, int pageIndex) {
        this.tabIndex = tabIndex;
        this.pageIndex = pageIndex;
        // A null type counts as a film, so it gets the played-time detail and the bundled poster
        // and no request is sent. A type other than movie, zongyi, tv or comic leaves the detail
        // line untouched but still triggers both requests.
        String videoType = info.getType();
        if(videoType == null || videoType.equals("movie")){
            setDetail(TabType.FILM, info.getProgress());
        } else if(videoType.equals("zongyi")){
            setDetail(TabType.VARIETY, info.getEpisode());
        }else if(videoType.equals("tv") || videoType.equals("comic")){
            setDetail(TabType.TELEPLAY, info.getEpisode());
        }

        // Progress is the played share in percent, and the float cast avoids integer division:
        // progress 30000 and duration 120000 give 0.25 * 100 = 25.
        progressBar.setProgress((int)((float)info.getProgress() / info.getDuration() * 100));
        titleView.setText(info.getTitle());
        if(videoType == null){
            posterView.setImageResource(R.drawable.web_video_poster);
        }else{
            Logger.debug("PlayHistoryItemTab", "item=" + info.toString());
            // Both requests go to the same detail URL, built from the type and the video id. The
            // bound episode number is passed as a string so it can stand in when the episode list
            // can't be read.
            String url = UrlFactory.getVideoApiDetailUrl(videoType, info.getVideoId());
            fetchEpisodes(url, info.getType(), String.valueOf(info.getEpisode()));
            fetchPoster(url);
        }
    }

    /**
     * Reads the poster URL from imgUrl.url in the JSON reply. A reply that fails to parse leaves
     * url null, so PosterLoader does nothing and the current poster stays; a failed request is
     * only logged.
     */
    private void fetchPoster(String url){
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(url).build();
        HttpUtil.enqueue(request, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Logger.debug("PlayHistoryItemTab", "onFailure");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.debug("PlayHistoryItemTab", "onResponse");
                // The body is read on the callback's thread; views are touched only inside the
                // runnable posted below.
                String text = response.body().string();
                String url = null;
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    url = jsonObject.getJSONObject("imgUrl").getString("url");

                } catch (JSONException e) {
                    Logger.debug("PlayHistoryItemTab", "JSONException:" + e.getMessage());
                }
                MainThread.post(new PosterLoader(url));
            }
        });
    }

    /**
     * Requests the episode list for the second part of the detail line. If the request fails, tv
     * and comic entries still get that part using the bound episode number, and other types get
     * nothing appended.
     */
    private void fetchEpisodes(String url, final String type, final String episode){
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(url).build();
        HttpUtil.enqueue(request, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Logger.debug("PlayHistoryItemTab", "onFailure");
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if(type.equals("tv") || type.equals("comic")){
                                detailView.append(Html.fromHtml(getResources().getString(R.string.tab_detail_teleplay_style_part2, episode)));
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.debug("PlayHistoryItemTab", "onResponse");
                String text = response.body().string();
                JSONArray episodes = null;
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // If the reply has no episodes array, episodes stays null and
                    // EpisodeDetailLoader ends up in its NullPointerException branch.
                    episodes = jsonObject.getJSONArray("episodes");
                } catch (JSONException e) {
                    Logger.debug("PlayHistoryItemTab", "JSONException:" + e.getMessage());
                }

                MainThread.post(new EpisodeDetailLoader(type, episodes, episode));

            }
        }, 500, TimeUnit.MILLISECONDS);
    }



    /**
     * 初始化各个View
     */
    private void initViews() {

        // Inflates the layout into this LinearLayout, so every findViewById below searches the
        // children just added.
        inflate(getContext(), R.layout.play_history_item_tab, this);

        contentContainer = (RelativeLayout) findViewById(R.id.tab_main_content_container);
        detailContainer = (RelativeLayout) findViewById(R.id.detail_container);

        titleView = (TextView) findViewById(R.id.title);
        detailView = (TextView) findViewById(R.id.detail);

        focusDustbin = (ImageView) findViewById(R.id.dustbin_focus);
        noFocusDustbin = (ImageView) findViewById(R.id.dustbin_no_focus);
        blackCover = (ImageView) findViewById(R.id.tab_black_cover);
        textAboveDustbin = (TextView) findViewById(R.id.text_above_dustbin);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        posterView = (SimpleDraweeView) findViewById(R.id.poster);

        // Clickable and focusable so the D-pad can land on the card; the listener registered next
        // drives onFocusChange.
        setClickable(true);
        setFocusable(true);

        setOnFocusChangeListener(this);

        setOrientation(LinearLayout.VERTICAL);

        // Sets the unfocused backgrounds up front. editMode is still false here, so this call also
        // hides every overlay view.
        applyFocusState(FocusState.NO_FOCUS);

        // Sizes are pixels scaled by BrowserUtils.scaleFactor. With a factor of 2 the title is 70
        // px, the padding 12 px, the detail strip 200 px high and the progress bar 12 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BrowserUtils.scaleFactor * 35);

        int padding = (int) (BrowserUtils.scaleFactor * 6);

        contentContainer.setPadding(padding, padding, padding, padding);

        // The detail strip is pinned to the bottom of its parent and the progress bar to the top
        // of its own.
        RelativeLayout.LayoutParams detailLP = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (BrowserUtils.scaleFactor * 100));
        detailLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        detailContainer.setLayoutParams(detailLP);


        RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (BrowserUtils.scaleFactor * 6));
        progressLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(progressLP);

        detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BrowserUtils.scaleFactor * 30);

        // 显示垃圾桶的ImageView,非编辑状态不显示.
        int wAndH = (int) (BrowserUtils.scaleFactor * 110);
        // Both dustbin icons share one centred square layout, so switching between them in the
        // state helpers never moves the icon.
        RelativeLayout.LayoutParams dustbinLP = new RelativeLayout.LayoutParams(wAndH, wAndH);
        dustbinLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        focusDustbin.setLayoutParams(dustbinLP);
        noFocusDustbin.setLayoutParams(dustbinLP);

        RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLP.setMargins(0, (int) (BrowserUtils.scaleFactor * 40), 0, 0);
        textLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textAboveDustbin.setLayoutParams(textLP);
        textAboveDustbin.setTextSize(TypedValue.COMPLEX_UNIT_PX, BrowserUtils.scaleFactor * 40);
    }

    /**
     * 设置当前的焦点状态
     * @param state 焦点状态
     */
    private void applyFocusState(FocusState state) {
        // Unfocused gives a transparent content background and a translucent black detail strip;
        // focused gives drawable backgrounds on both. In either case the overlays follow editMode,
        // matching what setEditMode shows for the same focus.
        if (state.equals(FocusState.NO_FOCUS)) {
            contentContainer.setBackgroundColor(0x00000000);
            detailContainer.setBackgroundColor(Color.parseColor("#a0000000"));

            if(!editMode){
                hideDustbin();
            }else{
                showEditState();
            }

        } else if(state.equals(FocusState.FOCUS)){
            contentContainer.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.tab_background));

            detailContainer.setBackgroundColor(0x00000000);
            detailContainer.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.detail_container_background_focus));

            if(!editMode){
                hideDustbin();
            }else{
                showFocusedState();
            }

        }
    }

    /**
     * 显示获取焦点,编辑模式的UI
     */
    private void showFocusedState() {
        // Edit mode with focus shows the cover, the focused dustbin and the text above it.
        blackCover.setVisibility(VISIBLE);
        focusDustbin.setVisibility(VISIBLE);
        noFocusDustbin.setVisibility(View.GONE);
        textAboveDustbin.setVisibility(View.VISIBLE);
    }

    /**
     * 显示失去焦点,编辑模式的UI
     */
    private void showEditState() {
        // Edit mode without focus shows only the cover and the unfocused dustbin; the text above
        // the dustbin is hidden.
        blackCover.setVisibility(View.VISIBLE);
        focusDustbin.setVisibility(View.GONE);
        noFocusDustbin.setVisibility(View.VISIBLE);
        textAboveDustbin.setVisibility(View.GONE);
    }

    /**
     * 非编辑模式时,隐藏垃圾桶
     */
    private void hideDustbin() {
        blackCover.setVisibility(View.GONE);
        focusDustbin.setVisibility(View.GONE);
        noFocusDustbin.setVisibility(View.GONE);
        textAboveDustbin.setVisibility(View.GONE);
    }


    /**
     * 设置Tab Item的详细描述
     * @param type 类型
     * @param args 额外的参数
     */
    public void setDetail(TabType type, Object... args) {
        // args[0] : 电影为已经观看到的时间, 连续剧和综艺为集数
        if (type.equals(TabType.FILM)) {
            // For FILM, args[0] must be an Integer of milliseconds played, or the cast throws. For
            // example, 3723000 ms gives seconds 3723 % 60 = 3, minutes 62 % 60 = 2 and hours 1 %
            // 24 = 1, so "01:02:03". Hours wrap at 24, so 25 hours shows as 01.
            int time = (Integer) args[0];
            long seconds = time / 1000 % 60;
            long minutes = time / (1000 * 60) % 60;
            long hours = time / (1000 * 60 * 60) % 24;

            String value = String.format(Locale.PRC, "%02d:%02d:%02d", hours, minutes, seconds);

            detailView.setText(Html.fromHtml(getResources().getString(R.string.tab_detail_film_style, value)));
        } else if(type.equals(TabType.TELEPLAY)){
            // The whole args array goes to getString as its format arguments, so args[0], the
            // episode number from bind, fills the first placeholder. EpisodeDetailLoader later
            // extends this text.
            detailView.setText(Html.fromHtml(getResources().getString(R.string.tab_detail_teleplay_style_part1, args)));
        } else if (type.equals(TabType.VARIETY)) {
            detailView.setText(Html.fromHtml(getResources().getString(R.string.tab_detail_variety_style_part1, args)));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus switches the backgrounds and overlays, marks the title selected, turns it
        // white and zooms the poster in. Losing focus reverses each step, with a grey title and a
        // zoom-out.
        if (hasFocus) {
            applyFocusState(FocusState.FOCUS);
            titleView.setSelected(true);
            titleView.setTextColor(0xffffffff);

            posterView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoomin_10_center));
        } else {
            applyFocusState(FocusState.NO_FOCUS);
            titleView.setSelected(false);
            titleView.setTextColor(0xff797979);

            posterView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoomout_10_center));
        }
    }

    @Override
    public String toString() {
        return "PlayHistoryItemTab{" +
                "mTabIndex=" + tabIndex +
                ", mIsEditMode=" + editMode +
                '}';
    }

    /**
     * Runs with the parsed episode list and appends the second part of the detail line. For zongyi
     * it reads the episode field of the first element and skips an empty one. For tv and comic it
     * uses the last element's string form, or the bound episode number when that string is empty.
     */
    class EpisodeDetailLoader implements Runnable {

        private String type = "";
        private JSONArray episodes = null;
        private String fallbackEpisode = "";

        public EpisodeDetailLoader(String type, JSONArray episodes, String fallbackEpisode) {
            this.type = type;
            this.episodes = episodes;
            this.fallbackEpisode = fallbackEpisode;
        }

        @Override
        public void run() {
            try {
                if (type.equals("zongyi")) {
                    // A JSONException from these reads is only logged. A null list throws
                    // NullPointerException, which is caught below.
                    JSONObject episode = (JSONObject) episodes.get(0);
                    String episodeStr = episode.getString("episode");
                    if(episodeStr == null || episodeStr.isEmpty()){
                    }else{
                        detailView.append(Html.fromHtml(getResources().getString(R.string.tab_detail_variety_style_part2, episodeStr)));
                    }
                } else if(type.equals("tv") || type.equals("comic")){
                    String episode = episodes.get(episodes.length() - 1).toString();

                    if(episode == null || episode.isEmpty()){
                        detailView.append(Html.fromHtml(getResources().getString(R.string.tab_detail_teleplay_style_part2, fallbackEpisode)));
                    }else{
                        detailView.append(Html.fromHtml(getResources().getString(R.string.tab_detail_teleplay_style_part2, episode)));
                    }
                }
            }catch(JSONException e){
                Logger.debug("PlayHistoryItemTab", "JSONException:" + e.getMessage());
            }catch(NullPointerException e){
                // Reached when the list is null: tv and comic entries still get the episode part
                // if a non-empty fallback exists, while zongyi gets nothing.
                if (type.equals("tv") || type.equals("comic")){
                    if(!TextUtils.isEmpty(fallbackEpisode)){
                        detailView.append(Html.fromHtml(getResources().getString(R.string.tab_detail_teleplay_style_part2, fallbackEpisode)));
                    }
                }
            }
        }
    }

    /**
     * Points posterView at a URL through a new Fresco controller. A null or empty URL returns
     * early, so the existing image stays.
     */
    class PosterLoader implements Runnable {

        private String url = null;

        public PosterLoader(String url){
            this.url = url;
        }


        @Override
        public void run() {
            if (url == null || TextUtils.isEmpty(url)) {
                return;
            }
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse(url)
            ).build();

            // Passing the old controller lets Fresco reuse it instead of building a new one from
            // nothing.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco
                    .newDraweeControllerBuilder()
                    .setOldController(posterView.getController());
            AbstractDraweeController abstractDraweeController = controllerBuilder
                    .setImageRequest(imageRequest)
                    .build();

            posterView.setController(abstractDraweeController);
        }
    }
}
