/*
 * Draws a time series of readings as a step line inside a view that scripts configure through
 * registered properties and through the addValue and clear methods. addValue keeps the sample list
 * sorted by time and widens the min/max range. Setting currentTime moves the view on to a longer
 * period once the time passes the current one. paintBackground reads the list, the range and the
 * period to draw the period caption, the min and max labels, the axes and the line, and clear puts
 * the range, period, time and list back to their starting state.
 */
package com.jallador.m2active.client.custom;

import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.controls.View2;
import com.jallador.m2active.client.platform.DisplayInfo;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.FontManager;

public class WeatherGraph extends View2 {
	/**
	 * Period lengths in seconds, paired by index with periodLabels; the final -1 marks the
	 * open-ended session, where the x axis spans the collected samples instead of a fixed period.
	 */
	final private static int[] periodLengths = { 900, 1800, 3600, 7200, 10800, -1 };
	final private static String[] periodLabels = { "period 15 minutes", "period 30 minutes", "period 1 hour", "period 2 hours", "period 3 hours", "session" };
	/**
	 * Measured once from a sample string on the first paint with a loaded font, and -1 means not
	 * yet measured; the width is also the x of the vertical axis.
	 */
	private double valueLabelWidth = -1;
	private double valueLabelHeight = -1;
	private boolean markersAsInt = false;
	private Font secondaryFont = null;
	private double currentMin = 0;
	private double currentMax = 0;
	private int periodIndex = 0;

	private ObjectList values = new ObjectList(1, 1);
	private int lineColor = 0xFFFFFF;
	/**
	 * Range given by the min and max properties; clear restores currentMin and currentMax to
	 * these.
	 */
	private double initialMin, initialMax;
	private int currentTime; // Seconds from start of period
	private Font font = FontManager.getInstance().getDefaultFont();
	private double labelHeight;

	static {
		registerClass("WeatherGraph", WeatherGraph.class);
		registerParent("View");

		registerLocalProperty("min");
		registerLocalProperty("max");
		registerLocalProperty("currentTime");
		registerLocalProperty("color");
		registerLocalProperty("markersAsInt");
		
		registerMethod("addValue", new AddValue());
		registerMethod("clear", new Clear());
		
		commitClass();
	}

	public WeatherGraph() {
		super("WeatherGraph");
		font = font.deriveColoredInstance(0xFFFFFF);
	}
	
	protected boolean localSet(String key, boolean val) {
		if ("markersAsInt" == key) {
			markersAsInt = val;
			return true;
		}
		return super.localSet(key, val);
	}

	protected boolean localSet(String key, double val) {
		if ("min" == key) {
			currentMin = val;
			initialMin = val;
			return true;
		}
		else if ("max" == key) {
			currentMax = val;
			initialMax = val;
			return true;
		}
		else if ("color" == key) {
			lineColor = (int)val;
			secondaryFont = font.deriveColoredInstance(lineColor);
			return true;
		}
		else if ("currentTime" == key) {
			currentTime = (int)val;
			// Advances through as many periods as needed and stops at the session entry. Example:
			// currentTime 2000 passes 900 and 1800 but not 3600, which leaves the 1 hour period.
			// periodIndex only grows here, and only clear resets it.
			while (periodLengths[periodIndex] > 0 && currentTime > periodLengths[periodIndex]) {
				periodIndex++; 
				repaintView();
			}
			return true;
		}
		else {
			return super.localSet(key, val);
		}
	}

	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		DisplayInfo info = Platform.getInstance().getScreen();
		
		if (font.hasFinishedLoading()) {
			g.setFont(font);
			g.drawString(periodLabels[periodIndex], 0, 0, width - 0.5, height - 0.5, 40);
			labelHeight = font.stringHeight(periodLabels[periodIndex]) + 1;

			String minLabel;
			String maxLabel;

			if (!markersAsInt) {
				minLabel = String.valueOf(roundToDecimals(currentMin, 2));
				maxLabel = String.valueOf(roundToDecimals(currentMax, 2));
			}
			else {
				minLabel = String.valueOf((int)currentMin);
				maxLabel = String.valueOf((int)currentMax);
			}
			
			if (-1 == valueLabelWidth) {
				valueLabelWidth = font.stringWidth("XXXX.X");
				valueLabelHeight = font.stringHeight("XXXX.X");
			}
			
			g.drawString(minLabel, 0, height - 2 * valueLabelHeight - 3 * (1/info.getScaleFactor()), valueLabelWidth, valueLabelHeight, 24);
			// When a line-color font exists, the max label uses it and is skipped on frames where
			// that font is still loading; without one, the default font draws it.
			if (secondaryFont != null) {
				if (secondaryFont.hasFinishedLoading()) {
					g.setFont(secondaryFont);
					g.drawString(maxLabel, 0, 0, valueLabelWidth, valueLabelHeight, 24);
				}
			}
			else {
				g.drawString(maxLabel, 0, 0, valueLabelWidth, valueLabelHeight, 24);
			}
		}
		
		g.setForegroundColor(0xFFFFFFFF);
		g.drawLine(valueLabelWidth, 0, valueLabelWidth, height - labelHeight);
		g.drawLine(valueLabelWidth, height - labelHeight, width, height - labelHeight);
		
