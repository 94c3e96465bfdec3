/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.model.XYMultipleSeriesDataset (not served by
 * any registry). Only the members BarChart and the stand-in bar chart call.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The XY series one chart draws. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries xySeries) {
		series.add(xySeries);
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}

	public int getSeriesCount() {
		return series.size();
	}
}
