/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.chart.AbstractChart (not served by any
 * registry): the base GraphicalView draws and asks about touches.
 */
package org.achartengine.chart;

import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/** A chart that draws itself into a rectangle of a canvas. */
public abstract class AbstractChart {
	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	public abstract DefaultRenderer getRenderer();

	/** The series and point drawn at screenPoint in the last draw, or null. */
	public SeriesSelection getSeriesAndPointForScreenCoordinate(PointF screenPoint) {
		return null;
	}

	/** Whether a horizontal drag moves the chart (the view then takes the whole touch). */
	public boolean isPanEnabled() {
		return false;
	}

	/** Moves the chart by dx pixels; true when something moved. */
	public boolean pan(float dx) {
		return false;
	}
}
