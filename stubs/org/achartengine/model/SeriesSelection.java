/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.model.SeriesSelection (not served by any
 * registry). Only the member PieChart calls.
 */
package org.achartengine.model;

/** The point under a touch; for a pie, the index of the slice. */
public class SeriesSelection {
	private final int pointIndex;

	public SeriesSelection(int pointIndex) {
		this.pointIndex = pointIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
