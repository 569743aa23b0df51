/*
 * Runs one delayed attempt to attach the overlay and, on success, either runs the one-time
 * completion reporting or starts the tick loop.
 */
package com.tapsdk.tapad.group.ads;

import android.os.SystemClock;

public final class ShowOverlayTask implements Runnable {

    public final OverlayController owner;

    public ShowOverlayTask(OverlayController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // All retries are queued at once; after the first success the overlay exists and the rest
        // exit here.
        if (owner.destroyed || owner.overlay != null) {
            return;
        }
        if (!owner.attachOverlay()) {
            return;
        }
        if (owner.finished) {
            owner.refreshCountdown();
            if (!owner.completeReported) {
                owner.completeReported = true;
                if (!((RewardAdHost) owner.host).ad.videoCompleted.get()) {
                    ((RewardAdHost) owner.host).ad.reportEvent(100, "", "", "");
                }
            }
            if (!owner.hintShown) {
                owner.hintShown = true;
                ((RewardAdHost) owner.host).ad.reportEvent(99, "", "", "");
            }
            return;
        }
        // Skips starting the loop if a resume callback has already started timing.
        if (owner.destroyed || owner.finished || !owner.paused) {
            return;
        }
        owner.paused = false;
        owner.resumedAtMs = SystemClock.elapsedRealtime();
        owner.handler.removeCallbacks(owner.tickTask);
        owner.handler.post(owner.tickTask);
    }
}
