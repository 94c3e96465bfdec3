/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.GraphicalView (not served by any registry).
 * A plain view that draws its chart over its whole area, remembers where the last touch went
 * down (when the renderer has clicks enabled) so getCurrentSeriesAndPoint() can tell what was
 * touched, and passes horizontal drags to a chart that pans.
 */
package org.achartengine;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class GraphicalView extends View {
	private final AbstractChart chart;
	private final Paint paint = new Paint();
	private final PointF touchDown = new PointF(-1, -1);
	private float lastX;

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		this.chart = chart;
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
	}

	/** What the chart drew where the last touch went down, or null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return chart.getSeriesAndPointForScreenCoordinate(touchDown);
	}

	/** Redraws the chart (from any thread). */
	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && chart.getRenderer().isClickEnabled()) {
			touchDown.set(event.getX(), event.getY());
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && chart.pan(event.getX() - lastX)) {
			invalidate();
		}
		lastX = event.getX();
		return super.onTouchEvent(event) || chart.isPanEnabled();
	}
}
