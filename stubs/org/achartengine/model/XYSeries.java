/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.model.XYSeries (not served by any registry).
 * Only what CategorySeries.toXYSeries() and the stand-in bar chart use.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points. */
public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public int getItemCount() {
		return points.size();
	}
}
