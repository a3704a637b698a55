/*
 * Lays out and drives the player grid for a round: up to five players with tee, handicap, course
 * handicap and active-handicap columns, then free "Add Player" lines and a two-button row.
 * showDefaultTitle rebuilds the tables and commands, onCellAction fills each cell, and
 * commandAction and setCellValue turn selections and entered values into changes on card.game. A
 * null playScreen means the screen runs before a round starts (Back/Next, Start Round); a non-null
 * one means players are edited during a round (Save/Cancel). Grid rows are fixed: 0 title, 1-2
 * headers, 3 to playerCount+2 players, add lines up to 7, 8 blank, 9 buttons.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class RoundSetupScreen extends ScoreEntryCanvas implements CommandListener
{
	private Command startRoundCommand = new Command("Start Round", Command.SCREEN, 2);
	private Command removePlayerCommand = new Command("Remove Player", Command.SCREEN, 5);
	private Command moveUpCommand = new Command("Move Up", Command.SCREEN, 6);
	/**
	 * Player count when the screen opened; saving compares against it to decide whether the play
	 * screen's layout must be rebuilt.
	 */
	private int initialPlayers;
	/**
	 * Null before a round starts, otherwise the screen to return to; labels, commands and button
	 * behaviour switch on it.
	 */
	private Displayable playScreen;

	public RoundSetupScreen(MScoreCard mScoreCard, HoleInfoScreen inPlayScreen)
	{
		super(mScoreCard);
		
		wrapRows = false;
		
		initialPlayers = mScoreCard.game.playerCount;
		
		playScreen = inPlayScreen;
		
		setCommandListener(this);
		
		showDefaultTitle();
	}

	public final void commandAction(Command c, Displayable d)
	{
		card.nextScreen = this;
		
		// Tested before the change-player branch because add lines also sit in column 1 at rows up
		// to 7; any column of an add line leads here.
		if (c == card.selectItemCommand && selectedRow >= card.game.playerCount+3 && selectedRow <= 7)
		{
			// add player
			card.newRound = 2;
			card.showPlayers(card.game.playerCount+1, 0, this);
		}
		else if (c == card.backCommand || (c == card.selectItemCommand && selectedRow == 9 && selectedCol == 1 && playScreen == null))
		{
			// back to course selection
			card.newRound = 1;
			card.showCourses(0);
		}
		else if (c == card.selectItemCommand && selectedCol == 1 && selectedRow <= 7)
		{
			// Row 3 holds the first player, which keeps its entry; alert 30 is shown instead.
			if (selectedRow == 3)
			{
				// first player cannot be changed
				card.showAlert(30, null);
			}
			else
			{
				// change player
				card.newRound = 3;
				// selectedRow-2 turns the grid row into the 1-based player number, e.g. row 5 is
				// player 3.
				card.showPlayers(selectedRow-2, 0, this);
			}
		}
		else if (c == card.selectItemCommand && selectedCol == 2)
		{
			// change tee
			card.newRound = 3;
			// Same row-to-player conversion as above: row 4 opens the tee choice for player 2.
			card.selectTee(selectedRow-2);
		}
		else if (c == removePlayerCommand)
		{
			// Only real player rows qualify; header, add and button rows are ignored.
			if (selectedRow >= 3 && selectedRow <= card.game.playerCount+2)
			{
				// players[selectedRow-3] is the 0-based slot of this row; the entry whose
				// lastModified equals myPlayerId is kept and alert 30 shown.
				if (card.game.players[selectedRow-3].lastModified == card.myPlayerId)
				{
					// cannot delete yourself
					card.showAlert(30, null);
				}
				else
				{
					// move up other players
					for (int p = selectedRow-3; p < card.game.playerCount-1; p++)
						card.game.players[p] = card.game.players[p+1];
					// Shifting later players down over the removed slot keeps the array packed
					// from index 0 before the count drops.
					card.game.playerCount--;
					
					// Keeps the cursor on a player row, e.g. removing the third of three players
					// at row 5 leaves count 2 and moves the cursor to row 4.
					if (selectedRow > card.game.playerCount+1)
						selectedRow--;
					
					// Rebuilds the tables, since grid size and add lines depend on playerCount,
					// and refreshes the commands.
					showDefaultTitle();
					repaint();
				}
			}
		}
		else if (c == moveUpCommand)
		{
			// Row 3 is excluded because the first player has nothing above it; indices -4 and -3
			// are the previous and current slots.
			if (selectedRow > 3 && selectedRow <= card.game.playerCount+2)
			{
				// swap player positions
				Player tempPlayerInfo = card.game.players[selectedRow-4];
				card.game.players[selectedRow-4] = card.game.players[selectedRow-3];
				card.game.players[selectedRow-3] = tempPlayerInfo;
				repaint();
			}
		}
		else if (c == card.selectItemCommand && selectedRow < 8)
		{
			// An edit already under way is confirmed first; otherwise columns 3 and 4 open text
			// input for this row's player and column 5 a value chooser.
			if (inEditMode)
				confirmEdit();
			else if (selectedCol == 3)
				openInput("Handicap ("+card.game.players[selectedRow-3].name+"):", -1);
			else if (selectedCol == 4)
				openInput("Course Hcp ("+card.game.players[selectedRow-3].name+"):", -1);
			else if (selectedCol == 5)
				openSetValue(-1);
		}
		else if (inEditMode && c == card.cancelCommand)
		{
			cancelEdit();
		}
		else if (d != this)
		{
			// Commands coming from other displayables, such as input forms, go to the base canvas.
			super.commandAction(c, d);
		}
		else
		{
			// Reached only with d == this; the Save button is column 1 of row 9 in round mode,
			// since column 1 above row 8 was taken by earlier branches. Every path below ends by
			// showing playScreen.
			if (c == card.saveCommand || (c == card.selectItemCommand && selectedCol == 1 && playScreen != null))
			{
				card.game.save(true, false);
				
				// A changed player count leaves the play screen's layout stale, so it is rebuilt
				// before adjusted scores are recomputed.
				if (initialPlayers != card.game.playerCount)
					((HoleInfoScreen)playScreen).showDefaultTitle();
				
				card.game.computeAdjustedScores(0);
			}
			else if (c == card.cancelCommand || (c == card.selectItemCommand && selectedRow == 9 && selectedCol == 3 && playScreen != null))
			{
				// Reloads the stored record, dropping every edit made on this screen.
				card.game.loadRecord(card.game.recordId);
			}
			else if (c == startRoundCommand || (c == card.selectItemCommand && selectedCol == 3 && playScreen == null))
			{
				// start round
				card.game.save(true, false);
				// Column 3 here can only be the Next >> button, as rows below 8 took the handicap
				// branch; defaultScreen 1 opens the scorecard view, any other value the hole view.
				if (card.defaultScreen == 1)
					playScreen = new RoundScorecardScreen(card, card.game);
				else
					playScreen = new HoleInfoScreen(card, card.game, false);
			}
			
			// show play screen
			card.display.setCurrent(playScreen);
		}
	}

	/**
	 * Sets cellText, colours, cellType and flags for the cell at col,row. player is the 1-based
	 * number on player rows, so players[player-1] is that row's entry, e.g. row 4 is player 2 at
	 * index 1.
	 */
	protected final void onCellAction(int col, int row, int action)
	{
		int player = row-2;
		
		if (row == 0)
		{
			cellText = "Players";
			drawBorder = false;
		}
		else if (row == 1)
		{
			// column titles
			
			fillColor = colorDefault;
			textColor = colorWhite;
			
			switch (col)
			{
			case 0:
				break;
			case 1:
				cellText = "Plr";
				break;
			case 2:
				cellText = "Tee";
				break;
			case 3:
				cellText = "Plr";
				break;
			case 4:
				cellText = "Crs";
				break;
			case 5:
				cellText = "Hcp";
				break;
			}
		}
		else if (row == 2)
		{
			fillColor = colorDefault;
			textColor = colorWhite;
			
			// Second header line completes the column titles: "Plr hcp", "Crs hcp" and "Hcp
			// round".
			if (col > 2 && col < 5)
				cellText = "hcp";
			else if (col == 5)
				cellText = "round";
		}
		else if (row <= card.game.playerCount + 2)
		{
			// player lines
			
			if (col == 0)
			{
				// Column 0 numbers the row: row 3 shows "1.".
				cellText = player+".";
				fillColor = colorBackground;
			}
			else
				cellEnabled = true;
			
			if (col == 1)
			{
				// player name
				cellType = 25;
				cellText = card.game.players[player-1].name;
			}
			else if (col == 2)
			{
				// player tee
				cellType = 25;
				// The cell takes the tee's colour and shows only the first letter of its name; an
				// empty name leaves the text unset so substring is never called on it.
				fillColor = card.game.courseData.tees[card.game.players[player-1].teeIndex].color;
				if (card.game.courseData.tees[card.game.players[player-1].teeIndex].name.length() > 0)
					cellText = card.game.courseData.tees[card.game.players[player-1].teeIndex].name.substring(0, 1);
			}
			else if (col == 3)
			{
				// player handicap
				int handicap = card.game.players[player-1].roundHandicap / 10;
				// roundHandicap holds the handicap in tenths: 125 shows as "12.5", -25 as "-2.5".
				cellText = (card.game.players[player-1].roundHandicap < 0 ? "-" : "") + Math.abs(handicap) + '.' + Math.abs(card.game.players[player-1].roundHandicap - (handicap * 10));
				cellType = 13;
			}
			else if (col == 4)
			{
				// course handicap
				cellText = String.valueOf(card.game.players[player-1].courseHandicap);
				cellType = 14;
			}
			else if (col == 5)
			{
				// active handicaps
				if (card.game.players[player-1].kind == 1)
					cellText = "yes";
				else
					cellText = "no";
				cellType = 22;
			}			
		}
		else if (row >= card.game.playerCount + 3 && row < 8)
		{
			// add player line
			
			textAlign = 4;
			
			// Column 0 shows the number the next player would get; column 1 spans the rest of the
			// width (see tableSetupRight).
			if (col == 0)
			{
				fillColor = colorBackground;
				cellText = (player)+".";
			}
			else
			{
				cellEnabled = true;
				cellText = " Add Player";
			}
			
			// On the last add line nextCell is set to the button column of the default action: 3
			// (Next >>) before the round, 1 (Save) during it.
			if (row == 7)
			{
				if (playScreen == null)
					nextCell = 3;
				else
					nextCell = 1;
			}
		}
		else if (row == 8)
		{
			cellText = "";
			fillColor = colorWhite;
			drawBorder = false;
		}
		else if (row == 9)
		{
			// button line
			
			drawBorder = true;
			// Row 9 holds buttons in columns 1 and 3; columns 0, 2 and 4 are disabled blank
			// margins.
			textAlign = 1;
			borderColor = colorGrayDark;
			fillColor = colorGrayLight;
			cornerRadius = 1;
			prevCell = 1;
			cellEnabled = true;
			
			if (col == 1)
			{
				if (playScreen == null)
					cellText = "<< Back";
				else
					cellText = "Save";
			}
			else if (col == 3)
			{
				if (playScreen == null)
					cellText = "Next >>";
				else
					cellText = "Cancel";
			}
			else
			{
				drawBorder = false;
				fillColor = colorWhite;
				cornerRadius = 0;
				cellEnabled = false;
			}
		}
	}
	
	/**
	 * The base class handles the value first; columns 1 and 2 with value 1 are treated as a
	 * selection and routed through commandAction to open the player or tee choice.
	 */
	protected final int setCellValue(int col, int row, int value, boolean update)
	{
		int r = super.setCellValue(col, row, value, update);
		
		if ((col == 1 || col == 2) && value == 1)
		{
			commandAction(card.selectItemCommand, this);
		}
		else if (col == 3)
		{
			// Handicap columns read pendingShot rather than value; row-3 is the player's slot and
			// row-2 the 1-based number whose course handicap is recomputed.
			card.game.players[row-3].roundHandicap = (short)pendingShot;
			card.game.computeCourseHandicaps(row-2, false);
		}
		else if (col == 4)
			card.game.players[row-3].courseHandicap = (byte)pendingShot;
		else if (col == 5)
		{
			// On non-touch devices column 5 toggles: kind 1 with a positive value fails the first
			// test and becomes 0. On touch devices a positive value only sets kind 1 and a value
			// of 0 or less clears it.
			if (value > 0 && card.game.players[row-3].kind == 0)
				card.game.players[row-3].kind = 1;
			else if (value <=0 || !card.isTouchDevice)
				card.game.players[row-3].kind = 0;
		}
		
		return r;
	}
	
	/**
	 * Rebuilds every table from playerCount, so it must run again after the count changes; it also
	 * resets the commands and places the cursor.
	 */
	public final void showDefaultTitle()
	{
		super.showDefaultTitle();
		
		onEditModeChanged(false);
		
		ScoreTable t;
		ScoreTable tableSetup;
		ScoreTable tableButtons;
		
		rows.removeAllElements();
		
		// Single-cell table for the "Players" title, grid row 0.
		t = new ScoreTable(1, 1, this);
		addRow(t);
		
		// Two header rows plus one per player, covering grid rows 1 to playerCount+2. The font
		// loop after it walks fonts from the last index down, replacing baseFont only while the
		// widest header line plus 12 pixels overflows contentWidth, so the first font that fits is
		// kept.
		tableSetup = new ScoreTable(6, 2 + card.game.playerCount, this);
		addRow(tableSetup);
		
		// set default font
		for (int font = fonts.length-1; font >= 0; font--)
			if (baseFont.stringWidth("5.PlrTeehcphcpround") + 12 > contentWidth)
				baseFont = fonts[font];
		
		// calculate minimum column widths
		tableSetup.widths[0] = baseFont.stringWidth("4.");
		tableSetup.widths[1] = baseFont.stringWidth("Plr");
		tableSetup.widths[2] = baseFont.stringWidth("Tee");
		// "88.8" sizes the handicap column for two digits with one decimal.
		tableSetup.widths[3] = baseFont.stringWidth("88.8");
		tableSetup.widths[4] = baseFont.stringWidth("Hcp");
		tableSetup.widths[5] = baseFont.stringWidth("round");
		
		// Cursor and column widths are settled on the minimum widths; the number column is then
		// reset to its text width plus 2.
		moveCursor(3, 0);
		updateColumnWidths();
		
		// expand columns to fill the table width
		tableSetup.widths[0] = baseFont.stringWidth("4.") + 2;
		
		// Spare width goes out one pixel at a time, round-robin over columns 1-5, until under 2
		// pixels remain; e.g. contentWidth 200 and total 193 adds 6 pixels, two to column 1 and
		// one to each other. Nothing is added if the table already fills the width.
		int stretchCol = 1;
		
		while (contentWidth - tableSetup.totalWidth() > 1)
		{
			tableSetup.widths[stretchCol++]++;
			if (stretchCol > 5)
				stretchCol = 1;
		}
		
		// set cell flags
		
		if (card.isTouchDevice)
			for (int row = 2; row < tableSetup.rowCount; row++)
				tableSetup.flags[row] = 44;

		
		// Touch flag 44 above skips tableSetup's two header rows. With fewer than five players a
		// second table gives one add line per free slot, e.g. two players give three lines, grid
		// rows 5-7.
		if (card.game.playerCount < 5)
		{
			ScoreTable tableSetupRight = new ScoreTable(2, 5 - card.game.playerCount, this);
			addRow(tableSetupRight);
			// Column 0 lines up with the number column and column 1 spans the five data columns,
			// so each add line reads as one wide cell.
			tableSetupRight.widths[0] = tableSetup.widths[0];
			tableSetupRight.widths[1] = tableSetup.totalWidth() - tableSetup.widths[0];
			
			if (card.isTouchDevice)
				for (int row = 0; row < tableSetupRight.rowCount; row++)
					tableSetupRight.flags[row] = 44;
		}
		
		// Its two rows are the blank row 8 and the button row 9 of onCellAction.
		tableButtons = new ScoreTable(5, 2, this);
		addRow(tableButtons);
		// Two buttons of half the width less 8, margins of 2 and a gap of 4: contentWidth 240
		// gives 112+112+2+2+4 = 232.
		tableButtons.widths[1] = tableButtons.widths[3] = (contentWidth / 2) - 8;
		tableButtons.widths[0] = tableButtons.widths[4] = 2;
		tableButtons.widths[2] = 4;
		tableButtons.flags[0] = 8;
		
		if (card.isTouchDevice)
			tableButtons.flags[1] = 44;
		
		// Initial focus is the first add line when a slot is free, else the left button in row 9.
		selectedRow = card.game.playerCount < 5 ? card.game.playerCount + 3 : 9;
		selectedCol = 1;
	}
	
	/**
	 * Removes every command this screen may add before adding the set for the mode, so commands
	 * from the previous mode don't remain. Editing offers only select and cancel; otherwise the
	 * mode's pair Start Round/Back or Cancel/Save, select when displayOptions[20] is 0, and remove
	 * and move-up only with more than one player.
	 */
	protected final void onEditModeChanged(boolean editMode)
	{
		removeCommand(card.backCommand);
		removeCommand(card.cancelCommand);
		removeCommand(card.saveCommand);
		removeCommand(removePlayerCommand);
		removeCommand(moveUpCommand);
		removeCommand(startRoundCommand);
		removeCommand(card.selectItemCommand);
		
		if (editMode)
		{
			addCommand(card.selectItemCommand);
			addCommand(card.cancelCommand);
		}
		else
		{
			if (playScreen == null)
			{
				addCommand(startRoundCommand);
				addCommand(card.backCommand);
			}
			else
			{
				addCommand(card.cancelCommand);
				addCommand(card.saveCommand);
			}
			
			if (card.displayOptions[20] == 0)
				addCommand(card.selectItemCommand);
			
			if (card.game.playerCount > 1)
			{
				addCommand(removePlayerCommand);
				addCommand(moveUpCommand);
			}
		}
	}
}
