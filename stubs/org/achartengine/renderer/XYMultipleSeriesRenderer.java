/*
 * Stand-in for AChartEngine 1.1.0's org.achartengine.renderer.XYMultipleSeriesRenderer (not served
 * by any registry). Only the members BarChart and the stand-in bar chart call. The stand-in view
 * neither zooms, pans vertically nor draws axis titles, so those settings are ignored.
 */
package org.achartengine.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import android.graphics.Color;
import android.graphics.Paint.Align;

/** Drawing settings of an XY (bar) chart: axis ranges, labels, colours, bar spacing, pan. */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/** Which way the X axis runs. */
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private Orientation orientation = Orientation.HORIZONTAL;
	private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
	private int xLabels = 5;
	private int yLabels = 5;
	private double minX = Double.NaN;
	private double maxX = Double.NaN;
	private double minY = Double.NaN;
	private Align xLabelsAlign = Align.CENTER;
	private float xLabelsPadding;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private int marginsColor = Color.TRANSPARENT;
	private double barSpacing;
	private int xLabelsColor = Color.LTGRAY;
	private final int[] yLabelsColor = { Color.LTGRAY };
	private boolean panXEnabled = true;

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	/** NaN while unset: the chart then takes the range from the data. */
	public double getXAxisMin() {
		return minX;
	}

	public void setXAxisMin(double min) {
		minX = min;
	}

	public double getXAxisMax() {
		return maxX;
	}

	public void setXAxisMax(double max) {
		maxX = max;
	}

	public double getYAxisMin() {
		return minY;
	}

	public void setYAxisMin(double min) {
		minY = min;
	}

	public Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Align align) {
		xLabelsAlign = align;
	}

	public float getXLabelsPadding() {
		return xLabelsPadding;
	}

	public void setXLabelsPadding(float padding) {
		xLabelsPadding = padding;
	}

	public void setAxisTitleTextSize(float textSize) {
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return yLabelsColor[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColor[scale] = color;
	}

	public boolean isPanXEnabled() {
		return panXEnabled;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		panXEnabled = enabledX;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
	}
}
