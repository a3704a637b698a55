import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ShotLocationScreen extends ScoreEntryCanvas implements CommandListener {
    private GameRound settingsScreen;
    private ScoreEntryCanvas previousScreen;
    private HazardInfo pendingShot2;
    private boolean with200Marker = false;
    private int selectedTable;

    public ShotLocationScreen(MScoreCard card, GameRound settingsScreen, ScoreEntryCanvas parentScreen) {
        super(card);
        this.settingsScreen = settingsScreen;
        this.previousScreen = parentScreen;
        this.setFullScreenMode(card.fullScreen);
        this.pendingShot2 = new HazardInfo();
        this.pendingShot2.latitude = card.gpsReceiver.getLatitude();
        this.pendingShot2.longitude = card.gpsReceiver.getLongitude();
        this.wrapRows = false;
        this.onEditModeChanged(false);
        this.setCommandListener(this);
        this.showDefaultTitle();
    }

    protected final void showNotify() {
        super.showNotify();
        if (this.pendingShot2.featureType <= 0) {
            this.card.newChooseScreen(0, "Location", this);
            this.card.chooseScreen.setCommandListener(this);

            for (int i = 1; i < HazardInfo.featureNames.length; i++) {
                this.card.chooseScreen.append(HazardInfo.featureNames[i], null);
            }

            this.card.showChooseScreen(this.previousScreen);
        }

    }

    public final void showDefaultTitle() {
        super.showDefaultTitle();
        this.with200Marker = false;
        this.rows.removeAllElements();
        if (this.baseFont.stringWidth("Side of Fairway") + this.baseFont.stringWidth("Fairway Bunker") + 8 <= this.contentWidth) {
            super.layout("Side of FairwayFairway Bunker", 8);
        } else if (this.baseFont.stringWidth("Side of Fairway") + this.baseFont.stringWidth("200 Marker") + 8 <= this.contentWidth) {
            super.layout("Side of Fairway200 Marker", 8);
            this.with200Marker = true;
        }

        this.addRow(new ScoreTable(1, 1, this));
        ScoreTable t = new ScoreTable(2, 3, this);
        this.addRow(t);
        if (this.card.isTouchDevice) {
            t.flags[0] = 44;
            t.flags[1] = 44;
            t.flags[2] = 44;
        }

        t.widths[0] = this.baseFont.stringWidth("Side of Fairway");
        if (this.with200Marker) {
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
        if (d != this) {
            if (c == this.card.backCommand && this.pendingShot2.featureType <= 0) {
                this.card.display.setCurrent(this.previousScreen);
                return;
            }

            if (c == this.card.backCommand) {
                this.card.display.setCurrent(this);
            } else if (c != this.card.backCommand) {
                this.pendingShot2.featureType = this.card.chooseScreen.getSelectedIndex() + 1;
                ScoreTable t = (ScoreTable) this.rows.elementAt(1);
                this.selectedRow = 2;
                this.selectedCol = 1;
                if (this.pendingShot2.featureType == 1 || this.pendingShot2.featureType >= 6 && this.pendingShot2.featureType <= 8) {
                    t.flags[2] = 0;
                } else if (this.pendingShot2.featureType > 1 && t.flags[2] == 0) {
                    if (this.card.isTouchDevice) {
                        t.flags[2] = 44;
                    } else {
                        t.flags[2] = this.rowHeight;
                    }
                }

                if (this.pendingShot2.featureType >= 6 && this.pendingShot2.featureType <= 9) {
                    t.flags[1] = 0;
                    this.selectedRow = 3;
                } else if (t.flags[1] == 0) {
                    if (this.card.isTouchDevice) {
                        t.flags[1] = 44;
                    } else {
                        t.flags[1] = this.rowHeight;
                    }
                }

                if (this.pendingShot2.featureType > 1 && this.pendingShot2.depth == 2) {
                    this.pendingShot2.depth = 0;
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
            if (this.pendingShot2.featureType == 1) {
                this.pendingShot2.side = 2;
            } else if (this.pendingShot2.featureType >= 6 && this.pendingShot2.featureType <= 8) {
                this.pendingShot2.depth = 2;
                this.pendingShot2.side = 2;
            } else if (this.pendingShot2.featureType == 9) {
                this.pendingShot2.depth = 2;
            }

            if (this.pendingShot2.featureType > 0 && this.pendingShot2.depth > 0 && this.pendingShot2.side > 0) {
                this.settingsScreen.courseData.upsertEntry(this.settingsScreen.courseData.currentHole, this.pendingShot2.featureType, this.pendingShot2.depth, this.pendingShot2.side, this.pendingShot2.latitude, this.pendingShot2.longitude, true);
                this.settingsScreen.courseData.save();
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
            this.fillColor = 0;
            this.textColor = this.colorWhite;
            this.cellText = "Save current location as:";
        } else if (row == 1) {
            if (col == 0) {
                this.fillColor = this.colorBackground;
                this.cellText = "";
            } else {
                this.textAlign = 1;
                this.cellType = 25;
                this.cellEnabled = true;
                this.cellText = this.pendingShot2.getFeatureName(this.with200Marker);
            }
        } else if (row == 2) {
            if (col == 0) {
                this.fillColor = this.colorBackground;
                this.cellText = "Location";
            } else {
                this.textAlign = 1;
                if (this.pendingShot2.featureType == 1) {
                    this.cellType = 23;
                } else {
                    this.cellType = 26;
                }

                this.cellEnabled = true;
                this.cellText = this.pendingShot2.getDepthName();
            }
        } else if (row == 3) {
            if (col == 0) {
                this.fillColor = this.colorBackground;
                this.cellText = "Side of Fairway";
            } else {
                this.textAlign = 1;
                this.cellType = 24;
                this.cellEnabled = true;
                this.cellText = this.pendingShot2.getSideName();
            }
        } else if (row == 4) {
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
        if (row == 1) {
            this.card.newChooseScreen(0, "Location", this);

            for (int i = 1; i < HazardInfo.featureNames.length; i++) {
                this.card.chooseScreen.append(HazardInfo.featureNames[i], null);
            }

            if (this.pendingShot2.featureType > 0) {
                this.card.chooseScreen.setSelectedIndex(this.pendingShot2.featureType - 1, true);
            }

            this.card.showChooseScreen(this.previousScreen);
        } else if (row == 2) {
            this.pendingShot2.depth = value;
        } else if (row == 3) {
            this.pendingShot2.side = value;
        }

        return 2;
    }

    protected final void onEditModeChanged(boolean inEditMode) {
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