		if (values.size() == 0) {
			return;
		}
		
		g.setForegroundColor(0xFF000000 | lineColor);
		g.setBackgroundColor(0xFF000000);
		g.setLineWidth(1 / info.getScaleFactor());
		
		double xScale;
		// Time drawn at the label column: the period start, or the first value for "session".
		int start = 0;
		if (periodLengths[periodIndex] != -1) {
			// With a fixed period, the whole period spans the plot width. Example: width 300,
			// label column 60 and a 900 s period give 240/900, about 0.27 px per second.
			xScale = (width - valueLabelWidth) / periodLengths[periodIndex];
		}
		else {
			// Session: scale to the time span of the collected values, at least one second
			WeatherValue first = (WeatherValue)values.first();
			WeatherValue last = ((WeatherValue)values.last());
			int size = Math.max(1, last.time - first.time);
			xScale = (width - valueLabelWidth) / size;
			start = first.time;
		}
		
		// Units of height per unit of value, over the plot height less two line widths.
		double yScale = (height - labelHeight - 2/info.getScaleFactor()) / (currentMax - currentMin);
		
		int size = values.size();
		double lastx = -1, lasty = -1;
		double x, y;
		WeatherValue value;

		for (int i = 0; i < size; ++i) {
			value = (WeatherValue)values.elementAt(i);
			// Value times count from start, so x starts at the label column.
			x = valueLabelWidth + (value.time - start) * xScale;
			// Higher values go up from the axis line. Example: min 0, yScale 2 and value 10 give
			// height - labelHeight - 20 - one line width.
			y = height - labelHeight - ((value.value - currentMin) * yScale) - 1/info.getScaleFactor();
			
			// Draws a step: a horizontal run at the previous level to the new time, then a
			// vertical run to the new level. The first sample instead gets a horizontal run from
			// the axis at its own level.
			if (lasty != -1 && lastx != -1) {
				g.drawLine(lastx, lasty, x, lasty);
				g.drawLine(x, lasty, x, y);
			}
			else {
				g.drawLine(valueLabelWidth, y, x, y);
			}
			
			lastx = x;
			lasty = y;
		}
		if (lasty != -1 && lastx != -1) {
			// Extends the last level to currentTime, so the line reaches the current time even
			// without a new sample.
			g.drawLine(lastx, lasty, valueLabelWidth + (currentTime - start) * xScale, lasty);
		}
	}
	
	/**
	 * Truncates toward zero rather than rounding, e.g. 3.149 with decimals = 2 gives 3.14.
	 */
	public static double roundToDecimals(double value, int decimals) {
		int factor = 1;
		for (int i = 0; i < decimals; ++i) {
			factor *= 10;
		}
		return ((int) (value * factor) / (double)factor);
	}

	private final static class AddValue implements i {
		/**
		 * Expects the receiver plus a timestamp in seconds and a value, with both arriving as
		 * Double.
		 */
		public int a(h args, int argCount) {
			WeatherGraph me = (WeatherGraph) args.a(0);
			
			if (argCount != 3) {
				throw new RuntimeException("Incorrect number of arguments, expecting 2 arguments: timestamp, value");
			}
			
			int time = (int)((Double)args.a(1)).doubleValue();
			double value = ((Double)args.a(2)).doubleValue();
			
			// currentTime only moves forward here, and it is assigned directly, without the period
			// advance done in localSet.
			if (me.currentTime < time) {
				me.currentTime = time;
			}
			
			int lastTime = 0 < me.values.size() ? ((WeatherValue)me.values.elementAt(me.values.size() - 1)).time : 0;
			// A sample earlier than the last one is inserted before the first sample with a later
			// time, which keeps the list sorted ascending. Equal or later times are appended, so
			// samples with equal timestamps keep their arrival order.
			if (time < lastTime) {
				// Find position in list
				int size = me.values.size();
				for (int i = 0; i < size; ++i) {
					if (((WeatherValue)me.values.elementAt(i)).time > time) {
						me.values.insertAt(new WeatherValue(time, value), i);
						break;
					}
				}
			}
			else {
				// all higher values, append
				me.values.appendElement(new WeatherValue(time, value));
			}
			
			// -1 acts as an unset marker for min. The first value sets the range to [value, value
			// + 0.01], which keeps max above min so the yScale divisor in paintBackground is not
			// zero.
			if (me.currentMin == -1) {
				me.currentMin = value;
				me.currentMax = 0.01 + value;
			} else if (value > me.currentMax) {
				me.currentMax = value;
			}
			if (value < me.currentMin) {
				me.currentMin = value;
			}
			me.repaintView();
			return 0;
		}
	}

	private final static class Clear implements i {
		public int a(h args, int argCount) {
			WeatherGraph me = (WeatherGraph) args.a(0);
			
			// Takes only the receiver. Restores the range set by the min and max properties,
			// returns to the first period and to time zero, and replaces the sample list before
			// repainting.
			if (argCount != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting 2 arguments: timestamp, value");
			}
			
			me.values.clearAll();
			me.currentMin = me.initialMin;
			me.currentMax = me.initialMax;
			me.periodIndex = 0;
			me.values = new ObjectList(1, 1);
			me.currentTime = 0;
			me.repaintView();
			
			return 0;
		}
	}
}
