/**
 * Column layout of the grid. rowCount sizes widths and columnCount sizes flags, and
 * CourseEditForm2 relies on that order.
 */
final class ScoreTable {
    private ScoreEntryCanvas grid;
    public int columnCount;
    public int rowCount;
    public int[] widths;
    public int[] flags;

    public ScoreTable(int rowCount, int columnCount, ScoreEntryCanvas scoreEntryCanvas) {
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        this.widths = new int[rowCount];
        this.flags = new int[columnCount];
        this.grid = scoreEntryCanvas;
    }

    /**
     * Gives the x position of a column: the left margin plus the widths before it.
     */
    public final int columnX(int column) {
        int offset = this.grid.leftMargin;
        for (int i = 0; i < column; ++i) {
            offset+=this.widths[i];
        }
        return offset;
    }

    public final int totalWidth() {
        int total = 0;
        for (int i = 0; i < this.rowCount; ++i) {
            total+=this.widths[i];
        }
        return total;
    }
}
