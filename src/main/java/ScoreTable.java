/**
 * Layout of a grid: columnCount column widths, and rowCount row heights in flags.
 */
final class ScoreTable {
    /**
     * Canvas whose leftMargin columnX adds to the column widths.
     */
    private ScoreEntryCanvas grid;
    public int rowCount;
    public int columnCount;
    public int[] widths;
    public int[] flags;

    public ScoreTable(int columnCount, int rowCount, ScoreEntryCanvas scoreEntryCanvas) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.widths = new int[columnCount];
        this.flags = new int[rowCount];
        this.grid = scoreEntryCanvas;
    }

    /**
     * Returns leftMargin plus the widths of the columns before this one, e.g. margin 2 and widths
     * 20 and 30 give columnX(0) = 2 and columnX(2) = 52.
     */
    public final int columnX(int column) {
        int offset = this.grid.leftMargin;
        for (int i = 0; i < column; ++i) {
            offset+=this.widths[i];
        }
        return offset;
    }

    /**
     * Sum of all column widths, not counting the left margin.
     */
    public final int totalWidth() {
        int total = 0;
        for (int i = 0; i < this.columnCount; ++i) {
            total+=this.widths[i];
        }
        return total;
    }
}
