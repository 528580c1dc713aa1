/*
 * Runs a bounded playback-retry sequence. startRetry first replays the current source once if
 * needRetryCurrent allows, then moves to other sources until retryCount reaches maxRetryTimes,
 * fires onLastRetry, and on the next call hands the failure to PlayController and resets. The
 * record methods capture the first failing source and definition only while retryCount is zero.
 * They leave the choice of a replacement to the subclass hooks applySource and applyDefinition.
 * retryCount, hasRetryCurrent and the error fields are shared state that reset returns to initial
 * values.
 */
package com.obnoro.tvbrowser.play.retry;

import com.obnoro.tvbrowser.VideoActivity;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.play.Definition;
import com.quamerio.lib.android.util.Logger;

import java.util.HashSet;
import java.util.Set;

// 重试逻辑主控
public abstract class AbstractRetryController {
    protected String TAG = "AbstractRetryController";
    protected VideoActivity.PlaybackEvent failureEvent;
    protected int maxRetryTimes = 3;
    protected boolean needRetryCurrent = true;
    // 当前重试次数
    protected int retryCount = 0;
    // 是否已经重试当前资源/清晰度
    protected boolean hasRetryCurrent = false;
    // 是否为错误状态
    protected boolean errorFlag = false;

    protected String errorSourceName = null;
    protected Definition errorDefinition = null;
    // 出错源
    protected Set<String> errorSourceNames = new HashSet<>();
    // 开始重试，重试当前或下一源
    public void startRetry() {
        TrackingReporter.reportPlayRetry(TAG, "begin");
        Logger.debug(TAG, "begin retry");
        Logger.debug(TAG, "needRetryCurrent: " + needRetryCurrent + ", hasRetryCurrent: " + hasRetryCurrent);
        // The current source is retried at most once per sequence, because retryCurrent sets
        // hasRetryCurrent and only reset clears it.
        if (!hasRetryCurrent && needRetryCurrent) {
            retryCurrent();
        } else {
            retryNext();
        }
    }

    protected void retryCurrent() {
        Logger.debug(TAG, "retryCurrent");
        TrackingReporter.reportPlayRetry(TAG, "current");
        hasRetryCurrent = true;
        // Retrying the current source also uses up one of the maxRetryTimes attempts.
        retryCount++;
        PlayController.getInstance().retryPlayError(this);
    }

    protected void retryNext() {
        if (retryCount < 0) {
            retryCount = 0;
        }
        Logger.debug(TAG, "retryNext, retryCount = " + retryCount);

        // With maxRetryTimes 3 after one current retry: count 1 becomes 2 and then 3 via next
        // sources, 3 becomes 4 with onLastRetry, and 4 goes to handleUnrecoverable.
        if (retryCount == maxRetryTimes) {
            retryCount++;
            TrackingReporter.reportPlayRetry(TAG, "last_time");
            onLastRetry();
        } else if (retryCount > maxRetryTimes) {
            handleUnrecoverable();
        } else {
            retryCount++;
            TrackingReporter.reportPlayRetry(TAG, "next");
            retryNextSource();
        }
    }

    protected void retryNextSource() {
        Logger.debug(TAG, "retry next source");
        PlayController.getInstance().retryNextSource(this);
    }

    // 记录源失败情况
    public void recordErrorSources(boolean beforeSwitch, String... errorSourceNames) {
        if (retryCount < 0) {
            retryCount = 0;
        }
        // Only the failure seen before any retry is recorded; errors reported during retries are
        // ignored.
        if (retryCount == 0) {
            if (errorSourceNames == null || errorSourceNames.length<=0){
                recordFirstError(null, null);
                applySource(beforeSwitch, null);
            } else {
                if (errorSourceNames.length >= 1) {
                    recordFirstError(null, errorSourceNames[0]);
                    applySource(beforeSwitch, null);
                }

                // A second name, if given, is passed to applySource after the first call, so
                // applySource can run twice here.
                if (errorSourceNames.length > 1) {
                    applySource(beforeSwitch, errorSourceNames[1]);
                }
            }
        }
    }

    // 记录当前清晰度错误
    public void recordErrorDefinitions(String errorSourceName, Definition... errorDefinitions) {
        if (retryCount < 0) {
            retryCount = 0;
        }
        if (retryCount == 0) {
            if (errorDefinitions == null || errorDefinitions.length <= 0) {
                recordFirstError(null, errorSourceName);
            } else {
                if (errorDefinitions.length >= 1) {
                    recordFirstError(errorDefinitions[0], errorSourceName);
                }

                if (errorDefinitions.length > 1) {
                    applyDefinition(errorDefinitions[1]);
                }
            }
        }
    }

    protected void recordFirstError(Definition errorDefinition, String errorSourceName) {
        this.errorSourceName = errorSourceName;
        // The set keeps growing across record calls until reset and may hold null.
        this.errorSourceNames.add(errorSourceName);
        this.errorDefinition = errorDefinition;
        Logger.e(TAG, "record first error status, errorSourceName: " + errorSourceName + ", errorDefinition: " + (null == errorDefinition ? null : errorDefinition.name()));
    }

    /**
     * Moves the count so the next retryNext takes the last-retry branch; a count already past the
     * limit is pushed further past, so it stays unrecoverable.
     */
    protected void setCurrentTimeToLast() {
        int last = retryCount;
        if (retryCount <= maxRetryTimes) {
            retryCount = maxRetryTimes;
        }else{
            retryCount++;
        }
        Logger.debug(TAG, "setCurrentTimeToLast: " + last + "\u2014>" + maxRetryTimes);
    }

    protected abstract void applySource(boolean beforeSwitch, String errorSourceName);

    protected abstract void applyDefinition(Definition errorDefinition);

    protected void handleUnrecoverable() {
        Logger.e(TAG, "errorCannotHandle");
        PlayController.getInstance().handleErrorState(failureEvent, errorFlag);
        // Clearing state here lets the next failure start a fresh sequence.
        reset();
    }

    protected void reset() {
        // failureEvent must be set before reset runs, since its name is read here.
        Logger.debug(TAG, "reset: " + failureEvent.name());
        onReset();
        retryCount = 0;
        hasRetryCurrent = false;
        errorSourceName = null;
        errorDefinition = null;
        errorSourceNames.clear();
    }

    protected abstract void onLastRetry();

    protected abstract void onReset();
}
