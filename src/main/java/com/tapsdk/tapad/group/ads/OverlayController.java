/*
 * Shows a see-through countdown overlay on whichever activity is in front, as long as it is not
 * the entry activity. It counts the required stay time only while that activity is resumed. Once
 * the time is reached, a tap on the countdown view grants the reward and closes the tracked
 * activities. start() registers lifecycle callbacks and attaches the overlay, or schedules
 * ShowOverlayTask retries. onActivityResumed and onActivityPaused add the time spans to
 * accumulatedMs, and TickTask redraws every 16 ms until elapsed time reaches the duration. stop()
 * is final: destroyed is never reset, so nothing restarts afterwards.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdConfig;
import com.tapsdk.tapad.AppContext;
import com.tapsdk.tapad.ActivityStateUtils;
import com.tapsdk.tapad.CountdownView;
import com.tapsdk.tapad.SdkManager;
import com.tapsdk.tapad.SdkRuntime;
import com.tapsdk.tapad.WindowUtils;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 透明倒计时叠加层管理。<br>
 * 叠加层使用 {@link TouchPassThroughLayout} 处理触摸：跳过按钮命中区域内的触摸被交给内部倒计时视图；
 * 其它区域的触摸不处理，由底层 Activity 照常派发。<br>
 * 进度计算会感知暂停：Activity 暂停时不推进倒计时，恢复后从之前的进度继续。
 */
public final class OverlayController implements Application.ActivityLifecycleCallbacks {

    public interface AdHost {
    }

    public final AdConfig adConfig;
    public final AdHost host;
    public final WeakReference<Activity> initialActivity;
    /**
     * Bound to the main looper, so ticks, retries and re-posted start/stop calls all run on the
     * main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The activity that holds the overlay. It is empty until the first attach succeeds, and the
     * lifecycle callbacks compare it by identity.
     */
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Filled by trackActivity and deduplicated by identity. Entries are only dropped by clear() in
     * stop(), so references to collected activities stay in the list.
     */
    public final ArrayList<WeakReference<Activity>> seenActivities = new ArrayList<>();
    public TouchPassThroughLayout overlay;
    public CountdownView countdownView;
    public boolean destroyed;
    public boolean finished;
    /**
     * Starts true so that the first start or resume moves it to false and stamps resumedAtMs.
     * False means a timing span is open since resumedAtMs.
     */
    public boolean paused = true;
    public boolean completeReported;
    public boolean hintShown;
    /**
     * Total of the closed timing spans; getElapsedMs adds the open span on top.
     */
    public long accumulatedMs;
    public long resumedAtMs;

    /**
     * 当前 Activity 计时中被暂停的次数。
     */
    public int pauseCount;
    /**
     * All three retries are posted at once from start(), not chained, so they fire 150, 500 and
     * 1000 ms after start. Each one returns early once an overlay exists.
     */
    public static final long[] retryDelays = {150, 500, 1000};
    /**
     * A single shared instance, so removeCallbacks(tickTask) before each post cancels any pending
     * tick and keeps exactly one tick loop alive.
     */
    public final TickTask tickTask = new TickTask();

    /**
     * The host must be a RewardAdHost, because every later use casts it back to that type.
     */
    public OverlayController(AdConfig adConfig, Activity activity, RewardAdHost host) {
        this.adConfig = adConfig;
        this.host = host;
        this.initialActivity = new WeakReference<>(activity);
    }

    public void start() {
        // Calls from other threads are re-posted to the main thread and then return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
            return;
        }
        if (destroyed) {
            return;
        }

        // Registration only happens when the context is an Application. Without it, resume and
        // pause are never seen and timing starts only from start() or ShowOverlayTask.
        if (AppContext.context instanceof Application) {
            ((Application) AppContext.context).registerActivityLifecycleCallbacks(this);
        }

