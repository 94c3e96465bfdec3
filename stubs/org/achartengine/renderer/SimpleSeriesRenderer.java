/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.renderer.SimpleSeriesRenderer (not served by
 * any registry). Only the members the app and the stand-in charts call.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/** How one series (or one pie slice) is drawn. */
public class SimpleSeriesRenderer {
	private int color = Color.BLUE;
	private boolean highlighted;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
