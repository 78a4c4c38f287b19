/*
 * Accumulates frame timings between start and stop and reports them as JSON. Frames added while no
 * sample runs are dropped. The duration runs to the snapshot time while running, and to the stop
 * time afterwards.
 */
package com.lanvenor.roomlab.test;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Figures of the current frame-metrics sample. add() runs on the metrics thread, snapshot() on
 * the bridge thread, start() and stop() on the UI thread, so every member is synchronized.
 */
final class FrameStats {
  private boolean running; private long startMs, endMs; private int frames, dropped;
  private double totalMs, worstTotalMs, drawMs;

  /** Begins a fresh sample: every figure of the earlier one is cleared. */
  synchronized void start(long elapsedMs) {
    running = true; startMs = elapsedMs; endMs = elapsedMs;
    frames = 0; dropped = 0; totalMs = 0; worstTotalMs = 0; drawMs = 0;
  }

  synchronized void add(long elapsedMs, double totalMs, double drawMs, int dropped) {
    if (!running) return;
    frames++; this.totalMs += totalMs; this.drawMs += drawMs; this.dropped += dropped;
    worstTotalMs = Math.max(worstTotalMs, totalMs);
  }

  /** The duration ends here; stopping a sample that is not running changes nothing. */
  synchronized void stop() {
    // The end time comes from the system clock, not from a caller's value, and a second stop
    // cannot move it.
    if (running) { running = false; endMs = SystemClock.elapsedRealtime(); }
  }

  synchronized String snapshot(long elapsedMs) throws JSONException {
    // Max with zero keeps the duration from going negative when the snapshot time precedes the
    // start.
    long duration = Math.max(0, (running ? elapsedMs : endMs) - startMs);
    JSONObject json = new JSONObject();
    json.put("running", running);
    json.put("durationMs", duration);
    json.put("frames", frames);
    // The zero checks avoid infinite or NaN results, which JSONObject.put rejects. For example, 2
    // frames over 500 ms give 4.0 fps.
    json.put("fps", duration == 0 ? 0 : frames * 1000.0 / duration);
    json.put("avgTotalMs", frames == 0 ? 0 : totalMs / frames);
    json.put("worstTotalMs", worstTotalMs);
    json.put("avgDrawMs", frames == 0 ? 0 : drawMs / frames);
    json.put("dropped", dropped);
    return json.toString();
  }
}