        // A required time of zero or less counts as done at once; getDurationMs then returns 0 and
        // getProgress returns 1.
        if (adConfig.requiredSeconds <= 0) {
            finished = true;
            paused = true;
        }
        // Attaching fails while only the entry activity, or no valid activity, is in front; the
        // delayed tasks try again.
        if (!attachOverlay()) {
            for (long delay : retryDelays) {
                handler.postDelayed(new ShowOverlayTask(this), delay);
            }
        } else if (finished) {// 所需停留时长为 0 的边界场景：直接走完成流程。
            refreshCountdown();
            // completeReported makes event 100 fire at most once across start, TickTask, resume
            // and the retry task. The flag is set even when the video has already completed and
            // the event is skipped.
            if (!completeReported) {
                completeReported = true;
                if (!((RewardAdHost) host).ad.videoCompleted.get()) {
                    ((RewardAdHost) host).ad.reportEvent(100, "", "", "");
                }
            }
            if (!hintShown) {
                hintShown = true;
                ((RewardAdHost) host).ad.reportEvent(99, "", "", "");
            }
        } else if (!destroyed && !finished && paused) {// 开始计时。
            paused = false;
            resumedAtMs = SystemClock.elapsedRealtime();
            // Removing the pending tick before posting a new one prevents two loops from advancing
            // the UI at the same time.
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
        }
    }

    public void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
            return;
        }

        if (destroyed) {
            return;
        }
        // Set before any teardown, so a re-entrant call (for example from onActivityDestroyed)
        // returns at the guard above.
        destroyed = true;
        try {
            if (AppContext.context instanceof Application) {
                ((Application) AppContext.context).unregisterActivityLifecycleCallbacks(this);
            }
        } catch (Exception ignored) { }

        // The null token clears every pending runnable on this handler: ticks, overlay retries and
        // re-posted start calls.
        handler.removeCallbacksAndMessages(null);

        if (overlay != null) {
            try {
                ViewParent p = overlay.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(overlay);
                }
            } catch (Exception ignored) { }
        }
        overlay = null;
        countdownView = null;
        seenActivities.clear();
    }

    /**
     * Returns 100 dp plus the status-bar height. Window insets are used first, then the framework
     * status_bar_height dimension. An invalid activity gets plain 100 dp. Example at density 3
     * with a 72 px inset: 300 + 72 = 372 px.
     */
    public static int getTopOffset(Activity activity) {
        int topOffset = UIUtils.dp2px(activity, 100f);
        if (!ActivityStateUtils.isInvalid(activity)) {
            int statusBarHeight = 0;
            if (activity.getWindow() != null) {
                View decorView = activity.getWindow().getDecorView();
                WindowInsets rootWindowInsets = decorView != null ? decorView.getRootWindowInsets() : null;
                if (rootWindowInsets != null) {
                    statusBarHeight = Math.max(rootWindowInsets.getSystemWindowInsetTop(), 0);
                } else {
                    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        try {
                            statusBarHeight = Math.max(activity.getResources().getDimensionPixelSize(resourceId), 0);
                        } catch (Exception ignored) {
                            statusBarHeight = 0;
                        }
                    }
                }
            }
            topOffset += statusBarHeight;
        }
        return topOffset;
    }

    /**
     * 返回 true 表示叠加层已就绪（重复当前目标时为幂等成功）。
     */
    public boolean attachOverlay() {
        SdkRuntime.getInstance();
        // Prefers the SDK's top activity unless its window is ignored, then falls back to the
        // already attached activity. The entry activity is never chosen.
        Activity activity = SdkManager.getInstance().topActivity.get();
        if (WindowUtils.isIgnored(activity)) {
            activity = null;
        }
        if (ActivityStateUtils.isInvalid(activity) || activity == initialActivity.get()) {
            activity = currentActivity.get();
            if (ActivityStateUtils.isInvalid(activity) || activity == initialActivity.get()) {
                activity = null;
            }
        }
        if (ActivityStateUtils.isInvalid(activity)) {
            return false;
        }
        trackActivity(activity);
        Activity existing = currentActivity.get();
        // Attaching again to the same activity is a no-op success, so start(), resume and retries
        // can all call this.
        if (overlay != null && existing == activity) {
            return true;
        }

        // When moving to another activity, the old overlay is detached. A new CountdownView is
        // then built with the new activity as its context.
        if (overlay != null) {
            try {
                ViewParent p = overlay.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(overlay);
                }
            } catch (Exception ignored) { }
        }
        overlay = null;
        countdownView = null;

        View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        // Without a ViewGroup decor view the attach fails, leaving overlay null so that later
        // attempts can retry.
        if (!(root instanceof ViewGroup)) {
            return false;
        }
        TouchPassThroughLayout container = new TouchPassThroughLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Not clickable, so touches outside the button are not consumed; dispatchTouchEvent
        // returns false for them.
        container.setClickable(false);
        container.setClipChildren(false);
        container.setClipToPadding(false);

        CountdownView countdownView = new CountdownView(activity, adConfig.style);
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 倒计时结束后点击：发放奖励并关闭相关 Activity。
                if (!finished || destroyed) {
                    return;
                }
                final DirichletRewardVideoInnerAd ownerAd = ((RewardAdHost) host).ad;
                // The reward flow runs only if this controller is still the ad's active one.
                // compareAndSet then lets it run once, even if several controllers exist.
                if (OverlayController.this != ownerAd.overlayController || !ownerAd.rewardClaimed.compareAndSet(false,
                        true)) {
                    return;
                }
                ownerAd.reportEvent(101, "", "fallback_countdown",
                        "");

                DirichletAdRequest adSlot = ownerAd.adSlot;
                // A missing adSlot yields an amount of 0 and an empty name.
                int rewardAmount = adSlot != null ? adSlot.rewardAmount : 0;
                String rewardName = adSlot != null ? adSlot.rewardName : "";
                // The reward is granted only if the listener is a RewardListener and its
                // onRewardVerify returns true; event 102 follows only then.
                boolean granted = ownerAd.getListener() instanceof DirichletRewardVideoInnerAd.RewardListener
                        && ((DirichletRewardVideoInnerAd.RewardListener) ownerAd.getListener()).onRewardVerify(
                                  ownerAd,
                                  true,
                                  rewardAmount,
                                  rewardName,
                                  0,
                                  "",
                                  "fallback_countdown"
                          );
                if (granted) {
                    ownerAd.reportEvent(102, "", "fallback_countdown", "");
                }

                // Close targets are gathered in order: the attached activity, the SDK top
                // activity, then every seen activity. Each is deduplicated by identity, and
                // invalid activities and the entry activity are skipped.
                ArrayList<Activity> targets = new ArrayList<>();
                Activity currentActivity = OverlayController.this.currentActivity.get();
                if (ActivityStateUtils.isInvalid(currentActivity) == false && currentActivity != initialActivity.get()) {
                    boolean exists = false;
                    for (Activity a : targets) {
                        if (a == currentActivity) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists == false) {
                        targets.add(currentActivity);
                    }
                }
                SdkRuntime.getInstance();
                Activity sdkActivity = SdkManager.getInstance().topActivity.get();
                if (WindowUtils.isIgnored(sdkActivity)) {
                    sdkActivity = null;
                }
                if (ActivityStateUtils.isInvalid(sdkActivity) == false && sdkActivity != initialActivity.get()) {
                    boolean exists = false;
                    for (Activity a : targets) {
                        if (a == sdkActivity) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists == false) {
                        targets.add(sdkActivity);
                    }
                }
                // Iterates over a copy of the seen list, not the field itself.
                ArrayList<WeakReference<Activity>> seen = new ArrayList<>(seenActivities);
                for (WeakReference<Activity> ref : seen) {
                    Activity a = ref.get();
                    if (ActivityStateUtils.isInvalid(a) || a == initialActivity.get()) {
                        continue;
                    }
                    boolean exists = false;
                    for (Activity x : targets) {
                        if (x == a) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        targets.add(a);
                    }
                }
                ownerAd.prepareClose();
                // The third argument is true only when no target was found.
                ownerAd.closeActivities(targets, 0, targets.isEmpty());
            }
        });
        int topOffset = getTopOffset(activity);
        // The view is the skip button plus one inset on each side. Example: inset 10 and button
        // width 80 give 100 px.
        int wrapWidth = countdownView.getInset() + countdownView.skipButton.getTotalWidth() + countdownView.getInset();
        int wrapHeight = countdownView.getInset() + countdownView.skipButton.getTotalHeight() + countdownView.getInset();
        // A right margin of minus one inset pushes the right padding past the edge, so the button
        // itself lines up with the right side.
        int marginRight = -countdownView.getInset();
        if (!(countdownView.skipButton.largeStyle) && "B".equals(countdownView.skipButton.style)) {
            // Subtracting dp2px(-10) adds 10 dp. Example at density 3 with inset 30: the margin is
            // -30 + 30 = 0.
            marginRight -= UIUtils.dp2px(countdownView.skipButton.getContext(), -10f);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                wrapWidth,
                wrapHeight,
                Gravity.TOP | Gravity.RIGHT
        );
        // Removing the inset places the button's top at topOffset; the result is clamped so it is
        // never negative.
        params.topMargin = Math.max(0, topOffset - countdownView.getInset());
        params.rightMargin = marginRight;
        container.addView(countdownView, params);
        long remainingMs = Math.max(getDurationMs() - getElapsedMs(), 0);
        // Remaining seconds are rounded up, so 4200 ms shows 5, and only 0 ms shows 0.
        int remaining = remainingMs > 0 ? (int) Math.ceil(remainingMs / 1000.0d) : 0;
        countdownView.update(remaining, getProgress(), finished, topOffset);
        // The container needs content for its touch routing; while content is null every touch
        // passes through.
        container.content = countdownView;

        ((ViewGroup) root).addView(container);
        // The fields are set only after the view is really added, so a failed attach leaves the
        // previous state cleared.
        currentActivity = new WeakReference<>(activity);
        overlay = container;
        this.countdownView = countdownView;
        refreshCountdown();
        if (!hintShown) {
            hintShown = true;
            ((RewardAdHost) host).ad.reportEvent(99, "", "", "");
        }
        return true;
    }

    /**
     * Redraws from the current timing. When the attached activity is gone, it passes -1 instead of
     * a top offset.
     */
    public void refreshCountdown() {
        if (countdownView == null) {
            return;
        }
        Activity activity = currentActivity.get();
        if (!ActivityStateUtils.isInvalid(activity)) {
            int topOffset = getTopOffset(activity);
            long remainingMs = Math.max(getDurationMs() - getElapsedMs(), 0);
            int remaining = remainingMs > 0 ? (int) Math.ceil(remainingMs / 1000.0d) : 0;
            countdownView.update(remaining, getProgress(), finished, topOffset);
        } else {
            long remainingMs = Math.max(getDurationMs() - getElapsedMs(), 0);
            int remaining = remainingMs > 0 ? (int) Math.ceil(remainingMs / 1000.0d) : 0;
            countdownView.update(remaining, getProgress(), finished, -1);
        }
    }

    /**
     * While paused or destroyed only the closed spans count; otherwise the running span since
     * resumedAtMs is added.
     */
    public long getElapsedMs() {
        if (paused || destroyed) {
            return accumulatedMs;
        }
        return accumulatedMs + (SystemClock.elapsedRealtime() - resumedAtMs);
    }

    /**
     * Seconds are rounded to milliseconds, with a floor of 1 for any positive value. Example: 15.5
     * s gives 15500 ms, and 0.0004 s gives 1 instead of 0.
     */
    public long getDurationMs() {
        double seconds = adConfig.requiredSeconds;
        if (seconds <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(seconds * 1000d));
    }

    /**
     * Elapsed time over duration, clamped to 0 to 1. Example: 7500 / 15000 gives 0.5, and an
     * overrun gives 1.
     */
    public float getProgress() {
        double requiredSeconds = adConfig.requiredSeconds;
        if (requiredSeconds <= 0) {
            return 1f;
        }
        long durationMs = getDurationMs();
        if (durationMs <= 0) {
            return 1f;
        }
        return Math.max(0f, Math.min(getElapsedMs() / (float) durationMs, 1f));
    }

    /**
     * One pass per frame: redraw, check for completion, then reschedule while still running.
     */
    final class TickTask implements Runnable {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            refreshCountdown();

            // 检查是否已达到所需停留时长。
            if (!finished && getElapsedMs() >= getDurationMs()) {
                if (destroyed || finished) {
                    return;
                }
                finished = true;
                // While running, accumulatedMs excludes the open span, so raising it to the
                // duration freezes elapsed at exactly the duration: remaining is 0 and progress is
                // 1.
                accumulatedMs = Math.max(accumulatedMs, getDurationMs());
                // Marking paused stops getElapsedMs from growing and makes later pause callbacks a
                // no-op.
                paused = true;
                handler.removeCallbacks(tickTask);
                refreshCountdown();
                // 完成：上报完成事件。
                if (!completeReported) {
                    completeReported = true;
                    if (!((RewardAdHost) host).ad.videoCompleted.get()) {
                        ((RewardAdHost) host).ad.reportEvent(100, "", "", "");
                    }
                }
                return;
            }

            if (!paused) {
                // The loop continues every 16 ms only while running; a pause breaks the chain
                // until a resume posts the task again.
                handler.postDelayed(this, 16);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        trackActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivity(activity);
        // Resuming the attached activity reopens a timing span. The guards keep a finished or
        // already running timer unchanged.
        if (currentActivity.get() == activity) {
            if (destroyed || finished || !paused) {
                return;
            }
            paused = false;
            resumedAtMs = SystemClock.elapsedRealtime();
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
            return;
        }
        // 尚未附着叠加层时，尝试附着到该 Activity。
        if (overlay == null && attachOverlay()) {
            if (finished) {
                refreshCountdown();
                if (!completeReported) {
                    completeReported = true;
                    if (!((RewardAdHost) host).ad.videoCompleted.get()) {
                        ((RewardAdHost) host).ad.reportEvent(100, "", "", "");
                    }
                }
                if (!hintShown) {
                    hintShown = true;
                    ((RewardAdHost) host).ad.reportEvent(99, "", "", "");
                }
                return;
            }
            if (destroyed || finished || !paused) {
                return;
            }
            paused = false;
            resumedAtMs = SystemClock.elapsedRealtime();
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only a pause of the attached activity closes a span. Example: resumed at 10000 and
        // paused at 13500 adds 3500 ms.
        if (currentActivity.get() != activity || destroyed) {
            return;
        }
        if (paused || finished) {
            return;
        }
        accumulatedMs += SystemClock.elapsedRealtime() - resumedAtMs;
        paused = true;
        pauseCount++;
        handler.removeCallbacks(tickTask);
        refreshCountdown();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying the activity that holds the overlay stops the controller for good; it does
        // not move to another activity.
        if (currentActivity.get() == activity) {
            stop();
        }
    }

    /**
     * 记录出现过的 Activity（入口 Activity 除外），点击跳过时一并交给广告关闭。
     */
    public void trackActivity(Activity activity) {
        // Invalid activities and the entry activity are never recorded; duplicates are rejected by
        // identity.
        if (ActivityStateUtils.isInvalid(activity) || activity == initialActivity.get()) {
            return;
        }
        for (WeakReference<Activity> ref : seenActivities) {
            if (ref.get() == activity) {
                return;
            }
        }
        seenActivities.add(new WeakReference<>(activity));
    }

    /**
     * 全透明的覆盖层容器，让触摸穿透到其下的 Activity。<br>
     * 分发策略：仅接收按下位于跳过按钮命中区域内的手势，并把该手势的后续事件交给内容视图；
     * 按下未命中时整组事件都不处理。
     */
    public static final class TouchPassThroughLayout extends FrameLayout {

        public View content;
        public boolean touchInside;

        public TouchPassThroughLayout(Activity activity) {
            super(activity);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Without content or an event, everything passes through to the activity below.
            if (content == null || ev == null) {
                return false;
            }
            int action = ev.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                // The hit test runs only on DOWN. Every later event of that gesture follows that
                // decision, even if the finger leaves the area.
                touchInside = getTouchTarget(ev.getX(), ev.getY());
            }

            if (!touchInside) {
                return false;// 穿透
            }

            // 平移到内容视图的坐标系下后再派发给内容。
            // 原始事件不在本方法内回收。
            MotionEvent local = MotionEvent.obtain(ev);
            // The copy is shifted into content coordinates so the countdown view sees its own
            // local positions.
            local.offsetLocation(-content.getLeft(), -content.getTop());
            boolean handled = content.dispatchTouchEvent(local);
            local.recycle();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Reset when the gesture ends so the next DOWN decides again.
                touchInside = false;
            }
            return handled;
        }


        /**
         * For a CountdownView, the area spans the button only (30 dp tall, or 32 dp for the large
         * style), widened by 8 dp on every side. Example at density 3 with inset 10, content inset
         * 5 and button width 200: x runs from left-9 to left+239. Other content uses its full
         * bounds.
         */
        private boolean getTouchTarget(float x, float y) {
            int skip = 0;
            int width = content.getWidth();
            int height = content.getHeight();
            if (content instanceof CountdownView) {
                CountdownView cv = (CountdownView) content;
                int pad = UIUtils.dp2px(cv.skipButton.getContext(), 8f);
                skip = cv.getInset() + cv.skipButton.getContentInset();
                width = cv.getInset() + cv.skipButton.getContentInset() + cv.skipButton.getButtonWidth();
                height = cv.getInset() + cv.skipButton.getContentInset()
                        + UIUtils.dp2px(cv.skipButton.getContext(), cv.skipButton.largeStyle ? 32f : 30f);
                skip -= pad;
                width += pad;
                height += pad;
            }
            return x >= content.getLeft() + skip && x <= content.getLeft() + width &&
                    y >= content.getTop() + skip && y <= content.getTop() + height;
        }
    }
}
