/*
 * Chooses where to place up to five safety tip markers along a chart of speed over time with a
 * given pixel width. The constructor maps time to x pixels, clears every slot to -1, and runs the
 * long stop, fast stop and speed searches in that order. Each search passes candidate sample
 * indexes to addTip, which enforces the margins and spacing, so tips found earlier win any clash.
 * Callers then read tipsX by Tip ordinal through hasTip and getX.
 */
package ch.melvevan.slopetrack;

import java.util.Arrays;

public class SecurityTips {
  public enum Tip {
    LONG_STOP(1),
    FAST_STOP(2),
    SPEED_OVER_60(8),
    SPEED_OVER_50(16),
    SPEED_OVER_40(32);

    public int trackingId;

    private Tip(int trackingId) {
      this.trackingId = trackingId;
    }
  }

  private static final float LONG_STOP_MILLISECONDS = 10000;
  private static final float FAST_STOP_DECELERATION_M_S2 = -0.2f;

  private float[] time;
  private float[] speed;
  private float dt;
  private int viewWidth;
  private int tipHalfWidth;

  public int[] tipsX;
  public int[] locIndexs;

  public SecurityTips(float[] time, float[] speed, int viewWidth, int tipWidth) {
    this.time = time;
    this.speed = speed;
    this.viewWidth = viewWidth;
    tipHalfWidth = (tipWidth + 1) / 2;
    // Pixels per time unit across the chart; for example, viewWidth 301 and times from 0 to 60000
    // give 300 / 60000 = 0.005.
    dt = (viewWidth - 1) / (time[time.length - 1] - time[0]);

    tipsX = new int[Tip.values().length];
    locIndexs = new int[30];
    for (int i = 0; i < tipsX.length; i++) {
      tipsX[i] = -1;
    }
    findLongStop();
    findFastStop();
    findSpeedLimit(new int[] {60, 50, 40}, new Tip[]{Tip.SPEED_OVER_60, Tip.SPEED_OVER_50, Tip.SPEED_OVER_40});
  }

  public boolean hasTip(int tipIndex) {
    return tipIndex < tipsX.length && tipsX[tipIndex] >= 0;
  }

  public int getX(int tipIndex) {
    return tipsX[tipIndex];
  }

  private boolean addTip(int startPos, int endPos, Tip tipToAdd) {
    float timeMiddle = (time[startPos] + time[endPos]) * 0.5f;
    // Rounds the time midpoint to a pixel: a stop from 20000 to 30000 with dt 0.005 lands at 125.5
    // and becomes 125. With tipWidth 20 (half 10) and viewWidth 301, x must lie in 10..290.
    int newTipsX = (int) ((timeMiddle - time[0]) * dt + 0.5f);
    if (newTipsX < tipHalfWidth || newTipsX >= viewWidth - tipHalfWidth) return false;

    if (tipsX[tipToAdd.ordinal()] >= 0) return false;

    for (int i = 0; i < tipsX.length; i++) {
      // Placed tips must be at least one full tip width apart, or the new one is refused.
      if (hasTip(i) && Math.abs(tipsX[i] - newTipsX) < tipHalfWidth * 2) return false;
    }
    tipsX[tipToAdd.ordinal()] = newTipsX;

    return true;
  }

  private void findLongStop() {
    int currentStopStart = -1;
    for (int i = 0; i < time.length; i++) {
      if (speed[i] == 0) {
        if (currentStopStart == -1) {
          currentStopStart = i;
        }
      } else {
        if (currentStopStart != -1) {
          if (time[i - 1] - time[currentStopStart] >= LONG_STOP_MILLISECONDS && addTip(currentStopStart, i - 1, Tip.LONG_STOP)) {
            return;
          }
          currentStopStart = -1;
        }
      }
    }
  }

  private void findFastStop() {
    long[] decelerationWithIndex = new long[speed.length - 1];
    int n = 0;

    for (int i = 1; i < time.length; i++) {
      final float deceleration = Math.max(-50, (speed[i] - speed[i - 1]) / (time[i] - time[i - 1]) * 1000);
      if (deceleration < FAST_STOP_DECELERATION_M_S2) {
        // Packs the magnitude in thousandths above 24 bits and the start index below them, then
        // negates the value so an ascending sort puts the hardest braking first. For example, -1.5
        // between samples 9 and 10 becomes -((1500 << 24) + 9). The clamp at -50 keeps the
        // magnitude at most 50000.
        decelerationWithIndex[n++] = -(((long) (-deceleration * 1000) << 24) + i - 1);
      }
    }

    Arrays.sort(decelerationWithIndex, 0, n );

    for (int i = 0; i < n; i++) {
      int pos = (int) (-decelerationWithIndex[i] & 0xFFFFFF);
      if (addTip(pos, pos, Tip.FAST_STOP)) {
        break;
      }
    }
  }

  private void findSpeedLimit(int[] speedLimitsInKmh, Tip[] speedTips) {
    long[] speedWithIndex = new long[speed.length];
    int n = 0;

    for (int i = 0; i < speed.length; i++) {
      final float speedKmh = Math.min(200, speed[i] * 3.6f);
      if (speedKmh >= speedLimitsInKmh[speedLimitsInKmh.length - 1]) {
        speedWithIndex[n++] = -(((long) (speedKmh * 1000) << 24) + i);
      }
    }

    Arrays.sort(speedWithIndex, 0, n );

    int currentTip = 0;
    for (int i = 0; i < n; i++) {
      int pos = (int) (-speedWithIndex[i] & 0xFFFFFF);

      // Samples arrive fastest first, and currentTip skips any limit the sample does not reach.
      // With limits 60, 50 and 40, a 65 km/h peak is offered as SPEED_OVER_60; once that tip is
      // placed, later samples at or above 50 compete for SPEED_OVER_50.
      while (currentTip < speedTips.length && speed[pos] * 3.6f < speedLimitsInKmh[currentTip]) {
        currentTip++;
      }
      if (currentTip == speedTips.length) {
        break;
      }

      if (addTip(pos, pos, speedTips[currentTip])) {
        currentTip++;
      }
    }
  }
}
