/*
 * Stand-in for nairteashop's SegmentedControl org.nairteashop.SegmentedControlButton (an Android
 * library no registry serves): one segment of a segmented control, which is a RadioButton in a
 * RadioGroup. The stand-in is a plain RadioButton.
 */
package org.nairteashop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SegmentedControlButton extends RadioButton {
	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
