/*
 * Static helpers built on the application context. Toasts are built in code with an optional icon
 * and shown on the UI thread; texts shown through the unique variants are recorded so they appear
 * only once per process. The class also labels a publish time as today, yesterday or earlier, and
 * reads the traffic counter that LoadingIndicator uses. openUrlOrSearch turns typed text into an
 * address or a web search and opens the WEB fragment, using trimSpaces and isIpAddress to spot IP
 * addresses.
 */
package com.obnoro.tvbrowser.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.quamerio.lib.android.util.DeviceInfo;
import com.quamerio.lib.android.util.ThreadUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BrowserUtils {
    /**
     * Sizes are designed for a 1920-pixel-wide screen and scaled by this ratio, computed once at
     * class load. On a 1280-wide screen it is 0.667, so the 90-pixel toast icon becomes 60 pixels.
     */
    public static final float scaleFactor = DeviceInfo.getScreenSize().x / 1920.0f;
    /**
     * Read at class load, so the application instance must already exist when this class is first
     * used.
     */
    public static Context appContext = BrowserApplication.getInstance().getApplicationContext();
    /**
     * Created on first use and only ever added to, so each text shown through a unique variant
     * stays blocked for the rest of the process.
     */
    private static List<String> recentToasts = null;

    /**
     * Each pattern is a regex applied in order. Because the first pass removes every "<br/>", the
     * result is the input with all "<br/>" and "&hellip" removed. For example, "a<br/>b&hellip;"
     * becomes "ab;". An empty string is returned as it is.
     */
    public static String stripBrTags(String in) {
        return !in.isEmpty() ? in.replaceAll("<br/>", "").replaceAll(".<br/>", "").replaceAll("<br/>\n", "").replaceAll(".<br/>\n", "").replaceAll("&hellip", "") : in;
    }

    /**
     * The resource is resolved first so that the same text check applies as in showUniqueToast;
     * the text is recorded by showIconToast.
     */
    public static void showUniqueToastRes(int resId) {
        String title = appContext.getString(resId);
        if (recentToasts == null || !recentToasts.contains(title)) {
            showIconToast(0, title, true);
        }
    }

    public static void showUniqueToast(String title) {
        if (recentToasts == null || !recentToasts.contains(title)) {
            showIconToast(0, title, true);
        }
    }

    /**
     * Not recorded, so this and showToast show the text every time.
     */
    public static void showToastRes(int textId) {
        showIconToastRes(0, textId);
    }

    public static void showToast(String text) {
        showIconToast(0, text, false);
    }

    public static void showIconToastRes(int imgId, int textId) {
        showIconToast(imgId, appContext.getString(textId), false);
    }

    /**
     * imgId 0 means the toast has no icon. When recordShown is true, the text is recorded in
     * recentToasts so the unique-toast methods skip it afterwards.
     */
    public static void showIconToast(int imgId, String text, boolean recordShown) {
        // The text is recorded before the view is built, so it counts as shown even if posting the
        // toast fails.
        if (recordShown) {
            if (recentToasts == null) {
                recentToasts = new ArrayList<>();
            }
            recentToasts.add(text);
        }
        // With a null parent, the root's XML layout params are not applied, so the params,
        // background, gravity and orientation are set in code below.
        final LinearLayout toastLayout = (LinearLayout) ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);
        toastLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        toastLayout.setBackgroundResource(R.drawable.bg_beauty_toast);
        toastLayout.setGravity(Gravity.CENTER);
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView img = new ImageView(appContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) appContext.getResources().getDimension(R.dimen.toast_left_right_margin);
        layoutParams.topMargin = (int) appContext.getResources().getDimension(R.dimen.toast_top_bottom_magin);
        layoutParams.bottomMargin = (int) appContext.getResources().getDimension(R.dimen.toast_top_bottom_magin);
        layoutParams.width = (int) (90.0f * scaleFactor);
        layoutParams.height = (int) (scaleFactor * 90.0f);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        img.setLayoutParams(layoutParams);
        // With imgId 0 the image is never added, so the layout holds only the text; otherwise the
        // icon is added first and sits left of the text.
        if (imgId == 0) {
            img.setVisibility(View.GONE);
        } else {
            try {
                img.setBackgroundResource(imgId);
            } catch (OutOfMemoryError oofe) {
                oofe.printStackTrace();
            }
            toastLayout.addView(img);
        }
        TextView textView = new TextView(appContext);
        textView.setPadding((int) appContext.getResources().getDimension(R.dimen.toast_left_right_margin), (int) appContext.getResources().getDimension(R.dimen.toast_top_bottom_magin), (int) appContext.getResources().getDimension(R.dimen.toast_left_right_margin), (int) appContext.getResources().getDimension(R.dimen.toast_top_bottom_magin));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The dimension is already in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen.toast_text_size));
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        Rect rect = new Rect();
        // The text view is sized from the measured text bounds plus twice the side margin times
        // 1.2. For example, text 200 px wide with a 20 px margin gives 200 + 48 = 248 px.
        textView.getPaint().getTextBounds(text, 0, text.length(), rect);
        textView.setLayoutParams(new LinearLayout.LayoutParams(rect.width() + ((int) (2.0d * appContext.getResources().getDimension(R.dimen.toast_left_right_margin) * 1.2d)), LinearLayout.LayoutParams.WRAP_CONTENT));
        toastLayout.addView(textView);
        try {
            // The views are built on the calling thread; only creating and showing the Toast is
            // posted to the UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = new Toast(BrowserUtils.appContext);
                    toast.setView(toastLayout);
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for empty or unparsable text. Otherwise it compares the publish time with
     * midnight today and midnight yesterday in the default time zone, and returns the today,
     * yesterday or earlier label. MILLISECOND is not reset, so each midnight boundary carries the
     * current millisecond.
     */
    public static String formatPublishTime(String publishTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (TextUtils.isEmpty(publishTime)) {
            return "";
        }
        Date date = null;
        try {
            date = df.parse(publishTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return "";
        }
        Calendar calendarPublish = Calendar.getInstance();
        Calendar todayCal = Calendar.getInstance();
        if (calendarPublish == null || todayCal == null) {
            return "";
        }
        // The fields are read before setTime at the end, so they are today's date, not the publish
        // date. Moving setTime earlier would change the reference day.
        int year = calendarPublish.get(Calendar.YEAR);
        todayCal.set(Calendar.YEAR, year);
        int month = calendarPublish.get(Calendar.MONTH);
        todayCal.set(Calendar.MONTH, month);
        int day = calendarPublish.get(Calendar.DAY_OF_MONTH);
        todayCal.set(Calendar.DAY_OF_MONTH, day);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        Calendar yesCal = Calendar.getInstance();
        if (yesCal == null) {
            return "";
        }
        yesCal.set(Calendar.YEAR, year);
        yesCal.set(Calendar.MONTH, month);
        // On the first of a month this sets day 0, which the lenient Calendar rolls back to the
        // last day of the previous month.
        yesCal.set(Calendar.DAY_OF_MONTH, day - 1);
        yesCal.set(Calendar.HOUR_OF_DAY, 0);
        yesCal.set(Calendar.MINUTE, 0);
        yesCal.set(Calendar.SECOND, 0);
        calendarPublish.setTime(date);
        // Both comparisons are strict, so a time exactly on a boundary falls through to the next
        // check.
        if (calendarPublish.after(todayCal)) {
            return appContext.getResources().getString(R.string.txt_today_time);
        }
        if (calendarPublish.before(todayCal) && calendarPublish.after(yesCal)) {
            return appContext.getResources().getString(R.string.txt_yesterday_time);
        }
        return appContext.getResources().getString(R.string.txt_earlier_time);
    }

    /**
     * Returns 0 when per-uid counting is unsupported. Otherwise it returns the device-wide
     * received bytes divided by 1024 with integer division, so 5000 bytes gives 4.
     */
    public static long getTotalTrafficKb() {
        if (TrafficStats.getUidRxBytes(appContext.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        return TrafficStats.getTotalRxBytes() / 1024;
    }

    // Turns the user's input into a URL (adding scheme or suffix where needed) or a web search, then opens it.
    public static void openUrlOrSearch(MainActivity mainActivity, String urlOrSearch) {
        // Every branch below stores the final address under "extra_url" and opens the WEB fragment
        // with this bundle.
        Bundle bundle = new Bundle();
        // Input that is blank after trimming shows a toast and opens nothing.
        if (urlOrSearch.trim().isEmpty()) {
            showToastRes(R.string.toast_to_internet_is_null);
            return;
        }
        urlOrSearch = urlOrSearch.trim();
        // One trailing slash is dropped, so "example.com/" becomes "example.com"; a lone "/" is
        // kept.
        if (urlOrSearch.length() > 1 && urlOrSearch.endsWith("/")) {
            urlOrSearch = urlOrSearch.substring(0, urlOrSearch.length() - 1);
        }
        if (isIpAddress(trimSpaces(urlOrSearch))) {
            bundle.putString("extra_url", "http://" + urlOrSearch + "/");
            mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
        } else if ((urlOrSearch.length() > 3 && urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cn")) || (urlOrSearch.length() > 4 && (urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".net")))) {
            if (urlOrSearch.length() <= 4 || urlOrSearch.length() > 7 || urlOrSearch.substring(0, 4).equalsIgnoreCase("www.")) {
                if (urlOrSearch.length() <= 7 || urlOrSearch.length() > 11 || urlOrSearch.substring(0, 4).equalsIgnoreCase("www.") || urlOrSearch.substring(0, 7).equalsIgnoreCase("http://")) {
                    if (urlOrSearch.length() <= 11 || urlOrSearch.substring(0, 4).equalsIgnoreCase("www.") || urlOrSearch.substring(0, 7).equalsIgnoreCase("http://") || urlOrSearch.substring(0, 11).equalsIgnoreCase("http://www.")) {
                        bundle.putString("extra_url", withScheme(urlOrSearch));
                    } else if (urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cn") && isIpAddress(trimSpaces(urlOrSearch.substring(0, urlOrSearch.length() - 3)))) {
                        bundle.putString("extra_url", "http://" + urlOrSearch.substring(0, urlOrSearch.length() - 3) + "/");
                    } else if ((urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".net")) && isIpAddress(trimSpaces(urlOrSearch.substring(0, urlOrSearch.length() - 4)))) {
                        bundle.putString("extra_url", "http://" + urlOrSearch.substring(0, urlOrSearch.length() - 4) + "/");
                    } else {
                        bundle.putString("extra_url", withScheme(urlOrSearch));
                    }
                } else if (urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cn") && isIpAddress(trimSpaces(urlOrSearch.substring(0, urlOrSearch.length() - 3)))) {
                    bundle.putString("extra_url", "http://" + urlOrSearch.substring(0, urlOrSearch.length() - 3) + "/");
                } else if ((urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".net")) && isIpAddress(trimSpaces(urlOrSearch.substring(0, urlOrSearch.length() - 4)))) {
                    bundle.putString("extra_url", "http://" + urlOrSearch.substring(0, urlOrSearch.length() - 4) + "/");
                } else {
                    bundle.putString("extra_url", "http://" + urlOrSearch);
                }
            } else {
                if (urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cn") && isIpAddress(trimSpaces(urlOrSearch.substring(0, urlOrSearch.length() - 3)))) {
                    bundle.putString("extra_url", "http://" + urlOrSearch.substring(0, urlOrSearch.length() - 3) + "/");
                } else if ((urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".net")) && isIpAddress(trimSpaces(urlOrSearch.substring(0, urlOrSearch.length() - 4)))) {
                    bundle.putString("extra_url", "http://" + urlOrSearch.substring(0, urlOrSearch.length() - 4) + "/");
                } else {
                    bundle.putString("extra_url", "http://" + urlOrSearch);
                }
            }
            mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
        } else if (urlOrSearch.length() <= 5 || !urlOrSearch.substring(0, 4).equalsIgnoreCase("www.")) {
            String[] labels;
            if (urlOrSearch.length() > 11 && urlOrSearch.substring(0, 7).equalsIgnoreCase("http://") && (urlOrSearch.substring(urlOrSearch.length() - 3).equals(".cn") || urlOrSearch.substring(urlOrSearch.length() - 3).equals(".cc") || urlOrSearch.substring(urlOrSearch.length() - 4).equals(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equals(".net"))) {
                if (urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cn") && isIpAddress(trimSpaces(urlOrSearch.substring(7, urlOrSearch.length() - 3)))) {
                    bundle.putString("extra_url", urlOrSearch.substring(0, urlOrSearch.length() - 3) + "/");
                } else if ((urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".net")) && isIpAddress(trimSpaces(urlOrSearch.substring(7, urlOrSearch.length() - 4)))) {
                    bundle.putString("extra_url", urlOrSearch.substring(0, urlOrSearch.length() - 4) + "/");
                } else {
                    bundle.putString("extra_url", urlOrSearch);
                }
                mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
            } else if (urlOrSearch.length() <= 7 || !urlOrSearch.substring(0, 7).equalsIgnoreCase("http://")) {
                // Short or dotless text is searched. Otherwise the text is taken as a host only if
                // its last label has at least 2 characters. For example, "example.org" is opened,
                // but "v1.2" is searched. split drops trailing empty parts, so "abcd." counts as a
                // host and dots alone are searched.
                if (urlOrSearch.length() <= 3 || !urlOrSearch.contains(".")) {
                    bundle.putString("extra_url", UrlFactory.getWebSearchUrl(urlOrSearch));
                    mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
                } else {
                    labels = urlOrSearch.split("\\.");
                    if (labels.length > 0 && labels[labels.length - 1].length() > 1) {
                        bundle.putString("extra_url", withScheme(urlOrSearch));
                    } else {
                        bundle.putString("extra_url", UrlFactory.getWebSearchUrl(urlOrSearch));
                    }
                    mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
                }
            } else {
                if (isIpAddress(trimSpaces(urlOrSearch.substring(7, urlOrSearch.length())))) {
                    bundle.putString("extra_url", urlOrSearch + "/");
                } else {
                    bundle.putString("extra_url", urlOrSearch.substring(7).matches("(?i)(www\\.)?[^./:]+") ? urlOrSearch + ".com" : urlOrSearch);
                }
                mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
            }
        } else {
            if (urlOrSearch.substring(urlOrSearch.length() - 1).equals(".")) {
                urlOrSearch = urlOrSearch.substring(0, urlOrSearch.length() - 1);
            }
            if (urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cn") || urlOrSearch.substring(urlOrSearch.length() - 3).equalsIgnoreCase(".cc") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".com") || urlOrSearch.substring(urlOrSearch.length() - 4).equalsIgnoreCase(".net")) {
                bundle.putString("extra_url", "http://" + urlOrSearch);
            } else {
                bundle.putString("extra_url", "http://" + urlOrSearch + (urlOrSearch.matches("(?i)www\\.[^./:]+") ? ".com" : ""));
            }
            mainActivity.showFragmentWithArgs(FragmentType.WEB, bundle);
        }
    }

    /**
     * Puts "http://" in front of an address that starts with neither http:// nor https://.
     */
    private static String withScheme(String url) {
        // The check ignores case, and the text is returned with its original case.
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") ? url : "http://" + url;
    }

    /**
     * Removes leading and trailing spaces. Once a space is found, trim also strips other control
     * whitespace next to it, so "  a b  " becomes "a b". Text that starts with a tab and no space
     * is left as it is.
     */
    public static String trimSpaces(String text) {
        while (text.startsWith(" ")) {
            text = text.substring(1, text.length()).trim();
        }
        while (text.endsWith(" ")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    // Accepts four dot-separated blocks of 1-3 digits, each below 255.
    public static boolean isIpAddress(String value) {
        String trimmed = trimSpaces(value);
        if (trimmed.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String[] blocks = trimmed.split("\\.");
            if (Integer.parseInt(blocks[0]) < 255 && Integer.parseInt(blocks[1]) < 255 && Integer.parseInt(blocks[2]) < 255
                    && Integer.parseInt(blocks[3]) < 255) {
                return true;
            }
        }
        return false;
    }
}
