package com.obmenex.devicemanagement.filter;

import android.text.InputFilter;
import android.text.Spanned;

/** 
 * @ClassName: NumberRangeFilter 
 * @Description: 实现输入框范围控制
 */
public class NumberRangeFilter implements InputFilter {
	private int minValue, maxValue;

	/**
	 * Both bounds must be integer strings, or the constructor throws NumberFormatException.
	 */
	public NumberRangeFilter(String min, String max) {
		minValue = Integer.parseInt(min);
		maxValue = Integer.parseInt(max);
	}

	/**
	 * 判断数字是否在指定范围之内
	 */
	private boolean inRange(int min, int max, int target) {
		boolean ret = false;

		// The bounds are accepted in either order; both ends are inclusive.
		if (max > min) {
			if (target >= min && target <= max) {
				ret = true;
			}
		} else {
			if (target >= max && target <= min) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		try {
			// Returning null keeps the typed text and "" discards it. The value checked is the
			// field's text with the typed text put in place of dstart..dend. Text that does not
			// parse, such as a lone "-" or an out-of-int value, is rejected.
			String d = dest.toString();
			int input = Integer.parseInt(d.substring(0, dstart) + source.subSequence(start, end) + d.substring(dend));
			if (inRange(minValue, maxValue, input)) {
				return null;
			}
		} catch (NumberFormatException nfe) {
		}
		return "";
	}
}
