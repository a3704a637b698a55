/*
 * Records the GPS position read when the screen is built as a new course feature for the current
 * hole. On display with no type chosen it opens the card's choose list of HazardInfo feature
 * names; a pick sets the type and decides which detail rows ask for input, then the user fills
 * location and side and saves through the save command or the Save cell. Saving fills the fields
 * that type does not ask for, rejects incomplete points, and passes the point to the round's
 * course data, which is saved before returning to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ShotLocationScreen extends ScoreEntryCanvas implements CommandListener {
    private GameRound round;
    private ScoreEntryCanvas previousScreen;
    private HazardInfo newPoint;
    /**
     * Chosen by showDefaultTitle from the available width and passed to getFeatureName.
     */
    private boolean useShortNames = false;
    private int selectedTable;

    public ShotLocationScreen(MScoreCard card, GameRound round, ScoreEntryCanvas parentScreen) {
        super(card);
        this.round = round;
        this.previousScreen = parentScreen;
        this.setFullScreenMode(card.fullScreen);
        this.newPoint = new HazardInfo();
        this.newPoint.latitude = card.gpsReceiver.getLatitude();
        this.newPoint.longitude = card.gpsReceiver.getLongitude();
        this.wrapRows = false;
        this.onEditModeChanged(false);
        this.setCommandListener(this);
        this.showDefaultTitle();
    }

    protected final void showNotify() {
        super.showNotify();
        // featureType stays at or below 0 until a pick is made, so the list is not reopened
        // afterwards.
        if (this.newPoint.featureType <= 0) {
            this.card.newChooseScreen(0, "Location", this);
            this.card.chooseScreen.setCommandListener(this);

            // Names start at index 1, so list position i-1 is feature type i.
            for (int i = 1; i < HazardInfo.featureNames.length; i++) {
                this.card.chooseScreen.append(HazardInfo.featureNames[i], null);
            }

            this.card.showChooseScreen(this.previousScreen);
        }

    }

    public final void showDefaultTitle() {
        super.showDefaultTitle();
        this.useShortNames = false;
        this.rows.removeAllElements();
        // Full labels are used when "Side of Fairway" and "Fairway Bunker" fit side by side with 8
        // pixels spare; otherwise "200 Marker" is tried, and if that fails neither layout runs and
        // full names stay.
        if (this.baseFont.stringWidth("Side of Fairway") + this.baseFont.stringWidth("Fairway Bunker") + 8 <= this.contentWidth) {
            super.layout("Side of FairwayFairway Bunker", 8);
        } else if (this.baseFont.stringWidth("Side of Fairway") + this.baseFont.stringWidth("200 Marker") + 8 <= this.contentWidth) {
            super.layout("Side of Fairway200 Marker", 8);
            this.useShortNames = true;
        }

        // Three tables give rows 0 to 5: a one-cell header, three label and value rows, and a
        // five-column table with a spacer row and the Save and Cancel cells in columns 1 and 3.
        this.addRow(new ScoreTable(1, 1, this));
        ScoreTable t = new ScoreTable(2, 3, this);
        this.addRow(t);
        if (this.card.isTouchDevice) {
            t.flags[0] = 44;
            t.flags[1] = 44;
            t.flags[2] = 44;
        }

        t.widths[0] = this.baseFont.stringWidth("Side of Fairway");
        if (this.useShortNames) {
            t.widths[1] = this.baseFont.stringWidth("200 Marker");
        } else {
            t.widths[1] = this.baseFont.stringWidth("Fairway Bunker");
        }

        this.updateColumnWidths();
        t = new ScoreTable(5, 2, this);
        this.addRow(t);
        t.widths[3] = this.contentWidth / 2 - 8;
        t.widths[1] = t.widths[3];
        t.widths[2] = 4;
        t.widths[4] = 2;
        t.widths[0] = 2;
        t.flags[0] = 8;
        if (this.card.isTouchDevice) {
            t.flags[1] = 44;
        }

        this.moveCursor(1, 0);
        this.selectedRow = 1;
        this.selectedCol = 1;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands from another displayable come from the choose list.
        if (d != this) {
            // Back before any type is chosen abandons the screen; after one, back keeps that type.
            if (c == this.card.backCommand && this.newPoint.featureType <= 0) {
                this.card.display.setCurrent(this.previousScreen);
                return;
            }

            if (c == this.card.backCommand) {
                this.card.display.setCurrent(this);
            } else if (c != this.card.backCommand) {
                this.newPoint.featureType = this.card.chooseScreen.getSelectedIndex() + 1;
                ScoreTable t = (ScoreTable) this.rows.elementAt(1);
                this.selectedRow = 2;
                this.selectedCol = 1;
                // Flags are zeroed for the types whose value is filled in on save: flags[2] (side)
                // for types 1 and 6 to 8, flags[1] (location) for 6 to 9; another type restores
                // them to 44 on touch devices or rowHeight otherwise, and the selection moves to
                // the first row still asking.
                if (this.newPoint.featureType == 1 || this.newPoint.featureType >= 6 && this.newPoint.featureType <= 8) {
                    t.flags[2] = 0;
                } else if (this.newPoint.featureType > 1 && t.flags[2] == 0) {
                    if (this.card.isTouchDevice) {
                        t.flags[2] = 44;
                    } else {
                        t.flags[2] = this.rowHeight;
                    }
                }

                if (this.newPoint.featureType >= 6 && this.newPoint.featureType <= 9) {
                    t.flags[1] = 0;
                    this.selectedRow = 3;
                } else if (t.flags[1] == 0) {
                    if (this.card.isTouchDevice) {
                        t.flags[1] = 44;
                    } else {
                        t.flags[1] = this.rowHeight;
                    }
                }

                // Depth 2, forced on save for types 6 to 9, is kept only for type 1, so the user
                // must pick again.
                if (this.newPoint.featureType > 1 && this.newPoint.depth == 2) {
                    this.newPoint.depth = 0;
                }

                if (t.flags[1] == 0 && t.flags[2] == 0) {
                    this.selectedRow = 4;
                    this.selectedCol = 0;
                }

                this.selectedTable = 1;
                this.card.display.setCurrent(this);
            }
        } else if (c != this.card.saveCommand && (c != this.card.selectItemCommand || this.selectedRow != 5 || this.selectedCol != 1)) {
            if (this.inEditMode && c == this.card.selectItemCommand) {
                super.confirmEdit();
            } else if (this.inEditMode && c == this.card.cancelCommand) {
                super.cancelEdit();
            } else if (c != this.card.cancelCommand && (c != this.card.selectItemCommand || this.selectedRow != 5 || this.selectedCol != 3)) {
                if (c == this.card.selectItemCommand) {
                    if (this.selectedRow == 1) {
                        this.setCellValue(this.selectedCol, this.selectedRow, 1, false);
                    } else if (this.selectedRow == 2) {
                        this.openInput("Location", 1);
                    } else if (this.selectedRow == 3) {
                        this.openInput("Side of Fairway", 1);
                    }
                } else {
                    this.setCellValue(this.selectedCol, this.selectedRow, 1, false);
                }
            } else {
                this.card.display.setCurrent(this.previousScreen);
            }
        } else {
            // Fields the type does not ask for get 2: side for types 1 and 6 to 8, depth for 6 to
            // 9; a type 9 point still needs a side.
            if (this.newPoint.featureType == 1) {
                this.newPoint.side = 2;
            } else if (this.newPoint.featureType >= 6 && this.newPoint.featureType <= 8) {
                this.newPoint.depth = 2;
                this.newPoint.side = 2;
            } else if (this.newPoint.featureType == 9) {
                this.newPoint.depth = 2;
            }

            // All three values must be positive; otherwise an alert shows and the screen stays
            // open.
            if (this.newPoint.featureType > 0 && this.newPoint.depth > 0 && this.newPoint.side > 0) {
                this.round.courseData.upsertEntry(this.round.courseData.currentHole, this.newPoint.featureType, this.newPoint.depth, this.newPoint.side, this.newPoint.latitude, this.newPoint.longitude, true);
                this.round.courseData.save();
                if (this.card.gpsReceiver != null) {
                    this.card.gpsReceiver.reset();
                }

                this.card.display.setCurrent(this.previousScreen);
            } else {
                this.card.showAlert(-1, "Please fill all fields");
            }
        }

    }

    protected final void onCellAction(int col, int row, int value) {
        this.textAlign = 4;
        if (row == 0) {
            this.fillColor = ScoreEntryCanvas.colorDefault;
            this.textColor = this.colorWhite;
            this.cellText = "Save current location as:";
        } else if (row == 1) {
            // Rows 1 to 3 pair a column 0 label with an enabled value cell whose cellType selects
            // its editor; location uses 23 for type 1 and 26 otherwise.
            if (col == 0) {
                this.fillColor = this.colorBackground;
                this.cellText = "";
            } else {
                this.textAlign = 1;
                this.cellType = 25;
                this.cellEnabled = true;
                this.cellText = this.newPoint.getFeatureName(this.useShortNames);
            }
        } else if (row == 2) {
            if (col == 0) {
                this.fillColor = this.colorBackground;
                this.cellText = "Location";
            } else {
                this.textAlign = 1;
                if (this.newPoint.featureType == 1) {
                    this.cellType = 23;
                } else {
                    this.cellType = 26;
                }

                this.cellEnabled = true;
                this.cellText = this.newPoint.getDepthName();
            }
        } else if (row == 3) {
            if (col == 0) {
                this.fillColor = this.colorBackground;
                this.cellText = "Side of Fairway";
            } else {
                this.textAlign = 1;
                this.cellType = 24;
                this.cellEnabled = true;
                this.cellText = this.newPoint.getSideName();
            }
        } else if (row == 4) {
            // Row 4 is a borderless spacer and cannot be selected.
            this.cellText = "";
            this.fillColor = this.colorWhite;
            this.drawBorder = false;
            this.cellEnabled = false;
        } else if (row == 5) {
            this.drawBorder = true;
            this.textAlign = 1;
            this.borderColor = ScoreEntryCanvas.colorGrayDark;
            this.fillColor = ScoreEntryCanvas.colorGrayLight;
            this.cornerRadius = 1;
            this.prevCell = 1;
            this.cellEnabled = true;
            if (col == 1) {
                this.cellText = "Save";
            } else if (col == 3) {
                this.cellText = "Cancel";
            } else {
                this.drawBorder = false;
                this.fillColor = this.colorWhite;
                this.cornerRadius = 0;
                this.cellEnabled = false;
            }
        }

    }

    protected final int setCellValue(int col, int row, int value, boolean selectedChanged) {
        // Row 1 reopens the list with the current type preselected (index type - 1); rows 2 and 3
        // store the value as depth and side. Always returns 2.
        if (row == 1) {
            this.card.newChooseScreen(0, "Location", this);

            for (int i = 1; i < HazardInfo.featureNames.length; i++) {
                this.card.chooseScreen.append(HazardInfo.featureNames[i], null);
            }

            if (this.newPoint.featureType > 0) {
                this.card.chooseScreen.setSelectedIndex(this.newPoint.featureType - 1, true);
            }

            this.card.showChooseScreen(this.previousScreen);
        } else if (row == 2) {
            this.newPoint.depth = value;
        } else if (row == 3) {
            this.newPoint.side = value;
        }

        return 2;
    }

    protected final void onEditModeChanged(boolean inEditMode) {
        // Removing all three first adds each once per change: cancel always, select when
        // displayOptions[20] is 0 or while editing, save only outside edit mode.
        this.removeCommand(this.card.cancelCommand);
        this.removeCommand(this.card.selectItemCommand);
        this.removeCommand(this.card.saveCommand);
        this.addCommand(this.card.cancelCommand);
        if (this.card.displayOptions[20] == 0 || inEditMode) {
            this.addCommand(this.card.selectItemCommand);
        }

        if (!inEditMode) {
            this.addCommand(this.card.saveCommand);
        }

    }
}
