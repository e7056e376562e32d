/*
 * Represents one named marker as a fixed ten-pixel row in the drawn linkage group. position stores
 * the row's bottom edge from the top it is given, and paint, findNodeForPoint and getTop all work
 * from that stored value, so position must run before them. The selected and used flags are
 * combined into the status bit mask, and getMarkerList adds this marker to a list unless only
 * selected markers are wanted and it is not selected.
 */
package com.solnotec.tmap.grouping;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

class Marker extends LinkGroupNode implements Comparable {
	private String name;
	private int bottom;
	private boolean selected;
	private boolean used;

	private static final int vertSpacing = 10;
	private static final int stubLen = 5;
	private static final int margin = 5;

	public Marker(String name) {
		this.name = name;
	}

	/**
	 * Orders markers alphabetically by name; passing anything other than a Marker throws
	 * ClassCastException at the cast.
	 */
	public int compareTo(Object other) {
		Marker oth = (Marker) other;
		return name.compareTo(oth.name);
    }

	int position(int top, double minLod) {
		// Each marker takes exactly vertSpacing pixels: a top of 40 gives a bottom of 50, which
		// the caller uses as the next row's top.
		bottom = top + vertSpacing;
		return bottom;
	}

	Point paint(Graphics2D g, DisplayParameters params, int first, int last) {
		// With bottom 50 the middle is 45, so the returned point is the text's left edge at the
		// row's vertical centre.
		int middle = bottom - vertSpacing / 2;
		setPaintColor(g);
		g.drawString(name, params.markerX + margin, bottom);
		return new Point(params.markerX + margin, middle);
	}

	int getPreferredHeight(double minLod) {
		return vertSpacing;
	}

	int getMaxMarkerWidth(Graphics2D g) {
		FontRenderContext frc = g.getFontRenderContext();
		Rectangle2D bounds = g.getFont().getStringBounds(name, frc);
		// The string width is truncated to int before the stub and margin are added.
		return (int) bounds.getWidth() + stubLen + margin;
	}

	LinkGroupNode findNodeForPoint(Point point, DisplayParameters params) {
		// Both bounds are strict: with bottom 50, y values 41 to 49 hit this row, while 40 and 50
		// do not.
		if (point.y < bottom && point.y > bottom - vertSpacing) 
			return this;
		else
			return null;
	}

	Marker findMarkerByName(String n) {
		if (name.equals(n)) return this;
		else return null;
	}

	void setSelected(boolean how) {
		selected = how;
	}

	void setUsed(boolean how) {
		used = how;
	}

	int getStatus() {
		return (selected ? statusSelectedMask : 0) |
			(used ? statusUsedMask : 0);
	}

	String getName() {
		return name;
	}

	int getTop() {
		return bottom - vertSpacing;
	}

	protected void getMarkerList(java.util.ArrayList list, boolean selectedOnly) {
		if (!selectedOnly || selected) {
			list.add(this);
		}
	}
}
