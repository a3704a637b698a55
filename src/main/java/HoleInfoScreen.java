import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Hole view of a round: shows and edits strokes, putts, fairways, clubs,
// penalties, saves, long drive, greenies and Nassau for one hole, together
// with the GPS distance row. The same screen also shows the round statistics
// (statsMode = true), where the cycle key switches between the front nine,
// the back nine and all 18 holes.

public final class HoleInfoScreen extends ScoreEntryCanvas
    implements CommandListener {

    /**
     * Selects the statistics layout or the hole layout. onCellAction, paintExtras,
     * onEditModeChanged, onCycle and showDefaultTitle all branch on it, and the statistics and
     * hole-view command handlers flip it before the layout is rebuilt or redrawn.
     */
    private boolean statsMode;
    /**
     * The round being shown and edited. Every hole-view cell reads and writes its players'
     * per-hole arrays at index currentHole - 1, so currentHole must stay within 1..18. The
     * constructor, the next/prev handlers and the goto list keep it in that range.
     */
    private GameRound round;
    /**
     * Display text of the round date, formatted in the constructor and again after the Round Info
     * form is saved. The date cell and the sidebar draw it without formatting it again.
     */
    private String dateText = "";

    // -- Hole navigation commands --
    private Command nextHoleCommand  = new Command("Next Hole", Command.SCREEN, 0);
    /**
     * Command priorities 0, 4, 9 and 13 order the hole navigation and round info commands among
     * the screen commands. A lower value is more important in MIDP.
     */
    private Command prevHoleCommand  = new Command("Prev Hole", Command.SCREEN, 4);
    private Command gotoHoleCommand  = new Command("Goto Hole", Command.SCREEN, 9);

    // -- Round info (date + comment) --
    private Command editRoundInfoCommand = new Command("Edit Round Info", Command.SCREEN, 13);

    // -- Statistics display range --
    private byte startHole = 1;
    /**
     * Inclusive hole range summed by the statistics rows. setCellValue rotates it among 1..18,
     * 1..9 and 10..18, and the label cell of cell row 3 names the range by testing startHole == 10
     * and endHole == 9.
     */
    private byte endHole   = 18;

    /**
     * Both fonts are assigned the same entry of fonts in showDefaultTitle. They stay null until
     * that first layout, which the constructor runs before any paint can use them.
     */
    private Font holeFont;
    private Font bodyFont;

    /**
     * Created on the first lock command and reused for later locks. The unlock command that calls
     * into it is only offered while alertActive is set, and the lock handler sets that flag in the
     * same step that creates this canvas.
     */
    private SwipeHintCanvas hintCanvas = null;

    // Scratch buffers passed to the skins computation.
    private char[] skinFlags = {'1', '1', '1', '1', '1'};
    /**
     * Scratch arrays handed to computeSkins for each statistics 'Holes won' cell. All five flags
     * start as '1' and all five counts as 0.
     */
    private int[]  skinWins  = {0, 0, 0, 0, 0};

    // Club codes: woods, irons and wedges.
    public static String[] clubCodes = {"", "W1", "W2", "W3", "W4", "W5", "W6", "W7", "I1", "I2", "I3", "I4", "I5", "I6",
            "I7", "I8", "I9", "PW", "GW", "SW", "LW"};

    /**
     * Builds the screen for one round in either mode. It picks the sidebar width and title, clamps
     * currentHole, lays out the rows through showDefaultTitle and hooks up GPS if a receiver is
     * already running.
     */
    public HoleInfoScreen(MScoreCard card, GameRound round, boolean statsMode) {
        super(card);

        if (statsMode) {
            // The statistics view has no sidebar, so the table gets the full width. The hole view
            // reserves 88 pixels, the same value the holeViewCommand handler restores.
            sideBarWidth = 0;
            title = "STATISTICS";
        } else {
            sideBarWidth = 88;
            title = "HOLE VIEW";
        }

        this.round = round;
        // Formats roundDate once for display. The Round Info save path repeats the same call with
        // the same mode argument 1.
        dateText   = card.getDateStr(this.round.roundDate, 1);

        // If no valid hole is set, start at hole 1.
        if (this.round.courseData.currentHole <= 0 || this.round.courseData.currentHole > 18) {
            // An unset or out-of-range hole becomes 1, because all per-hole array accesses use
            // currentHole - 1. For example, a stored 0 would otherwise index -1.
            this.round.courseData.currentHole = 1;
        }

        // Must be set before showDefaultTitle runs on the next lines, because the layout reads
        // this field to choose between the statistics rows and the hole rows.
        this.statsMode = statsMode;
        setFullScreenMode(card.fullScreen);
        showDefaultTitle();
        setCommandListener(this);

        // If a GPS session is already connected, wire up this canvas.
        if (card.gpsReceiver != null) {
            card.GPSCanvas = this;
            // flags[0] of a ScoreTable holds that row's height. A positive value shows the GPS row
            // and 0 hides it; paint and showDefaultTitle read and write it the same way. Only the
            // hole view shows the row.
            if (!statsMode) {
                // Show the GPS status row immediately.
                ((ScoreTable) rows.elementAt(2)).flags[0] = rowHeight;
            }
        }
    }

    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------

    protected final void showNotify() {
        super.showNotify();
        // Re-register for GPS callbacks each time the screen is shown again.
        if (card.gpsReceiver != null) {
            // Sets GPSCanvas to this screen again whenever it returns to the display, so the field
            // points here after other screens were shown in between.
            card.GPSCanvas = this;
        }
    }

    //--------------------------------------------------------------------------
    // Commands
    //--------------------------------------------------------------------------

    public final void commandAction(Command c, Displayable s) {
        // Every command clears longPressFlag first. Only the next and previous hole handlers set
        // it back to 1 before repainting.
        longPressFlag = 0;

        // -- Lock-screen hint overlay dismissed --
        if (s == hintCanvas) {
            // Dismissing the hint overlay ends the lock. The hint timer is stopped, this canvas is
            // shown again, alertActive is cleared, and onEditModeChanged(false) replaces the lone
            // unlock command with the normal command set.
            hintCanvas.hintTimer.cancel();
            card.display.setCurrent(this);
            setFullScreenMode(card.fullScreen);
            alertActive = false;
            onEditModeChanged(false);
            return;
        }

        // -- Shared goto-hole chooseScreen --
        if (s == card.chooseScreen) {
            // Back simply returns to this canvas. Other choices are handled here only for the
            // 'Goto Hole' list; chooseScreen is shared, so lists with any other title go to the
            // base class.
            if (c != card.backCommand) {
                // The list is filled with the strings 1 to 18 in order, so parsing the selected
                // text always yields a hole within 1..18.
                if (card.chooseScreen.getTitle().equals("Goto Hole")) {
                    // The list item text is the hole number (1..18).
                    round.courseData.currentHole =
                        Integer.parseInt(card.chooseScreen.getString(card.chooseScreen.getSelectedIndex()));
                    // Reset GPS proximity data when jumping to a new hole.
                    if (card.gpsReceiver != null) {
                        // Resets the receiver on a hole jump, the same way the next and previous
                        // handlers do after changing currentHole.
                        card.gpsReceiver.reset();
                    }
                } else {
                    super.commandAction(c, s);
                }
            }
            card.display.setCurrent(this);
            return;
        }

        // -- Inline confirmation alerts and forms --
        if (s != this) {
            if (c == card.yesCommand) {
                // Only the yes command of an Alert reaches this cast. The 'Quit Round?' title is
                // tested first; the two GPS alerts are told apart by the cursor column instead of
                // the title.
                Alert alert = (Alert) s;

                if (alert.getTitle().equals("Quit Round?")) {
                    card.showRounds(round.startTime);
                    return;
                } else if (selectedCol == 0) {
                    // Column 0 is the GPS status cell, so yes on its alert turns GPS off. Columns
                    // 1 to 3 are front, middle and back of the green, and yes stores the current
                    // position for that column.
                    card.stopGPS();
                } else {
                    // Store GPS coordinates for the chosen location (front/middle/back).
                    round.courseData.upsertEntry(round.courseData.currentHole, 1,
                        selectedCol, 2,
                        card.gpsReceiver.getLatitude(),
                        card.gpsReceiver.getLongitude(), true);
                    // After upsertEntry has recorded the receiver's latitude and longitude for
                    // this hole with selectedCol as one of its arguments, the course data is
                    // written out and the receiver reset before the screen is repainted.
                    round.courseData.save();
                    card.gpsReceiver.reset();
                    repaint();
                }
            } else if (c == card.saveCommand) {
                // Forms reach here with saveCommand. Only the 'Round Info' form from the
                // editRoundInfoCommand handler is read: item 0 is its DateField and item 1 its
                // comment TextField.
                Form f = (Form) s;
                if (f.getTitle().equals("Round Info")) {
                    // Convert the DateField back to a yyyyMMddHHmm long.
                    round.setDate(Long.parseLong(
                        card.getDateStr(((DateField) f.get(0)).getDate().getTime(), -4)));
                    // dateText is reformatted from round.roundDate after setDate has run, so the
                    // shown date comes from the stored value. save(true, false) then persists date
                    // and notes.
                    dateText = card.getDateStr(round.roundDate, 1);
                    round.notes = ((TextField) f.get(1)).getString();
                    round.save(true, false);
                }
            }
            // Any other command on an alert or form, including cancel or no, just returns to this
            // canvas without changing the round.
            card.display.setCurrent(this);
            return;
        }

        // -- Editing mode --
        if (inEditMode) {
            // While a cell editor is open only cancel and select have an effect. Every other
            // command returns here, before the auto-save below.
            if (c == card.cancelCommand) {
                cancelEdit();
            } else if (c == card.selectItemCommand) {
                confirmEdit();
            }
            return;
        }

        // -- Auto-save before any navigation --
        round.save(false, false);

        // -- Global round commands --
        if (c == card.quitCommand) {
            // Reached after the round has been auto-saved. In statistics the round is left at
            // once; the hole view first asks with the 'Quit Round?' alert, whose yes answer is
            // handled in the alert branch above.
            if (statsMode) {
                card.showRounds(round.startTime);
            } else {
                card.showConfirmation("Quit Round?",
                    "Do you want to quit the round?", this);
            }
        } else if (c == card.gpsCommand) {
            // Start a new GPS connection if one isn't already running.
            card.startGPS(this, round.courseData);
            // The GPS row is shown and the GPS command removed only if a receiver exists after
            // startGPS returns; otherwise the screen stays as it was.
            if (card.gpsReceiver != null) {
                ((ScoreTable) rows.elementAt(2)).flags[0] = rowHeight;
                removeCommand(card.gpsCommand);
            }
        } else if (c == card.selectItemCommand) {
            if (menuOpen) {
                // In the change-view menu, when no entry is marked (menuSelection < 0), the first
                // select only marks entry 0. The next select activates that entry and sets the
                // marker back to -1.
                if (menuSelection < 0) {
                    // Moving cursor in menu; don't activate yet.
                    menuSelection = 0;
                    repaint();
                } else {
                    activateMenu();
                    menuSelection = -1;
                }
            } else if (selectedRow == 2) {
                // User pressed OK on the GPS row: confirm store location.
                if (selectedCol == 0) {
                    // Same prompts as the row-2 path of setCellValue: column 0 asks to switch GPS
                    // off, and columns 1 to 3 ask to store the position for front, middle or back.
                    // The answer returns as yesCommand through the alert branch.
                    card.showConfirmation("GPS Off?", "Turn off GPS?", this);
                } else {
                    String loc = "Store your current location as ";
                    if (selectedCol == 1) {
                        loc += "FRONT";
                    } else if (selectedCol == 2) {
                        loc += "MIDDLE";
                    } else if (selectedCol == 3) {
                        loc += "BACK";
                    }
                    loc += " OF THE GREEN?";
                    card.showConfirmation("Store Location?", loc, this);
                }
            } else if (selectedRow >= 4 && selectedRow <= 12) {
                // Open numeric editing dialog for the current cell.
                byte lastValue = -1;

                // lastValue is the value the numeric input opens with: the men's par for strokes,
                // 2 for putts, and the stored fairway code (5, shown as 'F', when the stored value
                // is negative). For saves it is the stored save code; every other row opens with
                // -1.
                if (selectedRow == 4) {
                    lastValue = round.courseData.holePar(round.courseData.currentHole, 1);
                } else if (selectedRow == 5) {
                    lastValue = 2; // default to 2 putts
                } else if (selectedRow == 6) {
                    lastValue = round.players[selectedCol - 1].fairways[round.courseData.currentHole - 1];
                    if (lastValue < 0) {
                        lastValue = 5;
                    }
                } else if (selectedRow == 9) {
                    lastValue = round.players[selectedCol - 1].saves[round.courseData.currentHole - 1];
                }

                // onCellAction with column 0 fills cellText with the row's label, because each
                // label branch sets it and returns. The prompt then reads like 'Putts (' +
                // shortName + '):'. Action 1 makes the stroke row use raw strokes rather than
                // adjusted ones.
                onCellAction(0, selectedRow, 1);
                openInput(cellText + " (" + round.players[selectedCol - 1].shortName + "):", lastValue);
            }
        } else if (c == card.holeViewCommand) {
            // Return from stats mode to the hole detail view.
            statsMode  = false;
            // Leaving statistics sets the hole-view sidebar width and puts the cursor on player
            // 1's stroke cell. showDefaultTitle then rebuilds the rows for the hole view and sets
            // the same cursor cell again.
            menuOpen   = false;
            selectedCol = 1;
            selectedRow = 4;
            sideBarWidth = 88;
            showDefaultTitle();
            repaint();
        } else if (c == card.shotTrackingCommand) {
            card.display.setCurrent(new GpsScreen(card, round));
        } else if (c == nextHoleCommand) {
            selectedCol = 1;
            selectedRow = 4;
            // Wraps past the last hole: 18 + 1 = 19 becomes 1, so array indexing with currentHole
            // - 1 stays within 0..17.
            if (++round.courseData.currentHole > 18) {
                round.courseData.currentHole = 1;
            }
            longPressFlag = 1;
            if (card.gpsReceiver != null) {
                card.gpsReceiver.reset();
            }
            repaint();
        } else if (c == prevHoleCommand) {
            selectedCol = 1;
            selectedRow = 4;
            // Wraps below the first hole: 1 - 1 = 0 becomes 18.
            if (--round.courseData.currentHole <= 0) {
                round.courseData.currentHole = 18;
            }
            longPressFlag = 1;
            if (card.gpsReceiver != null) {
                card.gpsReceiver.reset();
            }
            repaint();
        } else if (c == gotoHoleCommand) {
            selectedCol = 1;
            selectedRow = 4;
            card.newChooseScreen(7, "Goto Hole", this);
            // Appends the texts 1 to 18; the chooseScreen branch at the top of this method parses
            // the chosen text back with Integer.parseInt.
            for (int i = 1; i < 19; i++) {
                card.chooseScreen.append(Integer.toString(i), card.listImage);
            }
            card.showChooseScreen(this);
        } else if (c == card.statisticsCommand) {
            // showDefaultTitle rebuilds the table with the statistics rows and resets the cursor.
            // showNotify is called directly, so the base class notification and the GPSCanvas
            // registration run as on a real show.
            statsMode   = true;
            selectedCol = -1;
            sideBarWidth = 0;
            showDefaultTitle();
            showNotify();
            repaint();
        } else if (c == card.sidegamesCommand) {
            // Open the sidegame summary.
            new SidegameScreen(card, round).goBack();
        } else if (c == card.changeViewCommand) {
            // Opens the in-canvas view menu with entry 0 marked. selectItemCommand then activates
            // the marked entry through activateMenu.
            menuOpen = true;
            menuSelection = 0;
            repaint();
        } else if (c == card.scorecardCommand) {
            card.display.setCurrent(new RoundScorecardScreen(card, round));
        } else if (c == card.showAdjustedScoreCommand || c == card.showGrossScoreCommand) {
            // gameMode 2 shows adjusted scores in the stroke row and 1 shows gross.
            // onEditModeChanged then offers only the command that switches to the other mode.
            if (c == card.showAdjustedScoreCommand) {
                round.gameMode = 2;
            } else {
                round.gameMode = 1;
            }
            onEditModeChanged(false);
            repaint();
        } else if (c == card.editPlayersCommand) {
            card.display.setCurrent(new RoundSetupScreen(card, this));
        } else if (c == editRoundInfoCommand) {
            // Build a form to edit the round date and comment.
            Form f = new Form("Round Info");
            DateField df = new DateField("Date", DateField.DATE_TIME);
            Calendar cal = Calendar.getInstance();
            // Parse the yyyyMMddHHmm long into a java.util.Calendar.
            String dateStr = Long.toString(round.roundDate);
            // roundDate is a yyyyMMddHHmm number, so its decimal string is cut at fixed offsets:
            // characters 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11 minute. The month is
            // reduced by 1 because Calendar counts months from 0.
            cal.set(Calendar.YEAR,        Integer.parseInt(dateStr.substring(0, 4)));
            cal.set(Calendar.MONTH,       Integer.parseInt(dateStr.substring(4, 6)) - 1);
            cal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(dateStr.substring(6, 8)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStr.substring(8, 10)));
            cal.set(Calendar.MINUTE,      Integer.parseInt(dateStr.substring(10, 12)));
            df.setDate(cal.getTime());
            f.append(df);
            f.append(new TextField("Comment", round.notes, 255, TextField.ANY));
            // Both commands come back to commandAction with the form as source. Save is read in
            // the alert-and-form branch, and cancel falls through to showing this canvas again.
            card.addFormCommand(f, card.saveCommand, this);
            card.addFormCommand(f, card.cancelCommand, this);
            card.SetFormLayout(f);
            card.display.setCurrent(f);
        } else if (c == card.unlockCommand) {
            // Shows the swipe hint on the overlay made by the lock handler. Dismissing the overlay
            // is handled by the first branch of this method.
            hintCanvas.showHint();
        } else if (c == card.lockKeysCommand) {
            // Lock input by covering the screen with a swipe-hint canvas.
            alertActive = true;
            // Locking sets alertActive, so keyPressed skips this screen's shortcut keys and
            // onEditModeChanged offers only the unlock command. Full-screen mode is turned off at
            // the same time.
            card.showAlert(16, null);
            setFullScreenMode(false);
            onEditModeChanged(false);
            if (hintCanvas == null) {
                hintCanvas = new SwipeHintCanvas(card, this);
            }
        } else if (c == card.settingsCommand) {
            card.settingsForm(2, this);
        }
    }

    //--------------------------------------------------------------------------
    // onCycle: navigates holes, or switches hole sets in stats mode
    //--------------------------------------------------------------------------

    protected final void onCycle(int dir) {
        // Outside statistics the cycle key steps holes through the same handlers as the menu
        // commands. In statistics it sends the marker -998 (forward) or -997 (back) to
        // setCellValue, which rotates the hole range and repaints.
        if (!statsMode) {
            if (dir > 0) {
                commandAction(nextHoleCommand, this);
            } else {
                commandAction(prevHoleCommand, this);
            }
        } else {
            // In stats mode cycle through front 9, back 9 and all 18 holes.
            if (dir > 0) {
                setCellValue(selectedCol, selectedRow, -998, true);
            } else {
                setCellValue(selectedCol, selectedRow, -997, true);
            }
        }
    }

    //--------------------------------------------------------------------------
    // onCellAction: sets per-cell alignment, font, colors, and text
    //--------------------------------------------------------------------------

    protected final void onCellAction(int col, int row, int action) {
        // Called per cell to set its style and text through the base class fields (cellText,
        // cellFont, fillColor, textAlign, cellType and others). Row 0 is an unfilled, borderless
        // header in both modes.
        if (row == 0) {
            fillColor  = -1;
            textAlign  = 4;
            textInset  = 2;
            drawBorder = false;
        }

        // Column 0 from cell row 3 down holds the row labels and uses the background fill.
        if (col == 0 && row >= 3) {
            textAlign  = 4;
            fillColor  = colorBackground;
        }

        // Player header row is highlighted
        if (row == 3) {
            // The player header row gets the default fill with white text in both modes.
            fillColor = colorDefault;
            textColor = colorWhite;
        }

        //------------------------------------------------------------------
        // Statistics mode
        //------------------------------------------------------------------
        if (statsMode) {
            // If the rows are getting wide, step down to a smaller font.
            if (row > 1
                && (baseFont.stringWidth("Holes won" + "100100100100") + 10 > contentWidth)) {
                // The test width is 'Holes won' followed by four three-digit numbers, plus 10
                // pixels. When that exceeds contentWidth, fonts[1] steps down to fonts[0] and
                // fonts[3] to fonts[2]; any other base font is kept.
                if (baseFont.equals(fonts[1])) {
                    cellFont = fonts[0];
                } else if (baseFont.equals(fonts[3])) {
                    cellFont = fonts[2];
                }
            }

            if (row == 0) {
                // Course name row
                if (col == 0) {
                    cellFont = holeFont;
                    // Shrink font until the course name fits the column.
                    if (holeFont.stringWidth(round.courseData.courseName()) > contentWidth) {
                        // Walks down from fonts[5] until the course name fits, stopping at index 0
                        // even if it still does not fit. For example, if only fonts[2] and smaller
                        // fit, j ends at 2.
                        int j = 5;
                        while (j > 0 && fonts[j].stringWidth(round.courseData.courseName()) > contentWidth) {
                            j--;
                        }
                        cellFont = fonts[j];
                    }
                    cellText = round.courseData.courseName();
                }
            } else if (row == 1) {
                // Date row
                fillColor  = -1;
                textAlign  = 4;
                drawBorder = false;
                if (col == 0) cellText = dateText;
            } else if (row == 3) {
                // Player name headers
                if (col == 0) {
                    // startHole 10 means back nine, and endHole 9 means front nine. Any other pair
                    // is the full round, which covers the three ranges setCellValue can produce.
                    if (startHole == 10) {
                        cellText = "Back9";
                    } else if (endHole == 9) {
                        cellText = "Front9";
                    } else {
                        cellText = "Total";
                    }
                    cellType = 100;
                    return;
                }
                cellText = round.players[col - 1].shortName;
            } else if (row == 4 || row == 5) {
                // Gross and net stroke totals
                if (col == 0) {
                    cellText = row == 4 ? "Strokes" : "Net";
                    return;
                }
                boolean hasConceded = false;
                // A stroke value of -2 on any hole of the range (shown as '-' in the hole view)
                // makes both the gross and net totals show '-' instead of a number.
                for (int i = startHole - 1; i < endHole; i++) {
                    if (round.players[col - 1].strokes[i] == -2) {
                        hasConceded = true;
                    }
                }
                if (!hasConceded) {
                    byte courseHandicap = 0;
                    // Net row: adjust for course handicap.
                    if (row == 5) {
                        // The gross row passes a handicap of 0 and the net row the player's
                        // courseHandicap. The boolean is true here, while the Points row passes
                        // false with the same handicap.
                        courseHandicap = round.players[col - 1].courseHandicap;
                    }
                    cellText = Integer.toString(
                        round.computeGamePoints(startHole, endHole, col, true, courseHandicap));
                }
                else {
                    cellText = "-";
                }
            } else if (row == 6) {
                if (col == 0) {
                    cellText = "Points";
                    return;
                }
                cellText = Integer.toString(
                    round.computeGamePoints(startHole, endHole, col, false, round.players[col - 1].courseHandicap));
            } else if (row == 7) {
                // +/- par
                if (col == 0) {
                    cellText = "+/- Par";
                    return;
                }
                int val = round.countGameWins(startHole, endHole, col, 16);
                // Positive values get an explicit '+'; zero and negative values print as they are.
                // For example, 3 gives '+3' and -2 gives '-2'.
                cellText = val > 0 ? "+" + Integer.toString(val) : Integer.toString(val);
            } else if (row == 8) {
                // Holes won
                if (col == 0) { cellText = "Holes won"; return; }
                // Holes won is the skins count for this column over the range, computed with the
                // scratch skinFlags and skinWins arrays.
                cellText = Integer.toString(
                    round.computeSkins(startHole, endHole, col, skinFlags, skinWins, false, false));
            } else if (row == 9) {
                if (col == 0) { cellText = "Putts"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 17));
            } else if (row == 10) {
                if (col == 0) { cellText = "Eagles"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 3));
            } else if (row == 11) {
                if (col == 0) { cellText = "Birdies"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 2));
            } else if (row == 12) {
                if (col == 0) { cellText = "Pars"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 1));
            } else if (row == 13) {
                if (col == 0) { cellText = "Bogeys"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 4));
            } else if (row == 14) {
                if (col == 0) { cellText = "+2"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 5));
            } else if (row == 15) {
                if (col == 0) { cellText = "+3"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 6));
            } else if (row == 16) {
                if (col == 0) { cellText = "Other"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 7));
            } else if (row >= 17 && row <= 19) {
                // Par 3/4/5 averages (stored as 10x to allow one decimal place)
                if (col == 0) {
                    // Cell rows 17, 18 and 19 are labelled Par 3, Par 4 and Par 5 (row - 14) and
                    // pass the codes 8, 9 and 10 (row - 9) to countGameWins.
                    cellText = "Par " + Integer.toString(row - 14);
                    return;
                }
                int avg = round.countGameWins(startHole, endHole, col, row - 9);
                // The count is ten times the average, split into the whole part and tenths. For
                // example, 43 prints as '4.3' and 50 as '5.0'.
                cellText = (avg / 10) + "." + (avg - (avg / 10) * 10);
            } else if (row == 20) {
                // GIR percentage
                if (col == 0) { cellText = "GIR %"; return; }
                // The percentage rows print countGameWins with codes 11 to 14 directly, and the
                // penalties row uses code 15.
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 11));
            } else if (row == 21) {
                // Fairway hit percentage
                if (col == 0) { cellText = "FW %"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 12));
            } else if (row == 22) {
                // Up-and-down percentage
                if (col == 0) { cellText = "U&D %"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 13));
            } else if (row == 23) {
                // Sand save percentage
                if (col == 0) { cellText = "S.Save%"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 14));
            } else if (row == 24) {
                // Total penalties
                if (col == 0) { cellText = "Penalties"; return; }
                cellText = Integer.toString(round.countGameWins(startHole, endHole, col, 15));
            }

        } else {
            //------------------------------------------------------------------
            // Hole detail view
            //------------------------------------------------------------------

            // Round total rows are highlighted
            if (row >= 16) {
                // Cell rows 16 and up carry full-round totals and use the same highlight colours
                // as the player header.
                fillColor = colorDefault;
                textColor = colorWhite;
            }

            // The GPS row and the player data cells of the hole rows are selectable.
            if (row == 2 || (row > 3 && row < 16 && col > 0)) {
                // Only the GPS row and the player cells of cell rows 4 to 15 can take the cursor.
                // Labels, the header, yardages and full-round totals stay unselectable.
                cellEnabled = true;
            }

            if (row == 0) {
                // Hole number, handicap and par header row
                cellFont = bodyFont;
                // Hcp and par follow the gender of the selected player (1 men, other ladies).
                // 1 is the fallback when the cursor is on the label column or past the last player.
                byte gender = 1;
                if (selectedCol > 0 && selectedCol <= round.playerCount) {
                    gender = round.players[selectedCol - 1].sex;
                }
                if (col == 0) {
                    cellText = "Hole " + round.courseData.currentHole;
                    cellFont = holeFont;
                } else if (col == 1) {
                    cellText = "Hcp " + round.courseData.holeHandicap(round.courseData.currentHole, gender);
                } else {
                    cellText = "Par " + round.courseData.par(round.courseData.currentHole,
                                            round.courseData.currentHole, gender);
                }
                return;
            }

            if (row == 1) {
                // Yardage row: yardage text colored by tee color
                cellText = round.courseData.yardage(col, round.courseData.currentHole);
                if (cellText == null) cellText = "";
                // One cell per tee column, filled and bordered in the tee's colour. A missing
                // yardage shows as an empty cell.
                fillColor = borderColor = round.courseData.tees[col].color;
                return;
            }

            if (row == 2) {
                // GPS status/navigator row: column 0 is the GPS status cell,
                // columns 1..3 show the distance to the front, middle and back of the green.
                drawBorder  = false;
                // Defaults for every GPS cell. Column 0 then overrides the cell type and
                // alignment, and its fill is set from the accuracy when a receiver exists.
                fillColor   = -1; // transparent
                textAlign   = 1;
                nextCell    = 1;
                cellType    = 25;

                if (col == 0) {
                    cellType  = 29;
                    textAlign = 4;
                    if (card.gpsReceiver != null) {
                        // Color the GPS status cell by connection quality.
                        if (card.gpsReceiver.accuracy < 0 || card.gpsReceiver.accuracy > 50) {
                            fillColor = 0x00FF5050; // red - bad
                        } else if (card.gpsReceiver.accuracy > 25) {
                            fillColor = 0x00FFFF00; // yellow - fair
                        } else if (card.gpsReceiver.accuracy > 10) {
                            fillColor = 0x0000CCFF; // blue - good
                        } else {
                            fillColor = 0x0066FF66; // green - excellent
                        }
                        cellText = "GPS";
                        // While not connected (status other than 1), a cursor on the GPS row is
                        // forced to column 0, because the distance cells are disabled in that
                        // state.
                        if (card.gpsReceiver.status != 1 && selectedRow == 2) {
                            selectedCol = 0;
                        }
                    }
                } else if (card.gpsReceiver != null) {
                    // Show connection status or the distance for this column.
                    if (card.gpsReceiver.status == 1) {
                        int pointIndex = -1;
                        // The search finds the first nearby green point (featureType 1) whose depth
                        // equals this column. Its distance is in distances at the same index.
                        for (int i = 0; i < card.gpsReceiver.distances.length; i++) {
                            if (card.gpsReceiver.nearbyPoints[i] != null
                                    && card.gpsReceiver.nearbyPoints[i].featureType == 1
                                    && card.gpsReceiver.nearbyPoints[i].depth == col) {
                                pointIndex = i;
                                break;
                            }
                        }

                        String dist;
                        // A missing point or a distance of -1 shows '-'. With displayOptions[0] ==
                        // 1 anything over 5000 shows '>5km', and with 0 anything over 8800 shows
                        // '>5mi'; otherwise the number is printed as is.
                        if (pointIndex == -1) {
                            dist = "-";
                        } else if (card.gpsReceiver.distances[pointIndex] == -1) {
                            dist = "-";
                        } else if (card.displayOptions[0] == 1 && card.gpsReceiver.distances[pointIndex] > 5000) {
                            dist = ">5km";
                        } else if (card.displayOptions[0] == 0 && card.gpsReceiver.distances[pointIndex] > 8800) {
                            dist = ">5mi";
                        } else {
                            dist = card.gpsReceiver.distances[pointIndex] + "";
                        }

                        // front / middle / back of the green
                        if (col == 1) cellText = "f:" + dist;
                        else if (col == 2) cellText = "m:" + dist;
                        else if (col == 3) cellText = "b:" + dist;
                    } else {
                        // Before the connection is up only column 1 carries text, left-aligned,
                        // and every distance cell is disabled.
                        if (col == 1) {
                            textAlign = 4;
                            cellText  = "connecting ...";
                        }
                        cellEnabled = false;
                    }
                }
            } else if (row == 3) {
                // Player name labels per column
                if (col == 0) {
                    cellFont = fonts[0];
                    cellText = "(" + card.getDateStr(0L, -3) + ")";
                } else if (col <= round.playerCount) {
                    cellText = round.players[col - 1].shortName;
                }
            } else if (row == 4) {
                // Stroke count row
                if (col == 0) { cellText = "Strokes"; return; }
                cellType = 3;
                // A positive height on the GPS row means the receiver is active. In that case
                // prevCell is 3 when it is connected and 0 while it is connecting.
                if (((ScoreTable) rows.elementAt(2)).flags[0] > 0 && card.gpsReceiver != null) {
                    if (card.gpsReceiver.status == 1) {
                        prevCell = 3;
                    } else {
                        prevCell = 0;
                    }
                }
                // Editing (action 1) and any mode other than 2 show the raw stroke count: a
                // positive value prints, -2 prints '-', and anything else stays blank.
                if (action == 1 || round.gameMode != 2) {
                    // Show the raw stroke count.
                    if (round.players[col - 1].strokes[round.courseData.currentHole - 1] > 0) {
                        cellText = Integer.toString(round.players[col - 1].strokes[round.courseData.currentHole - 1]);
                    } else if (round.players[col - 1].strokes[round.courseData.currentHole - 1] == -2) {
                        cellText = "-";
                    }
                } else {
                    // Adjusted mode: show the adjusted score.
                    int adj = round.players[col - 1].holeAdjusted[round.courseData.currentHole - 1];
                    // Adjusted values below -2 are shown by their magnitude with the fill colour
                    // negated; -2 shows '-', and 0 or -1 stay blank. For example, -5 shows '5'.
                    if (adj > 0 || adj < -2) {
                        if (adj < -2) {
                            adj       = -adj;
                            fillColor = -fillColor; // invert color for negative
                        }
                        cellText = Integer.toString(adj);
                    } else if (round.players[col - 1].holeAdjusted[round.courseData.currentHole - 1] == -2) {
                        cellText = "-";
                    }
                }
            } else if (row == 5) {
                // Putt count row
                if (col == 0) { cellText = "Putts"; return; }
                cellType = 5;
                // Zero putts still prints '0'; only negative values leave the cell blank.
                if (round.players[col - 1].putts[round.courseData.currentHole - 1] >= 0) {
                    cellText = Integer.toString(round.players[col - 1].putts[round.courseData.currentHole - 1]);
                }
            } else if (row == 6) {
                // Fairway result row
                if (col == 0) { cellText = "Fairway"; return; }
                cellType = 9;
                // Map the stored value to the 1-letter label shown in the cell.
                switch (round.players[col - 1].fairways[round.courseData.currentHole - 1]) {
                    case 2: cellText = "L"; break;
                    case 4: cellText = "<"; break;
                    case 5: cellText = "F"; break;
                    case 6: cellText = ">"; break;
                    case 8: cellText = "S"; break;
                }
            } else if (row == 7) {
                // Club used on this hole
                if (col == 0) { cellText = "Club"; return; }
                cellType = 7;
                // The club cell shows the title stored by the club row of setCellValue and stays
                // blank when that title is empty.
                if (round.players[col - 1].clubs[round.courseData.currentHole - 1] != "") {
                    cellText = round.players[col - 1].clubs[round.courseData.currentHole - 1];
                }
            } else if (row == 8) {
                // Penalties row
                if (col == 0) { cellText = "Penalties"; return; }
                cellType = 6;
                if (round.players[col - 1].penalties[round.courseData.currentHole - 1] > 0) {
                    cellText = Integer.toString(round.players[col - 1].penalties[round.courseData.currentHole - 1]);
                }
            } else if (row == 9) {
                // Save result row
                if (col == 0) { cellText = "Saves"; return; }
                cellType = 8;
                // Save codes 1 to 4 map to the labels UA, UD, SA and SS; any other value leaves
                // the cell blank.
                if (round.players[col - 1].saves[round.courseData.currentHole - 1] == 1) {
                    cellText = "UA";
                } else if (round.players[col - 1].saves[round.courseData.currentHole - 1] == 2) {
                    cellText = "UD";
                } else if (round.players[col - 1].saves[round.courseData.currentHole - 1] == 3) {
                    cellText = "SA";
                } else if (round.players[col - 1].saves[round.courseData.currentHole - 1] == 4) {
                    cellText = "SS";
                }
            } else if (row == 10) {
                // Longest drive row
                if (col == 0) { cellText = "L.Drive"; return; }
                cellType = 17;
                // longestDrives holds for each hole the column of the player who has the mark, 9
                // for the 'c' mark shown in every column, or 0 for none. The greenies row below
                // works the same way.
                if (round.longestDrives[round.courseData.currentHole - 1] == col) {
                    cellText = "x";
                } else if (round.longestDrives[round.courseData.currentHole - 1] == 9) {
                    cellText = "c";
                }
            } else if (row == 11) {
                // Greenie row
                if (col == 0) { cellText = "Greenies"; return; }
                cellType = 17;
                if (round.greenies[round.courseData.currentHole - 1] == col) {
                    cellText = "x";
                } else if (round.greenies[round.courseData.currentHole - 1] == 9) {
                    cellText = "c";
                }
            } else if (row == 12) {
                // Nassau result row
                if (col == 0) { cellText = "Nassau"; return; }
                cellType = 20;
                // A '0' in this player's entry of gameSettings[1] means the player is not in the
                // Nassau game, so the cell shows '-' and nothing is computed.
                if (round.gameSettings[1][col - 1] == '0') {
                    cellText = "-"; // not playing
                    return;
                }
                // Counting runs from the start of the current nine up to the current hole. For
                // example, on hole 13 holes 10 to 13 are counted; on hole 4, holes 1 to 4.
                int startHole = 1;
                if (round.courseData.currentHole > 9) {
                    startHole = 10;

                }
                // Each player's getHandicap(1, player) value is collected and handed to the
                // four-player or the skins computation.
                int[] scores = new int[round.playerCount];
                for (int i = 0; i < round.playerCount; i++) {
                    scores[i] = round.getHandicap(1, i + 1);
                }

                // Four-player Nassau is counted separately.
                if (round.countGamePlayers(1) == 4) {
                    cellText = Integer.toString(
                        round.countNassauWins(startHole, round.courseData.currentHole, col, scores));
                } else {
                    cellText = Integer.toString(
                        round.computeSkins(startHole, round.courseData.currentHole, col,
                            round.gameSettings[1], scores, false, false));
                }
                // A press on this hole appends 'p' to whichever count was printed.
                if (round.presses[round.courseData.currentHole - 1] == 1) {
                    cellText += "p"; // press indicator
                }
            } else if (row == 13) {
                // Points for this hole
                fillColor = colorBackground;
                if (col == 0) { cellText = "Points"; return; }
                // Per-hole points and net are shown only once a positive stroke count exists for
                // the hole.
                if (round.players[col - 1].strokes[round.courseData.currentHole - 1] > 0) {
                    cellText = Integer.toString(round.computeGamePoints(
                        round.courseData.currentHole, round.courseData.currentHole, col, false,
                        round.players[col - 1].courseHandicap));
                }
            } else if (row == 14) {
                // Net score for this hole
                fillColor = colorBackground;
                if (col == 0) { cellText = "Net"; return; }
                if (round.players[col - 1].strokes[round.courseData.currentHole - 1] > 0) {
                    cellText = Integer.toString(round.computeGamePoints(
                        round.courseData.currentHole, round.courseData.currentHole, col, true,
                        round.players[col - 1].courseHandicap));
                }
            } else if (row == 15) {
                // Par delta for this hole: +N or -N
                fillColor = colorBackground;
                if (col == 0) { cellText = "+/-Par"; return; }
                int val = round.countGameWins(round.courseData.currentHole, round.courseData.currentHole, col, 16);
                cellText = val > 0 ? "+" + Integer.toString(val) : Integer.toString(val);
            } else if (row == 16) {
                // Full-round gross total
                if (col == 0) { cellText = "Total"; return; }
                // The gross round total passes a handicap of 0; the points and net totals below
                // pass the player's courseHandicap over holes 1 to 18.
                cellText = Integer.toString(round.computeGamePoints(1, 18, col, true, 0));
            } else if (row == 17) {
                // Full-round points
                if (col == 0) { cellText = "Points"; return; }
                cellText = Integer.toString(round.computeGamePoints(1, 18, col, false,
                    round.players[col - 1].courseHandicap));
            } else if (row == 18) {
                // Full-round net total
                if (col == 0) { cellText = "Net"; return; }
                cellText = Integer.toString(round.computeGamePoints(1, 18, col, true,
                    round.players[col - 1].courseHandicap));
            } else if (row == 19) {
                // Full-round par delta
                if (col == 0) { cellText = "+/-Par"; return; }
                int val = round.countGameWins(1, 18, col, 16);
                cellText = val > 0 ? "+" + Integer.toString(val) : Integer.toString(val);
            }
        }
    }

    //--------------------------------------------------------------------------
    // paintExtras: draws the hole information in the left margin
    //--------------------------------------------------------------------------

    protected final void paintExtras(Graphics g) {
        // Draws into the left margin, starting 4 pixels below the top bar. In statistics only the
        // course name and date are drawn, 20 pixels apart.
        int y = topBarHeight + 4;

        g.setColor(0); // black text

        if (statsMode) {
            // Show course name and date in the left margin.
            g.setFont(baseFont);
            g.drawString(round.courseData.name, 10, y, Graphics.TOP|Graphics.LEFT);
            g.setFont(baseFont);
            g.drawString(dateText, 10, y + 20, Graphics.TOP|Graphics.LEFT);
            return;
        }

        // Show hole number, par and handicap on the left sidebar.
        int gap = holeFont.stringWidth("Hole ");
        // gap is the width of 'Hole ', so the values after Hole, Par and Hcp start in one column
        // 10 pixels plus gap from the left edge.
        g.setFont(holeFont);
        g.drawString("Hole", 10, y, Graphics.TOP|Graphics.LEFT);
        g.drawString("" + round.courseData.currentHole, gap + 10, y, Graphics.TOP|Graphics.LEFT);
        y += fontBaseline(g.getFont()) + 4;

        g.drawString("Par", 10, y, Graphics.TOP|Graphics.LEFT);
        // Par and Hcp here always use gender 1, unlike header row 0, which follows the selected
        // player's sex.
        g.drawString("" + round.courseData.holePar(round.courseData.currentHole, 1), gap + 10, y, Graphics.TOP|Graphics.LEFT);
        y += fontBaseline(g.getFont()) + 4;

        g.drawString("Hcp", 10, y, Graphics.TOP|Graphics.LEFT);
        g.drawString("" + round.courseData.holeHandicap(round.courseData.currentHole, 1), gap + 10, y, Graphics.TOP|Graphics.LEFT);
        y += fontBaseline(g.getFont()) + 4;

        // Yardage for each tee in color blocks.
        g.setFont(baseFont);

        // Measure the widest tee label to align yardage text in a column.
        for (int i = 0; i < 4; i++) {
            // gap only grows, to the widest of the first four tee names, so every yardage aligns.
            // It never shrinks below the width of 'Hole '.
            if (baseFont.stringWidth(round.courseData.tees[i].name) > gap) {
                gap = baseFont.stringWidth(round.courseData.tees[i].name);
            }
        }

        for (int i = 0; i < 4; i++) {
            String yds = round.courseData.yardage(i, round.courseData.currentHole);
            if (yds != null) {
                // A yardage of '-' gives an empty value. displayOptions[0] == 0 appends ' yd ' and
                // any other value ' m '. A null yardage skips the tee entirely and does not
                // advance y.
                if (yds.equals("-")) {
                    yds = "";
                } else if (card.displayOptions[0] == 0) {
                    yds += " yd ";
                } else {
                    yds += " m ";
                }
                g.setColor(round.courseData.tees[i].color);
                // The colour block spans the name column plus the width of ' 555 yd ', and the
                // yardage is right-aligned at the end of that block.
                g.fillRect(8, y, gap + 4 + baseFont.stringWidth(" 555 yd "), fontBaseline(g.getFont()) + 4);
                g.setColor(0);
                g.drawString(round.courseData.tees[i].name, 10, y + 2, Graphics.TOP|Graphics.LEFT);
                g.drawString(yds, 10 + gap + baseFont.stringWidth(" 555 yd "), y + 2, Graphics.TOP|Graphics.RIGHT);
                y += fontBaseline(g.getFont()) + 4;
            }
        }
    }

    //--------------------------------------------------------------------------
    // paint: hides the GPS row once the receiver is gone and offers GPS again
    //--------------------------------------------------------------------------

    protected final void paint(Graphics g) {
        // When the GPS row is visible but the receiver is gone, the row is hidden, the cursor
        // moves to player 1's stroke cell and the GPS command is offered again, all before the
        // base class paints.
        ScoreTable t = (ScoreTable) rows.elementAt(2);
        if (t.flags[0] > 0 && card.gpsReceiver == null) {
            t.flags[0] = 0;
            selectedRow = 4; // jump back to stroke row
            selectedCol = 1;
            addCommand(card.gpsCommand);
        }
        super.paint(g);
    }

    //--------------------------------------------------------------------------
    // onEditModeChanged: adds / removes commands based on current mode
    //--------------------------------------------------------------------------

    protected final void onEditModeChanged(boolean edit) {
        // Remove every command before re-adding the right subset.
        removeCommand(card.showAdjustedScoreCommand);
        removeCommand(card.cancelCommand);
        removeCommand(card.changeViewCommand);
        removeCommand(card.editPlayersCommand);
        removeCommand(card.gpsCommand);
        removeCommand(card.showGrossScoreCommand);
        removeCommand(card.lockKeysCommand);
        removeCommand(card.quitCommand);
        removeCommand(card.statisticsCommand);
        removeCommand(card.selectItemCommand);
        removeCommand(card.settingsCommand);
        removeCommand(card.unlockCommand);
        removeCommand(editRoundInfoCommand);
        removeCommand(gotoHoleCommand);
        removeCommand(nextHoleCommand);
        removeCommand(prevHoleCommand);

        // While locked only unlock is offered. In edit mode only cancel and select are offered,
        // matching the two commands commandAction acts on in edit mode.
        if (alertActive) {
            addCommand(card.unlockCommand);
            return;
        }

        if (edit) {
            addCommand(card.cancelCommand);
            addCommand(card.selectItemCommand);
            return;
        }

        addCommand(card.changeViewCommand);
        addCommand(card.quitCommand);
        addCommand(card.editPlayersCommand);
        addCommand(editRoundInfoCommand);

        // The lock command appears only when showLockMenu is 1. gameMode 0 adds neither score-mode
        // switch.
        if (card.showLockMenu == 1) {
            addCommand(card.lockKeysCommand);
        }

        if (round.gameMode == 2) {
            addCommand(card.showGrossScoreCommand);
        } else if (round.gameMode == 1) {
            addCommand(card.showAdjustedScoreCommand);
        }

        // The select command is offered only when displayOptions[20] is 0.
        if (card.displayOptions[20] == 0) {
            addCommand(card.selectItemCommand);
        }

        // altActions is true in statistics and false in the hole view. Hole navigation and
        // settings are added only in the hole view, and GPS only while no receiver exists.
        if (statsMode) {
            altActions = true;
            return;
        }

        altActions = false;
        addCommand(nextHoleCommand);
        addCommand(prevHoleCommand);
        addCommand(gotoHoleCommand);
        addCommand(card.settingsCommand);

        if (card.gpsReceiver == null) {
            addCommand(card.gpsCommand);
        }
    }

    //--------------------------------------------------------------------------
    // setCellValue: applies committed values and handles cursor advancement
    //--------------------------------------------------------------------------

    protected final int setCellValue(int col, int row, int rawValue, boolean revert) {
        // Commits a value and returns a cursor hint; keyPressed turns 3 into moveCursor(1, 0) and
        // 2 into moveCursor(0, 1). The values -999, -998 and -997 are markers, not cell values:
        // -999 locks the screen and the other two rotate the statistics range.
        if (rawValue == -999) {
            // Lock the screen.
            commandAction(card.lockKeysCommand, this);
            return 0;
        }

        // -998 / -997: cycle between front 9, back 9 and all 18 holes.
        if (rawValue == -998 || rawValue == -997) {
            // Forward (-998) runs 1-18, then 1-9, then 10-18, then 1-18; back (-997) runs 1-18,
            // then 10-18, then 1-9, then 1-18. Traced: -997 from 10-18 meets the first test and
            // gives 1-9.
            if (rawValue == -997 && startHole == 10
                || rawValue == -998 && startHole == 1 && endHole == 18) {
                // Switch to the front 9.
                startHole = 1;
                endHole   = 9;
            } else if (rawValue == -998 && endHole == 9
                || rawValue == -997 && startHole == 1 && endHole == 18) {
                // Switch to the back 9.
                startHole = 10;
                endHole   = 18;
            } else {
                // Full 18.
                startHole = 1;
                endHole   = 18;
            }
            repaint();
        }

        // GPS row: turn off GPS or confirm storing the green location.
        if (row == 2) {
            // The GPS row needs no stored value; it only opens the matching confirmation alert,
            // and the answer is handled in commandAction.
            if (col == 0) {
                card.showConfirmation("GPS Off?", "Turn off GPS?", this);
            } else {
                String loc = "Store your current location as ";
                if (col == 1) loc += "FRONT";
                else if (col == 2) loc += "MIDDLE";
                else if (col == 3) loc += "BACK";
                loc += " OF THE GREEN?";
                card.showConfirmation("Store Location?", loc, this);
            }
            return 0;
        }

        int ret = 0;

        // Rows below 10 are edited by the base class first.
        if (row < 10) ret = super.setCellValue(col, row, rawValue, revert);

        // Rows below 10 pass through the base class first, and the stores below read pendingShot.
        // A base result of -1, or the label column, ends with 0 and no change.
        if (ret == -1 || col <= 0) return 0;

        // Any positive base result becomes 3, which drives the auto-advance test at the end and
        // the cursor move in keyPressed.
        if (ret > 0) ret = 3;

        if (row == 4) {
            round.dirty = true;
            // Changing strokes clears carryPlayer and recomputes that player's adjusted scores, so
            // the adjusted display and the totals follow the new count.
            round.carryPlayer = 0;
            round.players[col - 1].strokes[
                round.courseData.currentHole - 1] = (byte) pendingShot;
            round.computeAdjustedScores(col);
        } else if (row == 5) {
            round.dirty = true;
            round.players[col - 1].putts[
                round.courseData.currentHole - 1] = (byte) pendingShot;
        } else if (row == 6) {
            round.dirty = true;
            round.players[col - 1].fairways[
                round.courseData.currentHole - 1] = (byte) pendingShot;
            // The first player's fairway result is also copied to the hole's entry.
            if (col == 1 && round.players[col - 1].fairways[round.courseData.currentHole - 1] > 0) {
                PlayerInfo pi = round.findEntry(round.courseData.currentHole, 1);
                if (pi != null) {
                    pi.direction = round.players[0]
                        .fairways[round.courseData.currentHole - 1];
                    // A fairway code of 5 (shown as 'F') sets the entry's landing to 3 unless it
                    // already holds a value from 1 to 3.
                    if (pi.direction == 5
                        && (pi.landing <= 0 || pi.landing > 3)) {
                        pi.landing = 3;
                    }
                }
            }
        } else if (row == 7) {
            round.dirty = true;
            // A positive pendingShot is a club index looked up in ClubRepository and stored by its
            // title; 0 or less clears the club. Player 1's club is also copied to the hole's entry
            // when one exists.
            if (pendingShot > 0) {
                round.players[col - 1].clubs[
                    round.courseData.currentHole - 1] =
                    ClubRepository.getInstance().getClub(pendingShot).title;
            } else {
                round.players[col - 1].clubs[
                    round.courseData.currentHole - 1] = "";
            }
            PlayerInfo pi = round.findEntry(round.courseData.currentHole, 1);
            if (col == 1 && pi != null) {
                pi.club = round.players[0].clubs[
                    round.courseData.currentHole - 1];
            }
        } else if (row == 8) {
            round.dirty = true;
            round.players[col - 1].penalties[
                round.courseData.currentHole - 1] = (byte) pendingShot;
        } else if (row == 9) {
            round.dirty = true;
            round.players[col - 1].saves[
                round.courseData.currentHole - 1] = (byte) pendingShot;
        } else if (row == 10) {
            round.dirty = true;
            ret = 1;
            // Toggle rows set ret = 1. rawValue 0 clears only this player's mark or 'c'; 2 sets
            // this player; 3 sets 'c'; 1 cycles player, 'c', none, player. For example, another
            // player's mark with rawValue 1 becomes this player's.
            if (rawValue == 0) {
                // Clear this player's mark (or the "c" mark).
                if (round.longestDrives[round.courseData.currentHole - 1] == col
                    || round.longestDrives[round.courseData.currentHole - 1] == 9) {
                    round.longestDrives[round.courseData.currentHole - 1] = 0;
                }
            } else if (rawValue == 2) {
                round.longestDrives[round.courseData.currentHole - 1] = (byte) col;
            } else if (rawValue == 3) {
                round.longestDrives[round.courseData.currentHole - 1] = 9;
            } else if (rawValue == 1) {
                // Toggle: player -> "c" -> cleared -> player.
                if (round.longestDrives[round.courseData.currentHole - 1] == col) {
                    round.longestDrives[round.courseData.currentHole - 1] = 9;
                } else if (round.longestDrives[round.courseData.currentHole - 1] == 9) {
                    round.longestDrives[round.courseData.currentHole - 1] = 0;
                } else {
                    round.longestDrives[round.courseData.currentHole - 1] = (byte) col;
                }
            }
        } else if (row == 11) {
            round.dirty = true;
            ret = 1;
            if (rawValue == 0) {
                if (round.greenies[round.courseData.currentHole - 1] == col
                    || round.greenies[round.courseData.currentHole - 1] == 9) {
                    round.greenies[round.courseData.currentHole - 1] = 0;
                }
            } else if (rawValue == 2) {
                round.greenies[round.courseData.currentHole - 1] = (byte) col;
            } else if (rawValue == 3) {
                round.greenies[round.courseData.currentHole - 1] = 9;
            } else if (rawValue == 1) {
                if (round.greenies[round.courseData.currentHole - 1] == col) {
                    round.greenies[round.courseData.currentHole - 1] = 9;
                } else if (round.greenies[round.courseData.currentHole - 1] == 9) {
                    round.greenies[round.courseData.currentHole - 1] = 0;
                } else {
                    round.greenies[round.courseData.currentHole - 1] = (byte) col;
                }
            }
        } else if (row == 12) {
            round.dirty = true;
            ret = 1;
            // rawValue 0 clears the press, and 1 toggles it (1 becomes 0, anything else becomes
            // 1). Any other value sets it.
            if (rawValue == 0
                || rawValue == 1
                && round.presses[round.courseData.currentHole - 1] == 1) {
                round.presses[round.courseData.currentHole - 1] = 0; // clear press
            } else {
                round.presses[round.courseData.currentHole - 1] = 1; // mark press
            }
        }

        // With auto-advance navigation, move on after a value was entered.
        if (card.holeViewNavigation == 1 && ret == 3) {
            // Only with holeViewNavigation 1 and a stored value: if this is not the last column,
            // rows below up to 12 are scanned for a visible one (height > 0), and finding one
            // returns 2. For example, on row 9 with rows 10 to 12 hidden, i reaches 13 and the
            // cursor jumps to the next player's stroke row. The last column always returns 2.
            if (col < rowAt(row).columnCount - 1) {
                for (int i = row + 1; i < 14; i++) {
                    if (i > 12) {
                        // No visible row left: go to the stroke row of the next player.
                        selectedRow = 4;
                        selectedCol++;
                        return 0;
                    }
                    if (heightAtRow(i) > 0) {
                        return 2;
                    }
                }
            }
            return 2;
        }
        return ret;
    }

    //--------------------------------------------------------------------------
    // showDefaultTitle: rebuilds the ScoreTable rows for hole or stats mode
    //--------------------------------------------------------------------------

    public final void showDefaultTitle() {
        // Wider layout when more than four players.
        if (statsMode) {
            if (round.playerCount > 4) {
                // layout gets a sample string sized for the widest row and a value of 20, or 24
                // with more than four players, in both modes.
                super.layout("Holes Won"+"+100+100+88+88+88", 24);
            } else {
                super.layout("Holes Won"+"+100+100+88+88", 20);
            }
        } else if (round.playerCount > 4) {
            super.layout("Penalties"+"120120120120120", 24);
        } else {
            super.layout("Penalties"+"120120120120", 20);
        }

        // Wide landscape screens get a 190px left margin for the sidebar.
        if (getWidth() >= 400 && getWidth() > getHeight()
            && baseFont.stringWidth("Holes won"+"+33+33+33+33+33") + 24 < getWidth() - 190) {
            // Landscape screens at least 400 pixels wide whose statistics sample fits beside a
            // 190-pixel margin use the margin that paintExtras draws into. contentWidth then
            // subtracts that margin and marginPad, plus sideBarWidth and 8 when the side bar is
            // visible.
            fullRedraw  = true;
            leftMargin  = 190;
            if (sideBarVisible) {
                contentWidth = getWidth() - 190 - marginPad - sideBarWidth - 8;
            } else {
                contentWidth = getWidth() - 190 - marginPad;
            }
        } else {
            fullRedraw = false;
        }

        wrapRows = (card.holeViewNavigation == 1);

        // Clear existing rows and rebuild from scratch.
        rows.removeAllElements();

        // The row order is fixed, and the rest of the class reaches rows by index: 0 header, 1 tee
        // yardages or date, 2 GPS, 3 player table.
        ScoreTable header = new ScoreTable(3, 1, this);
        addRow(header);

        // Font scaling: try font sizes from index 5 down until hole/par/hcp fit.
        int fi = 5;
        // Tries fonts from index 5 downward and stops at index 0 even when nothing fits the
        // combined sample.
        while (fonts[fi].stringWidth("Hole 18" + "Hcp 18" + "Par 5") + 12 > contentWidth) {
            if (--fi == 0) {
                break;
            }
        }
        holeFont = fonts[fi];
        bodyFont = fonts[fi];

        // Column widths: three columns (hole#, hcp, par) sized to their text.
        header.widths[0] = holeFont.stringWidth("Hole 18") + 2;
        header.widths[1] = bodyFont.stringWidth("Hcp 18") + 2;
        header.widths[2] = bodyFont.stringWidth("Par 5") + 2;

        // Share the remaining contentWidth between the first two columns.
        int remain = (contentWidth - header.widths[0] - header.widths[1]) - header.widths[2];
        // For example, contentWidth 200 with widths 60, 50 and 40 leaves remain 50. Column 0 grows
        // to 85 and column 1 takes 75, so the three widths sum to contentWidth.
        header.widths[0] += remain / 2;
        header.widths[1] = contentWidth - header.widths[0] - header.widths[2];

        // Ensure the header row is tall enough for the font.
        if (fontBaseline(holeFont) + 6 > rowHeight) {
            // The header row is made taller only when the hole font needs more than rowHeight.
            // Otherwise its height is left as the new ScoreTable set it.
            header.flags[0] = fontBaseline(holeFont) + 6;
        }

        ScoreTable t0;
        // A fifth tee column is created only when tees[4] has a name, because row 1 cells read
        // tees by column index.
        if (round.courseData.tees[4].name.length() > 0) {
            t0 = new ScoreTable(5, 1, this);
        } else {
            t0 = new ScoreTable(4, 1, this);
        }
        addRow(t0);
        addRow(new ScoreTable(4, 1, this));

        // 22 rows in statistics, where table row i is drawn as cell row i + 3 in onCellAction,
        // giving cell rows 3 to 24. The hole view cuts this to 17 rows, cell rows 3 to 19.
        ScoreTable playerTable = new ScoreTable(round.playerCount + 1, 22, this);
        setScroll(4, 0);
        addRow(playerTable);

        // Column 0 width = room for "Greenies"; player columns = room for 3 digits.
        playerTable.widths[0] = baseFont.stringWidth("Greenies");
        for (int ci = 1; ci <= round.playerCount; ci++) {
            playerTable.widths[ci] = baseFont.stringWidth("128");
        }

        if (!statsMode) {
            // The hole view uses 17 rows.
            playerTable.rowCount = 17;
            setScroll(4, 16);
        }

        // Control row heights based on card settings.
        ScoreTable dateRow  = (ScoreTable) rows.elementAt(1);
        // With the wide margin the sidebar already shows hole, par, handicap and yardages, so the
        // header, row 1 and the GPS row are hidden.
        if (fullRedraw) {
            // The sidebar shows this information, so hide these rows.
            int[] hf = ((ScoreTable) rows.elementAt(0)).flags;
            int[] pf = ((ScoreTable) rows.elementAt(2)).flags;
            dateRow.flags[0] = 0;
            pf[0] = 0;
            hf[0] = 0;
        } else if (!statsMode && card.displayOptions[5] == 0) {
            dateRow.flags[0] = 0; // hidden in display options
        } else {
            dateRow.flags[0] = rowHeight;
        }

        // GPS row visibility.
        ScoreTable gpsRow = (ScoreTable) rows.elementAt(2);
        // The GPS row shows only in the hole view while a receiver exists.
        gpsRow.flags[0] = 0;
        if (statsMode || card.gpsReceiver == null) {
            ((ScoreTable) rows.elementAt(2)).flags[0] = 0;
        } else {
            ((ScoreTable) rows.elementAt(2)).flags[0] = rowHeight;
        }

        // Row heights of the player table.
        ScoreTable playerRows = (ScoreTable) rows.elementAt(3);
        for (int i = 0; i < 17; i++) {
            // On touch devices table rows 1 to 12 (cell rows 4 to 15, the editable ones) get a
            // height of 44 in the hole view.
            if (card.isTouchDevice && i > 0 && i < 13 && !statsMode) {
                // On touch devices, make the editable rows taller for easier tapping.
                playerRows.flags[i] = 44;
            } else {
                playerRows.flags[i] = rowHeight;
            }
        }

        if (!statsMode) {
            title = "HOLE VIEW";
            // Hide rows that are disabled in display options.
            playerRows.flags[2] *= card.displayOptions[6];
            playerRows.flags[3] *= card.displayOptions[7];
            playerRows.flags[4] *= card.displayOptions[17];
            playerRows.flags[5] *= card.displayOptions[9];
            playerRows.flags[6] *= card.displayOptions[8];
            for (int i = 10; i < 17; i++) {
                playerRows.flags[i] *= card.displayOptions[i];
            }
            // Hide rows irrelevant for the current game configuration.
            if (!round.hasStakes(5)) {
                // Stakes 5, 6 and 1 decide whether the longest drive, greenies and Nassau rows
                // (table rows 7, 8 and 9) are shown.
                playerRows.flags[7] = 0;
            }
            if (!round.hasStakes(6)) {
                playerRows.flags[8] = 0;
            }
            if (!round.hasStakes(1)) {
                playerRows.flags[9] = 0;
            }
        } else {
            title = "STATISTICS";
        }

        // Default game mode to adjusted if not yet set.
        if (round.gameMode == 0) {
            // gameMode 0 becomes 2 if any player uses handicap system 5; otherwise it stays 0 and
            // no score-mode switch is offered.
            for (int i = 0; i < round.playerCount; i++) {
                if (round.players[i].hcpSystem == 5) {
                    round.gameMode = 2;
                }
            }
        }

        // Resets the commands for normal mode and puts the cursor on player 1's stroke cell before
        // column widths are recomputed.
        onEditModeChanged(false);
        selectedRow = 4;
        selectedCol = 1;
        updateColumnWidths();
    }

    //--------------------------------------------------------------------------
    // keyPressed: hole-specific key shortcuts + delegates to superclass
    //--------------------------------------------------------------------------

    protected final void keyPressed(int keyCode) {
        // Shortcut keys from card.keyMapping entries 10 to 13 and the club digits work only while
        // the screen is not locked. While locked, every key goes to the base class.
        if (!alertActive) {
            if (card.keyMapping[10] == keyCode) { // next hole shortcut
                commandAction(nextHoleCommand, this);
                return;
            } else if (card.keyMapping[11] == keyCode) { // prev hole shortcut
                commandAction(prevHoleCommand, this);
                return;
            } else if (card.keyMapping[12] == keyCode) { // lock shortcut
                commandAction(card.lockKeysCommand, this);
                return;
            } else if (card.keyMapping[13] == keyCode) { // GPS toggle shortcut
                // Toggles GPS: without a receiver it runs the GPS command handler; with one it
                // stops GPS, and the next paint hides the row and offers the command again.
                if (card.gpsReceiver == null) {
                    commandAction(card.gpsCommand, this);
                } else {
                    card.stopGPS();
                    repaint();
                }
                return;
            } else if (selectedRow == 7 && keyCode >= '1' && keyCode <= '9') {
                // 1-9: quick-select the club assigned to that key.
                int bagIndex = ClubRepository.getInstance().findClubByKey(keyCode - '0');
                if (bagIndex > 0) {
                    int ret = setCellValue(selectedCol, selectedRow, bagIndex, false);
                    if (ret == 3) {
                        moveCursor(1, 0);
                    } else if (ret == 2) {
                        moveCursor(0, 1);
                    }
                }
                return;
            }
        }
        super.keyPressed(keyCode);
    }

}
