/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.chart.PieChart (not served by any registry).
 * Draws one slice per value, its angle proportional to the value, in its renderer's colour, from
 * the renderer's start angle; a highlighted slice is pulled out. Tells which slice a point is on.
 */
package org.achartengine.chart;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class PieChart extends AbstractChart {
	private final CategorySeries dataset;
	private final DefaultRenderer renderer;
	// Geometry of the last draw, for hit testing.
	private float centerX;
	private float centerY;
	private float radius;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	public DefaultRenderer getRenderer() {
		return renderer;
	}

	private double total() {
		double total = 0;
		for (int i = 0; i < dataset.getItemCount(); i++) {
			total += dataset.getValue(i);
		}
		return total;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		if (renderer.isApplyBackgroundColor()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		int legendSize = 0;
		if (renderer.isShowLegend()) {
			legendSize = renderer.getLegendHeight() > 0 ? renderer.getLegendHeight()
					: (int) (renderer.getLegendTextSize() * 2);
			drawLegend(canvas, x, y + height - legendSize, width, legendSize, paint);
		}
		int chartHeight = height - legendSize;
		centerX = x + width / 2f;
		centerY = y + chartHeight / 2f;
		radius = Math.min(width, chartHeight) * 0.35f * renderer.getScale();
		double total = total();
		if (total <= 0) {
			return;
		}
		float pullOut = radius / 10;
		float angle = renderer.getStartAngle();
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int i = 0; i < dataset.getItemCount(); i++) {
			float sweep = (float) (dataset.getValue(i) / total * 360);
			double mid = Math.toRadians(angle + sweep / 2);
			float cx = centerX;
			float cy = centerY;
			if (renderer.getSeriesRendererAt(i).isHighlighted()) {
				cx += (float) Math.cos(mid) * pullOut;
				cy += (float) Math.sin(mid) * pullOut;
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), angle, sweep,
					true, paint);
			if (renderer.isShowLabels()) {
				String label = dataset.getCategory(i);
				if (renderer.isDisplayValues()) {
					label += " " + dataset.getValue(i);
				}
				float lx = cx + (float) Math.cos(mid) * radius * 1.1f;
				float ly = cy + (float) Math.sin(mid) * radius * 1.1f;
				paint.setColor(renderer.getLabelsColor());
				paint.setTextAlign(Math.cos(mid) < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
				canvas.drawText(label, lx, ly, paint);
			}
			angle += sweep;
		}
	}

	private void drawLegend(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		float size = renderer.getLegendTextSize();
		float left = x + size;
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < dataset.getItemCount(); i++) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawRect(left, y + height / 2f - size / 2, left + size, y + height / 2f + size / 2, paint);
			paint.setColor(renderer.getLabelsColor());
			canvas.drawText(dataset.getCategory(i), left + size * 1.5f, y + height / 2f + size / 2, paint);
			left += size * 2.5f + paint.measureText(dataset.getCategory(i));
		}
	}

	/** The slice whose angle range holds the point, if the point is inside the last drawn pie. */
	@Override
	public SeriesSelection getSeriesAndPointForScreenCoordinate(PointF screenPoint) {
		double dx = screenPoint.x - centerX;
		double dy = screenPoint.y - centerY;
		double total = total();
		if (radius <= 0 || total <= 0 || Math.hypot(dx, dy) > radius * 1.1) {
			return null;
		}
		double angle = Math.toDegrees(Math.atan2(dy, dx)) - renderer.getStartAngle();
		angle = ((angle % 360) + 360) % 360;
		double end = 0;
		for (int i = 0; i < dataset.getItemCount(); i++) {
			end += dataset.getValue(i) / total * 360;
			if (angle < end) {
				return new SeriesSelection(i);
			}
		}
		return null;
	}
}
