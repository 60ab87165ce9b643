/*
 * Draws a series of X/Y samples as a filled area graph, with optional vertical marker lines at the
 * maximum and minimum values. setData stores the arrays and calls resampleGraph, which builds a
 * Graph for the current view width and traces one path point per pixel column. onSizeChanged
 * rebuilds the path for the new size before it notifies the listener, so the listener already sees
 * the new Graph. onDraw draws nothing until resampleGraph has created a Graph.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ch.melvevan.slopetrack.util.Graph;

public class GraphView extends View {

	private Path path;
	private Paint pathPaint;
	private Paint pathPaintPath;
	private Paint maxValueLinePaint;
	private Paint minValueLinePaint;

	/**
	 * Public and replaced with null by resampleGraph when the data is unusable.
	 */
	public float[] X;
	public float[] Y;
	/**
	 * Number of samples passed to Graph, the shorter of the two array lengths.
	 */
	private int n;

	private Graph graph;

	private boolean drawMaxValueLine;
	private boolean drawMinValueLine;

	public interface OnSizeChangedListener { void onSizeChanged(); };
	private OnSizeChangedListener onSizeChangedListener = null;
	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}

	public GraphView(Context context) {
		super(context);
		initialize();
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		path = new Path();
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		// The fill paint keeps the default FILL style, while pathPaintPath strokes the same path
		// as a 2 px outline.
		pathPaint.setColor(Color.argb(255, 172, 196, 179));
		pathPaintPath = new Paint();
		pathPaintPath.setStyle(Paint.Style.STROKE);
		pathPaintPath.setAntiAlias(true);
		pathPaintPath.setStrokeWidth(2);
		pathPaintPath.setColor(Color.argb(255, 0, 154, 44));
		maxValueLinePaint = new Paint();
		// Stroke width 0 draws a hairline one pixel wide whatever the canvas scale.
		maxValueLinePaint.setStrokeWidth(0);
		maxValueLinePaint.setColor(Color.argb(255, 0, 0, 0));
		minValueLinePaint = new Paint();
		minValueLinePaint.setStrokeWidth(0);
		minValueLinePaint.setColor(Color.argb(255, 255, 255, 255));
	}

	public void resampleGraph() {
		path.reset();
		// Fewer than two samples, or arrays of different length, leave an empty path and nulled
		// arrays.
		if (X == null || Y == null || X.length < 2 || Y.length < 2 || X.length != Y.length) {
			X = null;
			Y = null;
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// Before layout the view has no size, so the path is built for a 300 x 50 area instead.
		if (width == 0 || height == 0) {
			width = 300;
			height = 50;
		}
		graph = new Graph(X, Y, n, width);
		// The path starts and ends on the bottom edge, so the fill closes along the base of the
		// view.
		path.moveTo(0, height);
		for (int vx = 0; vx < width; vx++) {
			// TODO: better implementation
			// 1 2 3
			// 1 1 2 2 3
			// 1 1(+1+2)/3 2 3
			float vy = graph.getNormalizedYforViewX(vx);
			// Flips the value so larger values sit higher: with height 50, vy 0 maps to row 49, 1
			// to row 0, and 0.5 to row 24.5.
			float y = height - 1 - (height - 1) * vy;
			path.lineTo(vx, y);
		}
		path.lineTo(width-1, height);
	}

	public void setData(float[] x, float[] y) {
		X = x;
		Y = y;
		// Unequal lengths still get this minimum, but resampleGraph then rejects the data.
		n = Math.min(X.length, Y.length);
		resampleGraph();
	}

	public void setDrawMaxValueLine(boolean drawMaxValueLine) {
		this.drawMaxValueLine = drawMaxValueLine;
	}

	public void setDrawMinValueLine(boolean drawMinValueLine) {
		this.drawMinValueLine = drawMinValueLine;
	}

	public Graph getGraph() {
		return graph;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (graph != null) {
			canvas.drawPath(path, pathPaint);
			canvas.drawPath(path, pathPaintPath);
			if (drawMaxValueLine) {
				// The marker spans the full view height at the pixel column Graph reports for the
				// extreme value.
				canvas.drawLine(graph.getViewXforMaxY(), 0, graph.getViewXforMaxY(), getHeight(), maxValueLinePaint);
			}
			if (drawMinValueLine) {
				canvas.drawLine(graph.getViewXforMinY(), 0, graph.getViewXforMinY(), getHeight(), minValueLinePaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resampleGraph();
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged();
		}
	}
}
