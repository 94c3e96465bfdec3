/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.chart.BarChart (not served by any registry).
 * Draws one bar per point, its height proportional to the value, in its series renderer's colour,
 * over the renderer's X range (which a horizontal drag moves), with the X text labels, Y value
 * labels, axes and a legend of the series titles.
 */
package org.achartengine.chart;

import java.text.NumberFormat;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BarChart extends AbstractChart {
	/** How several series share one X value; DEFAULT (the only one used) puts them side by side. */
	public enum Type {
		DEFAULT
	}

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	// X range and scale of the last draw, for panning.
	private double minX;
	private double maxX;
	private double xPixelsPerUnit;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	public DefaultRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		canvas.save();
		if (renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL) {
			canvas.rotate(90, x + width / 2f, y + height / 2f);
			int w = width;
			x += (width - height) / 2;
			y += (height - width) / 2;
			width = height;
			height = w;
		}
		float textSize = renderer.getLabelsTextSize();
		int legendSize = 0;
		if (renderer.isShowLegend()) {
			legendSize = renderer.getLegendHeight() > 0 ? renderer.getLegendHeight()
					: (int) (renderer.getLegendTextSize() * 2);
		}
		float left = x + Math.max(30, textSize * 3);
		float top = y + 20;
		float right = x + width - 20;
		float bottom = y + height - legendSize - Math.max(10, textSize * 1.5f + renderer.getXLabelsPadding());

		paint.setStyle(Paint.Style.FILL);
		if (renderer.isApplyBackgroundColor()) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(x, y, x + width, top, paint);
		canvas.drawRect(x, bottom, x + width, y + height, paint);
		canvas.drawRect(x, top, left, bottom, paint);
		canvas.drawRect(right, top, x + width, bottom, paint);

		// Ranges: the renderer's where set, else the data's.
		double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
		double dataMinY = 0, dataMaxY = 0;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				dataMinX = Math.min(dataMinX, series.getX(i));
				dataMaxX = Math.max(dataMaxX, series.getX(i));
				dataMinY = Math.min(dataMinY, series.getY(i));
				dataMaxY = Math.max(dataMaxY, series.getY(i));
			}
		}
		if (dataMinX > dataMaxX) {
			dataMinX = 0;
			dataMaxX = 1;
		}
		minX = Double.isNaN(renderer.getXAxisMin()) ? dataMinX - 1 : renderer.getXAxisMin();
		maxX = Double.isNaN(renderer.getXAxisMax()) ? dataMaxX + 1 : renderer.getXAxisMax();
		double minY = Double.isNaN(renderer.getYAxisMin()) ? dataMinY : renderer.getYAxisMin();
		double maxY = dataMaxY > minY ? dataMaxY : minY + 1;
		xPixelsPerUnit = (right - left) / (maxX - minX);
		double yPixelsPerUnit = (bottom - top) / (maxY - minY);

		// Y value labels and grid.
		NumberFormat format = NumberFormat.getNumberInstance();
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int k = 0; k <= renderer.getYLabels() && renderer.getYLabels() > 0; k++) {
			double value = minY + k * (maxY - minY) / renderer.getYLabels();
			float py = (float) (bottom - (value - minY) * yPixelsPerUnit);
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(left, py, right, py, paint);
			}
			paint.setColor(renderer.getYLabelsColor(0));
			canvas.drawText(format.format(value), left - 4, py + textSize / 3, paint);
		}
		// X labels: numeric ones when asked for, then the text labels.
		float labelY = bottom + textSize + renderer.getXLabelsPadding();
		paint.setColor(renderer.getXLabelsColor());
		paint.setTextAlign(renderer.getXLabelsAlign());
		for (int k = 0; k <= renderer.getXLabels() && renderer.getXLabels() > 0; k++) {
			double value = minX + k * (maxX - minX) / renderer.getXLabels();
			canvas.drawText(format.format(value), (float) (left + (value - minX) * xPixelsPerUnit), labelY, paint);
		}
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			if (label.getKey() >= minX && label.getKey() <= maxX) {
				float px = (float) (left + (label.getKey() - minX) * xPixelsPerUnit);
				canvas.drawText(label.getValue(), px, labelY, paint);
			}
		}

		// Bars, side by side per X value, clipped to the plot area.
		int seriesCount = Math.max(1, dataset.getSeriesCount());
		float barWidth = (float) (xPixelsPerUnit / (1 + renderer.getBarSpacing()) / seriesCount);
		float base = (float) (bottom - (Math.max(minY, 0) - minY) * yPixelsPerUnit);
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			paint.setColor(renderer.getSeriesRendererAt(s).getColor());
			for (int i = 0; i < series.getItemCount(); i++) {
				float px = (float) (left + (series.getX(i) - minX) * xPixelsPerUnit);
				float barLeft = px - barWidth * seriesCount / 2 + s * barWidth;
				float py = (float) (bottom - (series.getY(i) - minY) * yPixelsPerUnit);
				canvas.drawRect(barLeft, Math.min(py, base), barLeft + barWidth, Math.max(py, base), paint);
			}
		}
		canvas.restore();

		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		if (legendSize > 0) {
			float size = renderer.getLegendTextSize();
			float legendLeft = x + size;
			float middle = y + height - legendSize / 2f;
			paint.setTextSize(size);
			paint.setTextAlign(Paint.Align.LEFT);
			for (int s = 0; s < dataset.getSeriesCount(); s++) {
				String title = dataset.getSeriesAt(s).getTitle();
				paint.setColor(renderer.getSeriesRendererAt(s).getColor());
				canvas.drawRect(legendLeft, middle - size / 2, legendLeft + size, middle + size / 2, paint);
				paint.setColor(renderer.getLabelsColor());
				canvas.drawText(title, legendLeft + size * 1.5f, middle + size / 2, paint);
				legendLeft += size * 2.5f + paint.measureText(title);
			}
		}
		canvas.restore();
	}

	@Override
	public boolean isPanEnabled() {
		return renderer.isPanXEnabled();
	}

	/** Shifts the X range by dx pixels of the last draw (a drag to the left shows later bars). */
	@Override
	public boolean pan(float dx) {
		if (!renderer.isPanXEnabled() || xPixelsPerUnit <= 0 || dx == 0) {
			return false;
		}
		double shift = dx / xPixelsPerUnit;
		renderer.setXAxisMin(minX - shift);
		renderer.setXAxisMax(maxX - shift);
		return true;
	}
}
