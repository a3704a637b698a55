/*
 * Edits a copy of the card's 14 key bindings and its device type in a two-column table, writing
 * them back and saving settings only on the save command, while cancel discards the copy. The
 * index onCellAction calls col, which selectedRow follows, picks an item: 1 is the full-QWERTY
 * toggle and 3 to 16 are bindings 0 to 13 (digit keys 0 to 9, next hole, previous hole, lock keys,
 * GPS). A key pressed while a binding is selected is stored as its character.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class KeyboardSettingsScreen extends ScoreEntryCanvas implements CommandListener {
    private Displayable returnScreen;
    private char[] keyBindings;
    private short editedDeviceType;

    public KeyboardSettingsScreen(MScoreCard card, Displayable parent) {
        super(card);
        this.keyBindings = new char[14];

        for (int i = 0; i < this.keyBindings.length; i++) {
            this.keyBindings[i] = card.keyMapping[i];
        }

        this.editedDeviceType = card.deviceType;
        this.returnScreen = parent;
        this.addCommand(card.saveCommand);
        this.addCommand(card.cancelCommand);
        this.setCommandListener(this);
        this.showDefaultTitle();
    }

    public final void showDefaultTitle() {
        super.showDefaultTitle();
        this.cellFont = this.baseFont;
        this.rows.removeAllElements();
        ScoreTable t;
        (t = new ScoreTable(2, 17, this)).widths[0] = this.baseFont.stringWidth("Full qwerty keyboard") + 2;
        t.widths[1] = this.baseFont.stringWidth("default") + 2;
        this.setScroll(3, 0);
        this.addRow(t);
        this.updateColumnWidths();
        t.flags[0] = 0;
        t.flags[1] = 0;
        this.selectedRow = 3;
        this.selectedCol = 1;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c != card.saveCommand && c != card.cancelCommand) {
            if (c == card.selectItemCommand && selectedRow == 1) {
                openSetValue(-1);
            }
        } else {
            if (c == card.saveCommand) {
                for (int i = 0; i < this.keyBindings.length; i++) {
                    card.keyMapping[i] = this.keyBindings[i];
                }

                card.deviceType = editedDeviceType;
                card.saveSettings();
            }

            // Save and cancel both set screenState to 21 and return to the screen given to the
            // constructor.
            card.screenState = 21;
            card.display.setCurrent(returnScreen);
        }
    }

    protected final void onCellAction(int row, int col, int value) {
        cellType = 3;
        // Only the value side (row 1) of the toggle and of the bindings can be selected.
        if ((col == 1 || col > 2) && row == 1) {
            cellEnabled = true;
        }

        if (row == 0) {
            textAlign = 4;
            fillColor = colorBackground;
        }

        if (col == 0) {
            fillColor = colorDefault;
            textColor = colorWhite;
            if (row == 0) {
                cellText = "Setting";
            } else if (row == 1) {
                cellText = "Value";
            }
        }

        if (col == 1) {
            if (row == 0) {
                cellText = "Full QWERTY Keyboard";
            }

            if (row == 1) {
                cellType = 17;
                // Type 2 shows an empty value and any other shows "yes"; setCellValue flips it.
                if (editedDeviceType == 2) {
                    cellText = "";
                } else {
                    cellText = "yes";
                }
            }
        }

        if (col == 2) {
            fillColor = colorDefault;
            textColor = colorWhite;
            if (row == 0) {
                cellText = "Action";
            } else if (row == 1) {
                cellText = "Key";
            }
        } else if (row == 0) {
            if (col == 13) {
                cellText = "Next Hole";
            } else if (col == 14) {
                cellText = "Prev Hole";
            } else if (col == 15) {
                cellText = "Lock Keys";
            } else if (col == 16) {
                cellText = "GPS on/off";
            } else if (col > 2 && col < 13) {
                cellText = (new StringBuffer()).append("").append(col - 3).toString();
            }
        } else if (col > 2 && row == 1) {
            // Binding 0 shows a grey "default"; codes 10 and 13 show "enter", tab and space by
            // name, anything else as the character.
            if (this.keyBindings[col - 3] > 0) {
                if ((this.keyBindings[col - 3] != 10) && (this.keyBindings[col - 3] != '\r')) {
                    if (this.keyBindings[col - 3] == '\t') {
                        cellText = "tab";
                    } else if (this.keyBindings[col - 3] == ' ') {
                        cellText = "space";
                    } else {
                        cellText = String.valueOf(this.keyBindings[col - 3]);
                    }
                } else {
                    cellText = "enter";
                }
            } else {
                textColor = ScoreEntryCanvas.colorGrayDark;
                cellText = "default";
            }
        }

    }

    protected final void keyPressed(int key) {
        // Keys other than # and *, coded below KEY_NUM1 and mapped to a game action other than
        // FIRE, move the selection instead of being bound.
        if (key != KEY_POUND && key != KEY_STAR && key < KEY_NUM1 && getGameAction(key) > 0 && getGameAction(key) != FIRE) {
            super.keyPressed(key);
            return;
        }

        // The fire action clears the binding of the selected action
        if (getGameAction(key) > 0 && getGameAction(key) == FIRE) {
            // On the toggle item FIRE goes to the superclass instead of clearing.
            if (selectedRow == 1) {
                super.keyPressed(key);
                return;
            }

            key = 0;
        }

        // A key already bound to the item unbinds it; otherwise it is first removed from every
        // other binding, so each key serves one action, then stored. Pressing 'n' on Next Hole
        // (binding 10) stores 'n'; pressing it again restores "default".
        if (selectedRow >= 3) {
            if (this.keyBindings[selectedRow - 3] == (char) key) {
                this.keyBindings[selectedRow - 3] = 0;
            } else {
                for (int k = 0; k < this.keyBindings.length; k++) {
                    if (this.keyBindings[k] == (char) key) {
                        this.keyBindings[k] = 0;
                    }
                }

                this.keyBindings[selectedRow - 3] = (char) key;
            }
        }

        this.repaint();
    }

    protected final int setCellValue(int row, int col, int value, boolean selectedChanged) {
        super.setCellValue(row, col, value, selectedChanged);
        if (col == 1) {
            // Any type other than 2 becomes 2, and 2 becomes 1.
            if (this.editedDeviceType == 2) {
                this.editedDeviceType = 1;
            } else {
                this.editedDeviceType = 2;
            }
        }

        return 0;
    }
}
