/*
 * Draws a vertical marker at a settable x position over the view's full height, or nothing while
 * the position is null. setLineX invalidates the view, so onDraw repaints at the new position.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PositionLineView extends View {
  private void initialize() {
    // Stroke width 0 gives one-pixel hairlines. Index 0 is opaque white, and indices 1 to 4 are
    // black with falling alpha 80, 40, 20 and 10, drawn farther out.
    paints = new Paint[5];
    for (int i = 0; i < paints.length; ++i) {
      paints[i] = new Paint();
      paints[i].setStrokeWidth(0);
      paints[i].setStrokeCap(Paint.Cap.BUTT);
    }
    paints[0].setColor(Color.argb(255, 255, 255, 255));
    paints[1].setColor(Color.argb(80, 0, 0, 0));
    paints[2].setColor(Color.argb(40, 0, 0, 0));
    paints[3].setColor(Color.argb(20, 0, 0, 0));
    paints[4].setColor(Color.argb(10, 0, 0, 0));
  }

  public PositionLineView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initialize();
  }

  public PositionLineView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialize();
  }

  public PositionLineView(Context context) {
      super(context);
      initialize();
  }

  public void setLineX(Integer lineX) {
    this.lineX = lineX;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (lineX != null) {
      final int height = getHeight();
      for (int i = 0; i < paints.length; ++i) {
        // For lineX 100, white lands at 100 and the black lines pair outward from 99/101 to
        // 96/104, a nine-pixel band.
        canvas.drawLine(lineX - i, 0, lineX - i, height - 1, paints[i]);
        canvas.drawLine(lineX + i, 0, lineX + i, height - 1, paints[i]);
      }
    }
  }

  private Integer lineX;
  private Paint[] paints;
}
