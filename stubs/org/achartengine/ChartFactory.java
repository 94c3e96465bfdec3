/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.ChartFactory (not served by any registry).
 * Only the factory method BarChart calls.
 */
package org.achartengine;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

public class ChartFactory {
	private ChartFactory() {
	}

	/** A view drawing the dataset as a bar chart. */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return new GraphicalView(context, new BarChart(dataset, renderer, type));
	}
}
