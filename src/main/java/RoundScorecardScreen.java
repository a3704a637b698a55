/*
 * Shows a round's scorecard as one table: a header, per-hole par and handicap, one line per
 * player, and Out, In, total and +/- sums. showDefaultTitle picks the orientation, with holes as
 * rows on narrow or portrait screens and holes as columns otherwise (compactMode); onCellAction,
 * setCellValue and commandAction swap coordinates so both orientations share one hole and player
 * indexing. Commands switch between strokes, putts, points and net, toggle adjusted and gross
 * scores, lock the keys behind a SwipeHintCanvas and open other round screens, and
 * onEditModeChanged rebuilds the command set whenever the lock or edit state changes. The round is
 * saved before most screen or mode changes and whenever the cursor changes row.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RoundScorecardScreen
  extends ScoreEntryCanvas
  implements CommandListener
{
  private GameRound round;
  /**
   * Text of the header's corner cell; it becomes "Hole" in the layout with holes as columns.
   */
  private String cornerLabel = "#";
  private boolean compactMode = false;
  /**
   * The four mode ids double as the priorities of the show commands, so commandAction recovers the
   * chosen mode with getPriority.
   */
  private short strokesId = 6;
  private short puttsId = 7;
  private short pointsId = 8;
  private short netId = 9;
  /**
   * Starts in strokes mode, the only mode with editable strokes and a +/- line.
   */
  private short currentMode = this.strokesId;
  private Command showStrokesCmd = new Command("Show Strokes", 1, this.strokesId);
  private Command showPuttsCmd = new Command("Show Putts", 1, this.puttsId);
  private Command showPointsCmd = new Command("Show Points", 1, this.pointsId);
  private Command showNetCmd = new Command("Show Net", 1, this.netId);
  /**
   * Created on the first key lock and reused afterwards.
   */
  private SwipeHintCanvas hintCanvas = null;
  
  public RoundScorecardScreen(MScoreCard card, GameRound round)
  {
    super(card);
    
    this.title = "SCORECARD";
    this.showTopBar = false;
    
    setFullScreenMode(this.card.fullScreen);
    
    this.round = round;
    
    setCommandListener(this);
    onEditModeChanged(false);
    showDefaultTitle();
  }
  
  public final void showDefaultTitle()
  {
    if (this.round.playerCount > 4) {
      super.layout("OutParHcp+100+88+88+88+88", 32);
    } else {
      super.layout("OutParHcp+100+88+88+88", 28);
    }
    this.rows.removeAllElements();
    this.compactMode = false;
    // Position of baseFont within fonts, or -1 when it is not one of them.
    int fontIndex = -1;
    for (int i = 0; i < fonts.length; i++) {
      if (this.baseFont.equals(fonts[i]))
      {
        fontIndex = i;
        break;
      }
    }
    // narrow or portrait screens get one column per player, wide screens one column per hole
    if ((this.contentWidth < 640) || (this.baseFont.stringWidth("Hole 18 18 18 18 18 18 18 18 18 18 18 18 18 18 18 18 18 18 Out In Tot +30") + 88 > this.contentWidth) || (getWidth() <= getHeight()))
    {
      // Reached when the content is under 640 wide, when a full 18-hole line plus 88 pixels does
      // not fit, or when the screen is not wider than it is tall; a baseFont outside fonts keeps
      // that font and starts the shrink index at 1.
      if (fontIndex >= 0) {
        this.baseFont = fonts[fontIndex];
      } else {
        fontIndex = 1;
      }
      // Rows: 0 header, 1 to 9 holes 1 to 9, 10 Out, 11 to 19 holes 10 to 18, 20 In, 21 Tot, 22
      // +/-; columns: 0 hole, 1 par, 2 handicap, then one column per player.
      ScoreTable table = new ScoreTable(this.round.playerCount + 3, 23, this);
      addRow(table);
      // Rows 1 to 20 (the holes plus the Out and In sums) get 44 on touch devices and rowHeight
      // otherwise; rows 21 and 22 are not set here, and commandAction later sets row 22.
      for (int i = 1; i <= 20; i++) {
        if (this.card.isTouchDevice) {
          table.flags[i] = 44;
        } else {
          table.flags[i] = this.rowHeight;
        }
      }
      // shrink the font until the table fits the screen
      do
      {
        // Widths are measured from sample strings: "Tot" for labels, "5/6" for par pairs, "8/12"
        // for handicap pairs and "+36" for player sums.
        table.widths[0] = this.baseFont.stringWidth("Tot");
        table.widths[1] = this.baseFont.stringWidth("5/6");
        table.widths[2] = this.baseFont.stringWidth("8/12");
        for (int i = 3; i < this.round.playerCount + 3; i++) {
          table.widths[i] = this.baseFont.stringWidth("+36");
        }
        setScroll(1, 21);
        if ((table.totalWidth() > this.contentWidth - 1) && (fontIndex > 0)) {
          // fontIndex starts at 1 when baseFont is not in fonts, so this step reaches fonts[0] at
          // worst; the loop stops there, and a table too wide in fonts[0] keeps that font.
          this.baseFont = fonts[(--fontIndex)];
        }
      } while ((table.totalWidth() > this.contentWidth - 1) && (!this.baseFont.equals(fonts[0])));
    }
    else
    {
      // Wide layout: holes become columns and players rows, in the transposed grid of 23 columns
      // by playerCount+3 rows.
      this.compactMode = true;
      this.cornerLabel = "Hole";
      ScoreTable table = new ScoreTable(23, this.round.playerCount + 3, this);
      addRow(table);
      // Player rows start at 3, after the header, par and handicap rows.
      for (int i = 3; i < table.rowCount; i++) {
        if (this.card.isTouchDevice) {
          table.flags[i] = 44;
        }
      }
      // Column widths follow the same index scheme as the portrait rows, with 10 as Out, 21 as Tot
      // and 22 as +/-.
      table.widths[0] = this.baseFont.stringWidth("Hole") + 2;
      for (int i = 1; i <= 19; i++) {
        table.widths[i] = this.baseFont.stringWidth("18") + 2;
      }
      table.widths[10] = this.baseFont.stringWidth("Out") + 2;
      table.widths[21] = this.baseFont.stringWidth("Tot") + 2;
      table.widths[22] = this.baseFont.stringWidth("+30") + 2;
      setScroll(3, 0);
    }
    updateColumnWidths();
  }
  
  /**
   * Maps the selection to a table hole index and a player, turns the index into a hole number,
   * then dispatches by source screen and by command.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    int hole;
    int player;
    if (this.compactMode) {
      hole = this.selectedCol;
      player = this.selectedRow;
    } else {
      hole = this.selectedRow;
      player = this.selectedCol;
    }
    // Index 19 and the sum positions 20 to 22 become hole 18, indices 11 to 18 become holes 10 to
    // 17, and Out at 10 becomes 9; for example index 15 gives hole 14.
    if (hole > 18) {
      hole = 18;
    } else if (hole > 9) {
      hole--;
    }
    if (displayable == this.card.chooseScreen)
    {
      super.commandAction(command, displayable);return;
    }
    // Any other screen is either the quit question or the swipe hint: yes opens the rounds list at
    // this round's start time, no returns here, and anything else from the hint unlocks.
    if (displayable != this)
    {
      if (command == this.card.yesCommand)
      {
        this.card.showRounds(this.round.startTime);return;
      }
      if (command == this.card.noCommand)
      {
        this.card.display.setCurrent(this);return;
      }
      ((SwipeHintCanvas)displayable).hintTimer.cancel();
      // Once the hint's timer is cancelled its redirect no longer runs; this screen is shown
      // again, the lock flag is cleared and the normal commands return.
      this.card.display.setCurrent(this);
      this.alertActive = false;
      onEditModeChanged(false);return;
    }
    if (command == this.card.lockKeysCommand)
    {
      // The round is saved before locking; with alertActive set, onEditModeChanged leaves only the
      // unlock command.
      this.round.save(false, false);
      this.alertActive = true;
      this.card.showAlert(16, null);
      onEditModeChanged(false);
      if (this.hintCanvas == null) {
        this.hintCanvas = new SwipeHintCanvas(this.card, this);
      }
    }
    else if (command == this.card.unlockCommand)
    {
      // The lock command always runs first and creates hintCanvas, because unlock is only
      // offered while alertActive.
      this.hintCanvas.showHint();
    }
    else if (command == this.card.quitCommand)
    {
      this.round.save(false, false);
      // This screen listens to the question, so the answer comes back with the confirmation as
      // displayable.
      this.card.showConfirmation("Quit Round?", "Do you want to quit the round?", this);
    }
    else if (command == this.card.cancelCommand)
    {
      if (this.inEditMode) {
        cancelEdit();
      }
    }
    else if (command == this.card.selectItemCommand)
    {
      if (this.inEditMode)
      {
        confirmEdit();return;
      }
      if (this.menuOpen)
      {
        this.round.save(false, false);
        // With no entry selected, the first select on the open menu only selects the first entry;
        // a later select activates the selection and resets it to -1.
        if (this.menuSelection < 0)
        {
          this.menuSelection = 0;
        }
        else
        {
          activateMenu();
          this.menuSelection = -1;
        }
        repaint();return;
      }
      // Only strokes and putts open an input; in points and net modes select does nothing.
      if (this.currentMode == this.strokesId) {
        // player - 3 maps the player's column (row in compact mode) to the player index; par is the
        // default input value.
        openInput("Strokes (" + this.round.players[(player - 3)].shortName + "):", this.round.courseData.holePar(hole, 1));
      } else if (this.currentMode == this.puttsId) {
        // Putts default to 2.
        openInput("Putts (" + this.round.players[(player - 3)].shortName + "):", 2);
      }
    }
    else
    {
      if ((command == this.card.showAdjustedScoreCommand) || (command == this.card.showGrossScoreCommand))
      {
        this.round.save(false, false);
        // Adjusted scores use gameMode 2 and gross scores 1; rebuilding the commands then offers
        // the opposite toggle.
        if (command == this.card.showAdjustedScoreCommand) {
          this.round.gameMode = 2;
        } else {
          this.round.gameMode = 1;
        }
        onEditModeChanged(false);
      }
      else if (command == this.card.changeViewCommand)
      {
        this.round.save(false, false);
        // Opens the view menu with its first entry selected; the next select activates it.
        this.menuOpen = true;
        this.menuSelection = 0;
      }
      else
      {
        if ((command == this.card.holeViewCommand) || (command == this.card.statisticsCommand))
        {
          this.round.save(false, false);
          HoleInfoScreen holeScreen = new HoleInfoScreen(this.card, this.round, command == this.card.statisticsCommand);
          // The hole screen starts at the hole number mapped from the selection above.
          this.round.courseData.currentHole = hole;
          this.card.display.setCurrent(holeScreen);return;
        }
        if (command == this.card.shotTrackingCommand)
        {
          this.round.save(false, false);
          this.card.display.setCurrent(new GpsScreen(this.card, this.round));return;
        }
        if (command == this.card.sidegamesCommand)
        {
          this.round.save(false, false);
          new SidegameScreen(this.card, this.round).goBack();return;
        }
        // the remaining commands switch the display mode, identified by their priority
        this.round.save(false, false);this.currentMode = ((short)command.getPriority());
        // The +/- line exists only in strokes mode: the wide layout drops column 22 by setting the
        // count to 22, and the portrait layout gives row 22 a height of 0.
        if (this.compactMode) {
          if (this.currentMode == this.strokesId) {
            ((ScoreTable)this.rows.elementAt(0)).columnCount = 23;
          } else {
            ((ScoreTable)this.rows.elementAt(0)).columnCount = 22;
          }
        }
        if (!this.compactMode) {
          if (this.currentMode == this.strokesId) {
            ((ScoreTable)this.rows.elementAt(0)).flags[22] = this.rowHeight;
          } else {
            ((ScoreTable)this.rows.elementAt(0)).flags[22] = 0;
          }
        }
      }
      repaint();
    }
  }
  
  /**
   * Fills the drawing state for one cell. In the wide layout the colours are set in table
   * coordinates and then column and row are swapped, so the rest reads row as the table hole index
   * and column as 0 hole, 1 par, 2 handicap, 3 and up players.
   */
  protected final void onCellAction(int column, int row, int state)
  {
    if (this.compactMode)
    {
      if (column == 0) {
        this.textAlign = Graphics.LEFT;
      }
      if ((column == 0) || (row == 0))
      {
        this.fillColor = colorDefault;this.textColor = colorWhite;
      }
      else if ((row == 1) || (row == 2))
      {
        this.fillColor = colorBackground;
      }
      int swap = column;column = row;row = swap;
    }
    else
    {
      if (column < 3) {
        this.fillColor = colorBackground;
      }
      if (row == 0)
      {
        this.fillColor = colorDefault;this.textColor = colorWhite;
      }
    }
    int hole = row;
    if (row == 0)
    {
      if (column == 0) {
        this.cellText = this.cornerLabel;
      } else if (column == 1) {
        this.cellText = "Par";
      } else if (column == 2) {
        this.cellText = "Hcp";
      } else {
        this.cellText = this.round.players[(column - 3)].shortName;
      }
      return;
    }
    // rows 10, 20, 21 and 22 hold the Out, In, total and +/- sums
    if ((row >= 10) && ((row <= 10) || (row >= 20)))
    {
      // These defaults cover holes 1 to 18 for the Tot and +/- rows.
      int firstHole = 1;
      int lastHole = 18;
      this.fillColor = colorFallback;this.textColor = colorWhite;
      if (row == 10)
      {
        firstHole = 1;lastHole = 9;
        if (column == 0) {
          this.cellText = "Out";
        }
      }
      else if (row == 20)
      {
        firstHole = 10;lastHole = 18;
        if (column == 0) {
          this.cellText = "In";
        }
      }
      else
      {
        this.fillColor = colorDefault;this.textColor = colorWhite;
        if (column == 0)
        {
          if (row == 22) {
            this.cellText = "+/-";
          } else {
            this.cellText = "Tot";
          }
        }
      }
      // Par sums appear on the Out, In and Tot rows but not on +/-.
      if (column == 1)
      {
        if (row != 22) {
          this.cellText = Integer.toString(this.round.courseData.par(firstHole, lastHole, 1));
        }
      }
      else if (column > 2)
      {
        if (this.currentMode == this.strokesId)
        {
          if (row != 22)
          {
            // Calls here number players from 1 (column - 2), while the players array is indexed
            // from 0 (column - 3).
            this.cellText = Integer.toString(this.round.computeGamePoints(firstHole, lastHole, column - 2, true, 0));
            return;
          }
          int total = this.round.countGameWins(1, 18, column - 2, 16);
          // A positive value gets a '+' sign, so 5 shows "+5", while 0 and -3 are shown as they
          // are.
          if (total <= 0)
          {
            this.cellText = Integer.toString(total);
            return;
          }
          this.cellText = ('+' + Integer.toString(total));
        }
        else if (this.currentMode == this.puttsId)
        {
          this.cellText = Integer.toString(this.round.countGameWins(firstHole, lastHole, column - 2, 17));
        }
        else if ((this.currentMode == this.netId) || (this.currentMode == this.pointsId))
        {
          this.cellText = Integer.toString(this.round.computeGamePoints(firstHole, lastHole, column - 2, this.currentMode == this.netId, this.round.players[(column - 3)].courseHandicap));
        }
      }
    }
    else
    {
      // Rows after Out sit one below their hole: row 11 is hole 10 and row 19 is hole 18.
      if (row > 10) {
        hole = row - 1;
      }
      if (column == 0)
      {
        this.cellText = Integer.toString(hole);
      }
      else if (column == 1)
      {
        this.cellText = Integer.toString(this.round.courseData.holePar(hole, 1));
        if (this.round.courseData.currentVersion.ladiesPars[(hole - 1)] > 0) {
          // A ladies par above 0 is appended, giving "4/5" when the two pars are 4 and 5.
          this.cellText = (this.cellText + '/' + Integer.toString(this.round.courseData.holePar(hole, 0)));
        }
      }
      else if (column == 2)
      {
        // A handicap of 0 or less leaves the cell blank; a differing second handicap is appended
        // after '/', as in "7/11".
        if (this.round.courseData.holeHandicap(hole, 1) <= 0)
        {
          this.cellText = "";
        }
        else
        {
          this.cellText = Integer.toString(this.round.courseData.holeHandicap(hole, 1));
          if (this.round.courseData.holeHandicap(hole, 0) != this.round.courseData.holeHandicap(hole, 1)) {
            this.cellText = (this.cellText + '/' + Integer.toString(this.round.courseData.holeHandicap(hole, 0)));
          }
        }
      }
      else
      {
        if (this.currentMode == this.strokesId)
        {
          this.cellType = 3;
          int score;
          // Outside state 1, adjusted mode shows holeAdjusted, where -1 and 0 leave the cell
          // empty.
          if ((state != 1) && (this.round.gameMode == 2))
          {
            // values below -2 are shown as their absolute value with the colour negated
            score = this.round.players[(column - 3)].holeAdjusted[(hole - 1)];
            if ((score > 0) || (score < -2))
            {
              if (score < -2) {
                score = -score;
              }
              this.cellText = Integer.toString(score);
            }
          }
          else
          {
            score = this.round.players[(column - 3)].strokes[(hole - 1)];
            if (score > 0) {
              this.cellText = Integer.toString(score);
            }
          }
          // A value of -2 from either source is shown as a dash.
          if (score == -2)
          {
            this.cellText = "-";
          }
          else if (score > 0)
          {
            // The colour follows score minus the player's par: -5 to -2, -1, +1 and all other
            // differences each pick a colour, and 0 keeps the current one; for example 6 strokes
            // on a par 4 takes the default branch.
            switch (score - this.round.courseData.par(hole, hole, this.round.players[(column - 3)].sex))
            {
            case -5: 
            case -4: 
            case -3: 
            case -2: 
              this.fillColor = 8716164;
              break;
            case -1: 
              this.fillColor = 9568255;
              break;
            case 0: 
              break;
            case 1: 
              this.fillColor = 16777120;
              break;
            default: 
              this.fillColor = 16758429;
            }
            // A negative adjusted value is marked by negating the fill colour; the score itself
            // was already made positive above, so the par comparison used its absolute value.
            if ((this.round.gameMode == 2) && (this.round.players[(column - 3)].holeAdjusted[(hole - 1)] < -2)) {
              this.fillColor = (-this.fillColor);
            }
          }
        }
        else if (this.currentMode == this.puttsId)
        {
          this.cellType = 5;
          // A putt count of 0 is shown; only negative values stay blank.
          if (this.round.players[(column - 3)].putts[(hole - 1)] >= 0) {
            this.cellText = Integer.toString(this.round.players[(column - 3)].putts[(hole - 1)]);
          }
        }
        else if (((this.currentMode == this.pointsId) || (this.currentMode == this.netId)) && (this.round.players[(column - 3)].strokes[(hole - 1)] > 0))
        {
          // Per-hole points and net appear only once strokes are entered.
          this.cellText = Integer.toString(this.round.computeGamePoints(hole, hole, column - 2, this.currentMode == this.netId, this.round.players[(column - 3)].courseHandicap));
        }
        // Only player hole cells are enabled; header, par, handicap and sum cells are not.
        this.cellEnabled = true;
      }
    }
  }
  
  /**
   * Stores an edited value: the position is mapped to hole and player as in onCellAction, the base
   * class processes the edit first, and pendingShot rather than value is what gets written.
   */
  protected final int setCellValue(int column, int row, int value, boolean confirm)
  {
    int hole;
    int player;
    if (this.compactMode) {
      hole = column;
      player = row;
    } else {
      hole = row;
      player = column;
    }
    // only the hole cells are editable; 10 is the Out column
    if ((hole <= 0) || (hole >= 10))
    {
      // Indices 11 to 19 become holes 10 to 18 (14 gives 13); indices 0, 10 and 20 or above return
      // 0 without calling the base class.
      if ((hole <= 10) || (hole >= 20)) {
        return 0;
      }
      hole--;
    }
    int result = super.setCellValue(column, row, value, confirm);
    // A result of -1 from the base class stores nothing and returns 0.
    if (result == -1) {
      return 0;
    }
    if (this.currentMode == this.strokesId)
    {
      if (hole == 18) {
        // Entering strokes on hole 18 resets carryPlayer to 0.
        this.round.carryPlayer = 0;
      }
      this.round.players[(player - 3)].strokes[(hole - 1)] = ((byte)this.pendingShot);
      // Adjusted scores are recomputed for the 1-based player number after every strokes change,
      // and dirty is set.
      this.round.computeAdjustedScores(player - 2);
      this.round.dirty = true;
    }
    else if (this.currentMode == this.puttsId)
    {
      this.round.players[(player - 3)].putts[(hole - 1)] = ((byte)this.pendingShot);
      this.round.dirty = true;
    }
    // In the wide layout a result of 3 becomes 2; any other positive result becomes 3 and
    // everything else 0, including in points and net modes where nothing is stored.
    if ((this.compactMode) && (result == 3)) {
      return 2;
    }
    if (result > 0) {
      return 3;
    }
    return 0;
  }
  
  protected final void keyPressed(int keyCode)
  {
    // While unlocked, the key at keyMapping[12] locks just as the lock command does; while locked,
    // every key goes to the base class.
    if ((this.alertActive) || (this.card.keyMapping[12] != keyCode)) {
      super.keyPressed(keyCode);
    } else {
      commandAction(this.card.lockKeysCommand, this);
    }
  }
  
  protected final boolean moveCursor(int horizontal, int vertical)
  {
    int previousRow = this.selectedRow;
    boolean moved = super.moveCursor(horizontal, vertical);
    // Leaving a row saves the round, which means after each hole in the portrait layout and after
    // each player in the wide one.
    if (previousRow != this.selectedRow) {
      this.round.save(false, false);
    }
    return moved;
  }
  
  protected final void onEditModeChanged(boolean editing)
  {
    // Every command is removed first so that only the set for the current state remains.
    removeCommand(this.card.showAdjustedScoreCommand);
    removeCommand(this.card.cancelCommand);
    removeCommand(this.card.changeViewCommand);
    removeCommand(this.card.showGrossScoreCommand);
    removeCommand(this.card.holeViewCommand);
    removeCommand(this.card.lockKeysCommand);
    removeCommand(this.card.quitCommand);
    removeCommand(this.card.statisticsCommand);
    removeCommand(this.card.selectItemCommand);
    removeCommand(this.card.unlockCommand);
    removeCommand(this.showNetCmd);
    removeCommand(this.showPointsCmd);
    removeCommand(this.showPuttsCmd);
    removeCommand(this.showStrokesCmd);
    // Locked: only unlock. Editing: cancel and select. Otherwise: the adjusted/gross toggle for
    // the current gameMode, lock when showLockMenu is 1, quit, select unless displayOptions[20] is
    // nonzero, the view menu and the four mode commands.
    if (this.alertActive)
    {
      addCommand(this.card.unlockCommand);return;
    }
    if (editing)
    {
      addCommand(this.card.cancelCommand);
      addCommand(this.card.selectItemCommand);return;
    }
    if (this.round.gameMode == 2) {
      addCommand(this.card.showGrossScoreCommand);
    } else if (this.round.gameMode == 1) {
      addCommand(this.card.showAdjustedScoreCommand);
    }
    if (this.card.showLockMenu == 1) {
      addCommand(this.card.lockKeysCommand);
    }
    addCommand(this.card.quitCommand);
    if (this.card.displayOptions[20] == 0) {
      addCommand(this.card.selectItemCommand);
    }
    addCommand(this.card.changeViewCommand);
    addCommand(this.showStrokesCmd);
    addCommand(this.showPuttsCmd);
    addCommand(this.showPointsCmd);
    addCommand(this.showNetCmd);
  }
}
