/*
 * Checks FrameStats on Robolectric's controllable clock. A new start must clear an earlier sample.
 * A stopped sample without frames must keep its first stop time and report zeros.
 */
package com.lanvenor.roomlab.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules of a frame sample that the performance diagnostic rests on. */
@RunWith(RobolectricTestRunner.class)
public class FrameStatsTest {
  @Test public void aNewStartClearsTheEarlierSample() throws Exception {
    FrameStats stats = new FrameStats();
    stats.start(0);
    stats.add(10, 40.0, 8.0, 3);
    stats.stop();
    long now = SystemClock.elapsedRealtime();
    stats.start(now);
    // The snapshot is taken 250 ms after the new start, with the frame of the old sample gone.
    JSONObject fresh = new JSONObject(stats.snapshot(now + 250));
    assertTrue(fresh.getBoolean("running"));
    assertEquals(250, fresh.getLong("durationMs"));
    assertEquals(0, fresh.getInt("frames"));
    assertEquals(0.0, fresh.getDouble("worstTotalMs"), 0.0);
    assertEquals(0, fresh.getInt("dropped"));
  }

  @Test public void aSampleWithoutFramesReportsZerosAndKeepsItsEnd() throws Exception {
    FrameStats stats = new FrameStats();
    long start = SystemClock.elapsedRealtime();
    stats.start(start);
    // stop reads SystemClock, so the shadow clock is advanced to put the end 300 ms after start.
    ShadowSystemClock.advanceBy(Duration.ofMillis(300));
    stats.stop();
    ShadowSystemClock.advanceBy(Duration.ofMillis(700));
    // The second stop, 1000 ms after start, must not move the end.
    stats.stop();
    // This frame is ignored because no sample is running.
    stats.add(start + 900, 16.0, 4.0, 0);
    // Once stopped, the snapshot time is not used, so the duration stays 300 rather than 5000.
    JSONObject idle = new JSONObject(stats.snapshot(start + 5000));
    assertFalse(idle.getBoolean("running"));
    assertEquals(300, idle.getLong("durationMs"));
    assertEquals(0, idle.getInt("frames"));
    assertEquals(0.0, idle.getDouble("fps"), 0.0);
    assertEquals(0.0, idle.getDouble("avgTotalMs"), 0.0);
    assertEquals(0.0, idle.getDouble("avgDrawMs"), 0.0);
  }
}
