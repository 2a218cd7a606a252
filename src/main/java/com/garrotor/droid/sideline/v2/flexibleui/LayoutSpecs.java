package com.garrotor.droid.sideline.v2.flexibleui;

import java.util.ArrayList;
import java.util.List;

/**
 * How a section lays out its items: comma-separated rows "count size pattern [repeat]", e.g.
 * "1 16:8 title-over-photo, 1 120px thumbnail-on-right repeat". count is the number of cells in
 * the row; size is a row height ("120px") or a cell aspect ratio ("16:8" or "16/9"); pattern names
 * the cell layout. The rows are used in order; after them the rows marked repeat follow again and
 * again (the last row when none is marked).
 */
public class LayoutSpecs {

    private static final String DEFAULT_SPECS = "1 16:8 title-over-photo, 1 120px thumbnail-on-right repeat";

    /**
     * One row of cells.
     */
    public static class Row {
        public final int count;
        /** Row height in px (dp on the screen), or 0 when the row has an aspect ratio. */
        public final int height;
        /** Cell aspect ratio, width over height; 0 when the row has a height. */
        public final int aspectWidth;
        public final int aspectHeight;
        public final String pattern;
        public final boolean repeat;

        Row(int count, int height, int aspectWidth, int aspectHeight, String pattern, boolean repeat) {
            this.count = count;
            this.height = height;
            this.aspectWidth = aspectWidth;
            this.aspectHeight = aspectHeight;
            this.pattern = pattern;
            this.repeat = repeat;
        }
    }

    private final List<Row> rows;
    private final List<Row> repeated = new ArrayList<>();

    private LayoutSpecs(List<Row> rows) {
        this.rows = rows;
        for (Row row : rows) {
            if (row.repeat) {
                repeated.add(row);
            }
        }
        if (repeated.isEmpty()) {
            repeated.add(rows.get(rows.size() - 1));
        }
    }

    /**
     * The specs the text describes, or null when it is not a valid specification.
     */
    public static LayoutSpecs specWithStringSpecification(String specification) {
        List<Row> rows = new ArrayList<>();
        try {
            for (String rowText : specification.trim().split("\\s*,\\s*")) {
                String[] parts = rowText.trim().split("\\s+");
                if (parts.length < 3 || parts.length > 4 || (parts.length == 4 && !"repeat".equals(parts[3]))) {
                    return null;
                }
                int count = Integer.parseInt(parts[0]);
                String size = parts[1];
                int height = 0;
                int aspectWidth = 0;
                int aspectHeight = 0;
                if (size.endsWith("px")) {
                    height = Integer.parseInt(size.substring(0, size.length() - 2));
                } else {
                    String[] ratio = size.split("[:/]");
                    if (ratio.length != 2) {
                        return null;
                    }
                    aspectWidth = Integer.parseInt(ratio[0]);
                    aspectHeight = Integer.parseInt(ratio[1]);
                }
                if (count <= 0 || (height <= 0 && (aspectWidth <= 0 || aspectHeight <= 0))) {
                    return null;
                }
                rows.add(new Row(count, height, aspectWidth, aspectHeight, parts[2], parts.length == 4));
            }
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        return new LayoutSpecs(rows);
    }

    public static LayoutSpecs defaultSpecs() {
        return specWithStringSpecification(DEFAULT_SPECS);
    }


    /**
     * The row at the given index (zero-based) of an endless list.
     */
    public Row getRow(int index) {
        if (index < rows.size()) {
            return rows.get(index);
        }
        return repeated.get((index - rows.size()) % repeated.size());
    }
}
