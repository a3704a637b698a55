/*
 * Shows and edits the settings of one side game in a round: the wager, option flags, the handicap
 * mode, and each player's participation and handicap. showDefaultTitle builds the row tables,
 * onCellAction fills each cell as it is drawn, and setCellValue writes edits back. commandAction
 * routes edits to list screens or inline editors, and handles Save and Cancel. All state lives in
 * the shared match arrays gameStakes, gameFlags and gameSettings, indexed by gameIndex. Save
 * persists them through match.save, and Cancel throws them away by reloading the stored record.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PlayerSettingsForm extends ScoreEntryCanvas implements CommandListener {
    /**
     * Indexed by match.getGameMode(gameIndex), so only modes 0 to 3 have a label.
     */
    private String[] hcpModeLabels = new String[] {"no", "full", "diff", "value"};
    private GameRound match;
    private SidegameScreen parentScreen;
    private int gameIndex;

    public PlayerSettingsForm(MScoreCard card, GameRound match, int gameIndex, SidegameScreen parentScreen) {
        super(card);
        this.match = match;
        this.parentScreen = parentScreen;
        this.gameIndex = gameIndex;
        this.setFullScreenMode(card.fullScreen);
        this.wrapRows = false;
        // A missing or negative wager is raised to 1 before the first draw, so the Wager cell
        // never opens at zero.
        if (match.gameStakes[gameIndex] <= 0) {
            match.gameStakes[gameIndex] = 1;
        }
        // Installs the non-editing command set before the listener is attached.
        onEditModeChanged(false);
        setCommandListener(this);
        showDefaultTitle();
    }

    public final void showDefaultTitle() {
        super.showDefaultTitle();
        rows.removeAllElements();
        int rowValue = rowHeight;
        if (card.isTouchDevice) {
            rowValue = 44;
        }
        addRow(new ScoreTable(1, 1, this));
        ScoreTable table = new ScoreTable(2, 5, this);
        addRow(table);
        // Table rows 0 to 4 are screen rows 1 to 5 (Wager, Carryover, Par to Win, Point diff,
        // Hcp), so Wager always shows and the rest start hidden.
        table.flags[0] = rowValue;
        for (int i = 1; i < table.rowCount; i++) {
            table.flags[i] = 0;
        }
        // Only the option rows that apply to this game are shown
        switch (gameIndex) {
            // For example, game 0 shows Wager, Carryover, Par to Win and Hcp, while game 1 shows
            // only Wager and Hcp; an index outside 0 to 4 leaves Wager alone.
            case 0:
                table.flags[4] = rowValue;
                table.flags[2] = rowValue;
                table.flags[1] = rowValue;
                break;
            case 1:
                table.flags[4] = rowValue;
                break;
            case 2:
                table.flags[4] = rowValue;
                table.flags[3] = rowValue;
                break;
            case 3:
                table.flags[4] = rowValue;
                break;
            case 4:
                table.flags[4] = rowValue;
                table.flags[3] = rowValue;
                break;
        }
        // One header row plus one row per player, all at the same height.
        ScoreTable hcpTable = new ScoreTable(3, match.playerCount + 1, this);
        addRow(hcpTable);
        for (int i = 0; i < hcpTable.rowCount; i++) {
            hcpTable.flags[i] = rowValue;
        }
        // Each column starts at the width of its widest fixed label before updateColumnWidths
        // adjusts it.
        hcpTable.widths[0] = baseFont.stringWidth("Carryover");
        hcpTable.widths[1] = baseFont.stringWidth("yes");
        hcpTable.widths[2] = baseFont.stringWidth("Hcp");
        updateColumnWidths();
        // The two-column settings table copies the player table's widths so the columns line up,
        // with its value column spanning both In and Hcp.
        table.widths[0] = hcpTable.widths[0];
        table.widths[1] = hcpTable.widths[1] + hcpTable.widths[2];
        ScoreTable footerTable = new ScoreTable(5, 2, this);
        addRow(footerTable);
        // Five columns give margin, Save, gap, Cancel, margin; with contentWidth 240 each button
        // is 112 wide, totalling 2+112+4+112+2 = 232.
        footerTable.widths[1] = footerTable.widths[3] = contentWidth / 2 - 8;
        footerTable.widths[4] = 2;
        footerTable.widths[0] = 2;
        footerTable.widths[2] = 4;
        // Footer row 0 is an 8-high spacer above the button row.
        footerTable.flags[0] = 8;
        if (card.isTouchDevice) {
            footerTable.flags[1] = 44;
        }
        setScroll(1, 0);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A command from another screen is the result of a list opened by openInput; Cancel skips
        // storing it, and control always returns to this form.
        if (displayable != this) {
            if (command != card.cancelCommand) {
                if (selectedRow == 1) {
                    List list = (List) displayable;
                    // The chosen list entry is parsed as the wager and narrowed to short to fit
                    // gameStakes.
                    match.gameStakes[gameIndex] = (short) Integer.parseInt(list.getString(list.getSelectedIndex()));
                } else if (selectedRow == 5) {
                    // Stores the mode as a digit character, the same encoding setCellValue uses
                    // for row 5.
                    match.gameFlags[gameIndex][0] = (char) ('0' + card.chooseScreen.getSelectedIndex());
                } else {
                    super.commandAction(command, displayable);
                }
            }
            card.display.setCurrent(this);
        } else if (inEditMode && command == card.selectItemCommand) {
            confirmEdit();
        } else if (inEditMode && command == card.cancelCommand) {
            cancelEdit();
        } else if (command == card.selectItemCommand && selectedRow < match.playerCount + 8) {
            if (selectedRow == 1) {
                openInput("Wager:", 1);
            } else if (selectedRow == 5) {
                openInput("Hcp option:", match.getGameMode(gameIndex));
            } else {
                openSetValue(-1);
            }
        } else if (command != card.saveCommand && (command != card.selectItemCommand || selectedRow != match.playerCount + 8 || selectedCol != 1)) {
            if (command == card.cancelCommand || (command == card.selectItemCommand && selectedRow == match.playerCount + 8 && selectedCol == 3)) {
                // Discards unsaved changes by reloading the stored record, then returns straight
                // to parentScreen if stakes remain, otherwise steps back.
                match.loadRecord(match.recordId);
                if (match.hasStakes(-1)) {
                    card.display.setCurrent(parentScreen);
                    return;
                }
                parentScreen.goBack();
            }
        } else if (gameIndex != 1 || match.countGamePlayers(1) == 2 || match.countGamePlayers(1) == 4) {
            match.save(true, false);
            parentScreen.resetCellState();
            parentScreen.goBack();
        } else {
            card.showAlert(17, null);
        }
    }

    /**
     * Drawing callback: part is the column and row the screen row, and it sets the cell text,
     * colours, type and enabled state. Rows run: 0 title, 1 to 5 settings, 6 header, 7 to
     * playerCount+6 players, playerCount+7 spacer, playerCount+8 buttons.
     */
    protected final void onCellAction(int part, int row, int extra) {
        if (part == 0) {
            textAlign = 4;
            fillColor = colorBackground;
        } else if (part == 2) {
            fillColor = colorBackground;
        }
        // Column 1 is editable on every settings and player row; the header row is excluded.
        if (row > 0 && row != 6 && part == 1) {
            cellEnabled = true;
        }
        if (row == 0) {
            fillColor = colorDefault;
            textColor = colorWhite;
            cellText = GameRound.gameTitles[gameIndex];
        } else if (row == 1) {
            if (part == 0) {
                cellText = "Wager";
            } else if (part == 1) {
                cellType = 11;
                cellText = Integer.toString(match.gameStakes[gameIndex]);
            }
        } else if (row == 2) {
            if (part == 0) {
                cellText = "Carryover";
            } else if (part == 1) {
                cellType = 22;
                // gameFlags holds the handicap mode at index 0 and yes/no flags at 1 to 3, so
                // settings row r reads index r-1.
                if (match.gameFlags[gameIndex][1] == '1') {
                    cellText = "yes";
                } else {
                    cellText = "no";
                }
            }
        } else if (row == 3) {
            if (part == 0) {
                cellText = "Par to Win";
            } else if (part == 1) {
                cellType = 22;
                if (match.gameFlags[gameIndex][2] == '1') {
                    cellText = "yes";
                } else {
                    cellText = "no";
                }
            }
        } else if (row == 4) {
            if (part == 0) {
                cellText = "Point diff";
            } else if (part == 1) {
                cellType = 22;
                if (match.gameFlags[gameIndex][3] == '1') {
                    cellText = "yes";
                } else {
                    cellText = "no";
                }
            }
        } else if (row == 5) {
            if (part == 0) {
                cellText = "Hcp";
            } else if (part == 1) {
                cellType = 21;
                cellText = hcpModeLabels[match.getGameMode(gameIndex)];
            }
        } else if (row == 6) {
            cellEnabled = false;
            fillColor = colorDefault;
            textColor = colorWhite;
            if (part == 0) {
                cellText = "Player";
            } else if (part == 1) {
                cellText = "In";
            } else if (part == 2) {
                cellText = "Hcp";
            }
        } else if (row < 7 || row >= 7 + match.playerCount) {
            if (row == match.playerCount + 7) {
                cellText = "";
                fillColor = colorWhite;
                this.drawBorder = false;
                cellEnabled = false;
            } else if (row == match.playerCount + 8) {
                // Button row: Save in column 1, Cancel in column 3
                this.drawBorder = true;
                textAlign = 1;
                borderColor = colorGrayDark;
                fillColor = colorGrayLight;
                cornerRadius = 1;
                prevCell = 1;
                cellEnabled = true;
                if (part == 1) {
                    cellText = "Save";
                } else if (part == 3) {
                    cellText = "Cancel";
                } else {
                    this.drawBorder = false;
                    fillColor = colorWhite;
                    cornerRadius = 0;
                    cellEnabled = false;
                }
            }
        } else {
            int hcpMode;
            if (row == 7) {
                prevCell = 1;
            }
            if (row == match.playerCount + 6) {
                nextCell = 1;
            }
            if (part == 0) {
                // Player rows map to players[row - 7] and are numbered from 1, so row 7 shows "1.
                // " plus the short name.
                cellText = new StringBuffer().append(row - 6).append(". ").append(match.players[row - 7].shortName).toString();
            } else if (part == 1) {
                cellType = 22;
                if (match.gameSettings[gameIndex][row - 7] == '1') {
                    cellText = "yes";
                } else {
                    cellText = "no";
                }
            } else if (part == 2) {
                hcpMode = match.getGameMode(gameIndex);
                if (hcpMode == 1) {
                    // Mode 1 shows each player's full course handicap.
                    byte roundValue = match.players[row - 7].courseHandicap;
                    cellText = new StringBuffer().append("").append(roundValue).toString();
                } else if (hcpMode == 2) {
                    // Difference to the lowest value among participating players
                    byte minRound = 100;
                    // Non-participants are skipped when finding the minimum. Example: participants
                    // with 12 and 18 show 0 and 6. A participating row's own handicap bounds the
                    // minimum, so the difference is never negative.
                    for (int idx = 0; idx < match.playerCount; idx++) {
                        if (match.gameSettings[gameIndex][idx] == '1' && match.players[idx].courseHandicap < minRound) {
                            minRound = match.players[idx].courseHandicap;
                        }
                    }
                    if (match.gameSettings[gameIndex][row - 7] != '1') {
                        cellText = "-";
                        return;
                    }
                    int diff = match.players[row - 7].courseHandicap - minRound;
                    cellText = new StringBuffer().append("").append(diff).toString();
                } else if (hcpMode == 3) {
                    // Mode 3 makes the per-game handicap editable; getHandicap is passed the
                    // 1-based player number row - 6.
                    cellEnabled = true;
                    if (match.gameSettings[gameIndex][row - 7] == '1') {
                        fillColor = colorWhite;
                        cellType = 14;
                        cellText = new StringBuffer().append("").append(match.getHandicap(gameIndex, row - 6)).toString();
                    } else {
                        cellText = "-";
                    }
                } else {
                    // Mode 0, and any unknown mode, shows "-".
                    cellText = "-";
                }
            }
        }
    }

    /**
     * Applies an edited value to the match and returns 1, or a non-positive result from the
     * superclass editor.
     */
    protected final int setCellValue(int part, int row, int value, boolean commit) {
        int result = 1;
        if (row == 1) {
            result = super.setCellValue(part, row, value, commit);
            // pendingShot carries the number typed in the superclass editor; a negative value with
            // nothing positive pending clears the wager to 0.
            if (value < 0 && pendingShot <= 0) {
                match.gameStakes[gameIndex] = 0;
            } else {
                match.gameStakes[gameIndex] = (short) pendingShot;
            }
            if (result > 0) {
                result = 1;
            }
        } else if (row >= 2 && row <= 4) {
            // A positive value turns a '0' flag on. On an already-set flag, non-touch devices
            // toggle it back to '0', while touch devices keep '1'. A non-positive value always
            // clears it.
            if (value > 0 && match.gameFlags[gameIndex][row - 1] == '0') {
                match.gameFlags[gameIndex][row - 1] = '1';
            } else if (value <= 0 || !card.isTouchDevice) {
                match.gameFlags[gameIndex][row - 1] = '0';
            }
        } else if (row == 5) {
            // Only modes 0 to 3 are stored, matching the four labels in hcpModeLabels.
            if (value < 4) {
                match.gameFlags[gameIndex][0] = (char) (value + 48);
            }
        } else if (row > 6) {
            if (part == 1) {
                // Participation flags use the same toggle rule, one character per player starting
                // at index row - 7.
                if (value > 0 && match.gameSettings[gameIndex][row - 7] == '0') {
                    match.gameSettings[gameIndex][row - 7] = '1';
                } else if (value <= 0 || !card.isTouchDevice) {
                    match.gameSettings[gameIndex][row - 7] = '0';
                }
            } else {
                result = super.setCellValue(part, row, value, commit);
                if (result > 0) {
                    result = 1;
                }
                // Handicap is stored as two digits per player after the participation flags
                String text = new StringBuffer().append("").append(pendingShot).toString();
                if (pendingShot >= 10) {
                    match.gameSettings[gameIndex][5 + 2 * (row - 7)] = text.charAt(0);
                    match.gameSettings[gameIndex][6 + 2 * (row - 7)] = text.charAt(1);
                } else {
                    match.gameSettings[gameIndex][5 + 2 * (row - 7)] = '0';
                    match.gameSettings[gameIndex][6 + 2 * (row - 7)] = text.charAt(0);
                }
            }
        }
        return result;
    }

    protected final void onEditModeChanged(boolean editing) {
        // Removing all three commands first keeps them from duplicating and fixes the order they
        // are added in.
        removeCommand(card.cancelCommand);
        removeCommand(card.selectItemCommand);
        removeCommand(card.saveCommand);
        addCommand(card.cancelCommand);
        // Select is always shown while editing; outside editing it depends on display option 20,
        // and Save appears only when not editing.
        if (card.displayOptions[20] == 0 || editing) {
            addCommand(card.selectItemCommand);
        }
        if (!editing) {
            addCommand(card.saveCommand);
        }
    }
}
