/*
 * Edits the par and hcp of each hole, standard and ladies, in a grid of five columns: hole number
 * plus four value columns. The constructor copies a version whose endTime is positive into a new
 * version at the head of the version list. It then takes a snapshot of all four arrays so Save can
 * tell whether anything changed. Cell edits are written straight into the current version by
 * setCellValue. Save validates the hcp values, then either saves the course or, for a copied
 * version, asks for a valid-from date on a separate form whose commands also arrive in
 * commandAction.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class CourseEditForm2
extends ScoreEntryCanvas
implements CommandListener {
    /**
     * Course being edited; its currentVersion arrays receive every cell edit directly, and its
     * version list may gain a copy at index 0.
     */
    private Course course;
    /**
     * These four arrays are a snapshot taken after any copy in the constructor; Save compares all
     * 18 holes against them to decide whether anything changed.
     */
    private byte[] origPars;
    private byte[] origHcps;
    private byte[] origLadiesPars;
    private byte[] origLadiesHcps;
    /**
     * Screen to return to after Cancel or Save; when null, the course list is shown instead, with
     * this course's key.
     */
    private CourseScreen returnScreen;
    /**
     * True only when the constructor created a copy of the version; it makes Save ask for a
     * valid-from date instead of saving directly.
     */
    private boolean newVersion;

    /**
     * The copy must be inserted before the snapshot so that the snapshot matches the version being
     * edited; the table and the command set are built only after that.
     */
    public CourseEditForm2(MScoreCard card, Course course, boolean isNew, CourseScreen courseScreen) {
        super(card);
        this.origPars = new byte[18];
        this.origHcps = new byte[18];
        this.origLadiesPars = new byte[18];
        this.origLadiesHcps = new byte[18];
        this.newVersion = false;
        this.returnScreen = courseScreen;
        this.course = course;
        // An already stored version is not edited in place; a copy becomes the new current version
        if (this.course.currentVersion.endTime > 0) {
            this.newVersion = true;
            // All 18 entries are copied whatever holeCount is. The copy goes to index 0 and
            // becomes currentVersion, which leaves the old version at index 1, where the
            // valid-from check later reads it.
            CourseVersion courseVersion = new CourseVersion();
            for (int i = 0; i < 18; ++i) {
                courseVersion.pars[i] = this.course.currentVersion.pars[i];
                courseVersion.hcps[i] = this.course.currentVersion.hcps[i];
                courseVersion.ladiesPars[i] = this.course.currentVersion.ladiesPars[i];
                courseVersion.ladiesHcps[i] = this.course.currentVersion.ladiesHcps[i];
            }
            this.course.versions.insertElementAt(courseVersion, 0);
            this.course.currentVersion = (CourseVersion)this.course.versions.elementAt(0);
        }
        for (int i = 0; i < 18; ++i) {
            this.origPars[i] = this.course.currentVersion.pars[i];
            this.origHcps[i] = this.course.currentVersion.hcps[i];
            this.origLadiesPars[i] = this.course.currentVersion.ladiesPars[i];
            this.origLadiesHcps[i] = this.course.currentVersion.ladiesHcps[i];
        }
        this.showDefaultTitle();
        this.onEditModeChanged(false);
        this.setCommandListener(this);
    }

    public final void showDefaultTitle() {
        super.showDefaultTitle();
        this.cellFont = baseFont;
        this.rows.removeAllElements();
        this.baseFont = this.baseFont.equals(fonts[1]) ? fonts[0] : (this.baseFont.equals(fonts[3]) ? fonts[2] : this.baseFont);
        this.baseFont = this.cellFont;
        // Five columns and one header row plus one row per hole, e.g. 19 rows for an 18-hole
        // course.
        ScoreTable scoreTable = new ScoreTable(5, this.course.holeCount + 1, this);
        this.setScroll(1, 0);
        this.addRow(scoreTable);
        // On touch devices each hole row gets flag value 44, but header row 0 does not.
        if (this.card.isTouchDevice) {
            for (int i = 1; i <= scoreTable.rowCount - 1; ++i) {
                scoreTable.flags[i] = 44;
            }
        }
        this.updateColumnWidths();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Three sources reach this listener: the chooseScreen, which the parent handles; the Valid
        // From form built in the save branch below; and this canvas itself.
        if (displayable == this.card.chooseScreen) {
            super.commandAction(command, displayable);
        } else if (displayable != this) {
            // Cancel on the date form returns to the grid with the edited values still in
            // currentVersion.
            if (command == this.card.cancelCommand) {
                this.card.display.setCurrent(this);
            } else if (command == this.card.saveCommand) {
                // Item 0 of the form is the explanatory text, so the DateField is item 1.
                DateField dateField = (DateField)((Form)displayable).get(1);
                this.course.currentVersion.validFrom = Long.parseLong(this.card.getDateStr(dateField.getDate().getTime(), -4));
                // Index 1 holds the version that was current before the copy went to index 0. When
                // the entered date is earlier than that version's validFrom, the new validFrom is
                // raised to one above it, e.g. previous 100 and entered 90 give 101.
                if (this.course.versions.size() > 1) {
                    long previousValidFrom = ((CourseVersion)this.course.versions.elementAt(1)).validFrom;
                    if (this.course.currentVersion.validFrom < previousValidFrom) {
                        this.course.currentVersion.validFrom = previousValidFrom + 1;
                    }
                }
                this.course.save();
                if (this.returnScreen != null) {
                    this.card.display.setCurrent(this.returnScreen);
                } else {
                    this.card.showCourses(this.course.courseKey);
                }
            }
        } else if (command == this.card.cancelCommand) {
            // Cancel first ends an open cell edit; it leaves the screen only when no edit is
            // active.
            if (this.inEditMode) {
                this.cancelEdit();
            } else if (this.returnScreen != null) {
                // The course is reloaded by its key only when a return screen is set; without one
                // the course list is shown directly.
                this.course.load(this.course.courseKey, 0L);
                this.card.display.setCurrent(this.returnScreen);
            } else {
                this.card.showCourses(this.course.courseKey);
            }
        } else if (command == this.card.saveCommand) {
            int i;
            int hasEven = 0;
            int hasOdd = 0;
            int maxHcp = 0;
            String error = null;
            // These arrays count each hcp value from 0 to 18, so every hcp must lie in that range
            // to index them. Value 0 is counted but never checked, because the duplicate scan
            // starts at 1.
            int[] hcpCounts = new int[19];
            int[] ladiesHcpCounts = new int[19];
            for (int hcp = 0; hcp < 19; ++hcp) {
                hcpCounts[hcp] = 0;
                ladiesHcpCounts[hcp] = 0;
            }
            for (i = 0; i < this.course.holeCount; ++i) {
                ++hcpCounts[this.course.currentVersion.hcps[i]];
                // A ladies hcp of 0 stands for the standard hcp, so the effective value is used
                // both for counting and for the parity and maximum checks.
                int ladiesHcp = this.course.currentVersion.ladiesHcps[i] > 0 ? this.course.currentVersion.ladiesHcps[i] : this.course.currentVersion.hcps[i];
                ++ladiesHcpCounts[ladiesHcp];
                // Only non-zero values set the odd and even flags that the nine-hole rule below
                // uses.
                if (this.course.currentVersion.hcps[i] > 0) {
                    if (this.course.currentVersion.hcps[i] % 2 == 0) {
                        hasEven = 1;
                    } else {
                        hasOdd = 1;
                    }
                }
                if (ladiesHcp > 0) {
                    if (ladiesHcp % 2 == 0) {
                        hasEven = 1;
                    } else {
                        hasOdd = 1;
                    }
                }
                if (this.course.currentVersion.hcps[i] > maxHcp) {
                    maxHcp = this.course.currentVersion.hcps[i];
                }
                if (ladiesHcp <= maxHcp) continue;
                maxHcp = ladiesHcp;
            }
            // For each number, standard values are checked before ladies values, and only the
            // first duplicate is reported. For example, hcp 5 on holes 3 and 7 gives hcpCounts[5]
            // = 2 and the standard-hcp message for 5.
            for (i = 1; i <= 18; ++i) {
                if (hcpCounts[i] > 1) {
                    error = "Error: Hcp value " + i + " is entered multiple times.";
                    break;
                }
                if (ladiesHcpCounts[i] <= 1) continue;
                error = "Error: Ladies Hcp value " + i + " is entered multiple times";
                break;
            }
            // The range rule applies only to nine-hole courses that mix odd and even values.
            // Values 1 to 9 pass, all-odd values such as 1, 3, ..., 17 pass, but 1 to 8 plus 10
            // fails.
            if (error == null && this.course.holeCount == 9 && hasOdd != 0 && hasEven != 0 && maxHcp > 9) {
                error = "Error: Hcp values should be in a range of 1-9 for nine-hole courses";
            }
            if (error != null) {
                // This canvas is set as the next screen before the alert is shown, and nothing is
                // saved.
                this.card.nextScreen = this;
                this.card.showAlert(-1, error);
                return;
            }
            // All 18 entries are compared, not just the first holeCount. If none differ, nothing
            // is saved and the screen is left directly.
            for (i = 0; i < 18; ++i) {
                // The hole is skipped only when nothing changed; a par or hcp cleared to 0 is a
                // change.
                if (this.origPars[i] == this.course.currentVersion.pars[i] && this.origHcps[i] == this.course.currentVersion.hcps[i] && this.origLadiesPars[i] == this.course.currentVersion.ladiesPars[i] && this.origLadiesHcps[i] == this.course.currentVersion.ladiesHcps[i]) continue;
                // For a copied version, the first changed hole is enough to open the date form and
                // return; the course is then saved from the form's Save branch above.
                if (this.newVersion) {
                    Form form = new Form("Valid From");
                    form.append("Enter the date from which the new par and hcp values are valid");
                    // Mode 1 is DateField.DATE, so only a date is entered, starting at the current
                    // date.
                    DateField dateField = new DateField("Valid From", 1);
                    dateField.setDate(new Date());
                    form.append(dateField);
                    form.addCommand(this.card.saveCommand);
                    form.addCommand(this.card.cancelCommand);
                    form.setCommandListener(this);
                    this.card.display.setCurrent(form);
                    return;
                }
                // Without a copied version the course is saved here, once for each hole that
                // differs.
                this.course.save();
            }
            if (this.returnScreen != null) {
                // When a return screen is set, the course is reloaded by its key before leaving.
                this.course.load(this.course.courseKey, 0L);
                this.card.display.setCurrent(this.returnScreen);
            } else {
                this.card.showCourses(this.course.courseKey);
            }
        } else if (command == this.card.selectItemCommand) {
            if (this.inEditMode) {
                this.confirmEdit();
            } else {
                String label;
                // The prompt names the hole and the column. Row 0 is the header, so selectedRow is
                // the hole number; e.g. row 3 in column 2 gives Hole 3 Hcp:.
                switch (this.selectedCol) {
                    case 1: {
                        label = " Par:";
                        break;
                    }
                    case 2: {
                        label = " Hcp:";
                        break;
                    }
                    case 3: {
                        label = " Ladies Par:";
                        break;
                    }
                    case 4: {
                        label = " Ladies Hcp:";
                        break;
                    }
                    default: {
                        label = "";
                    }
                }
                this.openInput("Hole " + this.selectedRow + label, -1);
            }
        }
    }

    /**
     * Called for each cell to set its colors, text, type and editability. Hole rows map to array
     * index row - 1, so row 1 shows index 0.
     */
    protected final void onCellAction(int col, int row, int index) {
        if (col == 0) {
            this.fillColor = colorBackground;
        }
        if (row == 0) {
            this.fillColor = colorDefault;
            this.textColor = colorWhite;
        }
        if (row == 0) {
            if (col == 0) {
                this.cellText = "Hole";
            } else if (col == 1) {
                this.cellText = "Par";
            } else if (col == 2) {
                this.cellText = "Hcp";
            } else if (col == 3) {
                this.cellText = "Lpar";
            } else if (col == 4) {
                this.cellText = "Lhcp";
            }
        } else {
            // The hole-number column returns before cellEnabled is set, so only the four value
            // columns are made editable here.
            if (col == 0) {
                this.cellText = Integer.toString(row);
                return;
            }
            this.cellEnabled = true;
            if (col == 1) {
                this.cellType = 1;
                this.cellText = Integer.toString(this.course.currentVersion.pars[row - 1]);
            } else if (col == 2) {
                this.cellType = 4;
                // A hcp of 0 leaves cellText as it was, while a ladies value of 0 is shown as =.
                if (this.course.currentVersion.hcps[row - 1] > 0) {
                    this.cellText = Integer.toString(this.course.currentVersion.hcps[row - 1]);
                }
            } else if (col == 3) {
                this.cellType = 2;
                if (this.course.currentVersion.ladiesPars[row - 1] > 0) {
                    this.cellText = Integer.toString(this.course.currentVersion.ladiesPars[row - 1]);
                } else {
                    this.cellText = "=";
                }
            } else if (col == 4) {
                this.cellType = 4;
                if (this.course.currentVersion.ladiesHcps[row - 1] > 0) {
                    this.cellText = Integer.toString(this.course.currentVersion.ladiesHcps[row - 1]);
                } else {
                    this.cellText = "=";
                }
            }
        }
    }

    /**
     * Writes pendingShot, not the value argument, into the array for the column, whether or not
     * commit is set. A parent result of -1 returns 0 before any write, and any positive result is
     * returned as 2.
     */
    protected final int setCellValue(int col, int row, int value, boolean commit) {
        int result = super.setCellValue(col, row, value, commit);
        if (result == -1) {
            return 0;
        }
        if (result > 0) {
            result = 2;
        }
        if (col == 1) {
            this.course.currentVersion.pars[row - 1] = (byte)this.pendingShot;
        } else if (col == 2) {
            this.course.currentVersion.hcps[row - 1] = (byte)this.pendingShot;
        } else if (col == 3) {
            this.course.currentVersion.ladiesPars[row - 1] = (byte)this.pendingShot;
        } else if (col == 4) {
            this.course.currentVersion.ladiesHcps[row - 1] = (byte)this.pendingShot;
        }
        // Ladies values equal to the standard ones are stored as 0 ("=")
        if (this.course.currentVersion.pars[row - 1] == this.course.currentVersion.ladiesPars[row - 1]) {
            this.course.currentVersion.ladiesPars[row - 1] = 0;
        }
        if (this.course.currentVersion.hcps[row - 1] == this.course.currentVersion.ladiesHcps[row - 1]) {
            this.course.currentVersion.ladiesHcps[row - 1] = 0;
        }
        return result;
    }

    /**
     * Removing all three commands first means each is added at most once and in a fixed order.
     * Cancel is always shown; Select only when displayOptions[20] is 0 or an edit is open; Save
     * only outside an edit. For example, a non-zero option outside an edit leaves only Cancel and
     * Save.
     */
    protected final void onEditModeChanged(boolean editing) {
        this.removeCommand(this.card.selectItemCommand);
        this.removeCommand(this.card.saveCommand);
        this.removeCommand(this.card.cancelCommand);
        this.addCommand(this.card.cancelCommand);
        if (this.card.displayOptions[20] == 0 || editing) {
            this.addCommand(this.card.selectItemCommand);
        }
        if (!editing) {
            this.addCommand(this.card.saveCommand);
        }
    }
}
