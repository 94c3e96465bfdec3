/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.model.CategorySeries (not served by any
 * registry). Only the members the app and the stand-in charts call.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of values, each with an optional category name (a pie's slices). */
public class CategorySeries {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(double value) {
		add(categories.size() + "", value);
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public String getCategory(int index) {
		return categories.get(index);
	}

	public double getValue(int index) {
		return values.get(index);
	}

	public int getItemCount() {
		return values.size();
	}

	/** The values as an XY series, value i at x = i + 1. */
	public XYSeries toXYSeries() {
		XYSeries xySeries = new XYSeries(title);
		for (int i = 0; i < values.size(); i++) {
			xySeries.add(i + 1, values.get(i));
		}
		return xySeries;
	}
}
