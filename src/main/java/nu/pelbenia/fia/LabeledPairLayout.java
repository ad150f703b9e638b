/*
 * Sets out components in two columns, one row per pair, matching the i-th label added to the i-th
 * field added. The label column is as wide as the widest label's preferred width. Fields start one
 * gap to the right of that column and stretch to the container's right inset. Each row is as tall
 * as the taller of its pair. Nothing is cached, so each layout and size query measures the
 * components again, and the minimum size is the preferred size.
 */
package nu.pelbenia.fia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out components added with the constraints "label" and "field" in rows, each label
 * beside its field, the labels in one column and the fields in the next.
 */
class LabeledPairLayout implements LayoutManager2 {
	List labels = new ArrayList();
	List fields = new ArrayList();
	int gap = 5;

	/**
	 * Any constraint other than "label", null included, puts the component in the field column;
	 * rows pair up by the order of adding.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		if ("label".equals(constraints))
			labels.add(comp);
		else
			fields.add(comp);
	}

	/**
	 * The name given to add(name, comp) serves as the constraint, so "label" works here too.
	 */
	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	public void removeLayoutComponent(Component comp) {
		labels.remove(comp);
		fields.remove(comp);
	}

	/**
	 * Gives 0 for an empty column.
	 */
	int columnWidth(List column) {
		int width = 0;
		for (int i = 0; i < column.size(); i++)
			width = Math.max(width, ((Component) column.get(i)).getPreferredSize().width);
		return width;
	}

	/**
	 * A row with only a label or only a field takes that component's height; for example, a label
	 * of 16 and a field of 22 give a row of 22.
	 */
	int rowHeight(int row) {
		int height = 0;
		if (row < labels.size())
			height = ((Component) labels.get(row)).getPreferredSize().height;
		if (row < fields.size())
			height = Math.max(height, ((Component) fields.get(row)).getPreferredSize().height);
		return height;
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		// For example, rows of 20 and 22 with a gap of 5 give a height of 47 plus the insets,
		// because the gap falls only between rows.
		int rows = Math.max(labels.size(), fields.size());
		int height = 0;
		for (int row = 0; row < rows; row++)
			height += rowHeight(row) + (row > 0 ? gap : 0);
		return new Dimension(in.left + columnWidth(labels) + gap + columnWidth(fields) + in.right,
				in.top + height + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int labelWidth = columnWidth(labels);
		int fieldX = in.left + labelWidth + gap;
		int y = in.top;
		for (int row = 0; row < Math.max(labels.size(), fields.size()); row++) {
			int height = rowHeight(row);
			if (row < labels.size())
				((Component) labels.get(row)).setBounds(in.left, y, labelWidth, height);
			if (row < fields.size())
				((Component) fields.get(row)).setBounds(fieldX, y,
						parent.getWidth() - in.right - fieldX, height);
			y += height + gap;
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
