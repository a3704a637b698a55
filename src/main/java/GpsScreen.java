import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GpsScreen extends ScoreEntryCanvas implements CommandListener
{
	// Font used for the hole
	private Font holeFont;
	// Font used for the hole details
	private Font bodyFont;
	// Whether GPS is selected
	private boolean gpsSelected = false;
	// Whether the tap that was pressed is valid
    private boolean tapValid = true;
	// Current offset of the scrolling list of features
	private int scrollOffset = 0;
	// Whether the list overflowed
	private boolean overflowed = false;
	// Starting x position of the hazard distances
	private int dividerX;
	
	// Current round object
	private GameRound round;
	
	// Shots of the currently active hole, by shot row
	private PlayerInfo[] holeShots = new PlayerInfo[20];
	// Shot number shown on each shot row
	private int[] shotNumbers = new int[20];

	// Hint screen for this canvas
	private SwipeHintCanvas hintCanvas = null;

	// Command to move to the next hole
	private Command nextHoleCommand = new Command ("Next Hole", Command.SCREEN, 0);
	// Command to move to the previous hole
	private Command prevHoleCommand = new Command ("Prev Hole", Command.SCREEN, 4);
	// Command to go to a specific hole
	private Command gotoHoleCommand = new Command ("Goto Hole", Command.SCREEN, 9);
	// Command to remove a location in the current hole
	private Command removeLocationCommand = new Command ("Remove Location", Command.SCREEN, 10);

	/**
	 * Creates a new GPS canvas
	 */
	public GpsScreen (MScoreCard mscorecard, GameRound activeGame)
	{
		super (mscorecard);

		round = activeGame;

		title = "GPS View";
		fullRedraw = true;
		setFullScreenMode (mscorecard.fullScreen);
		wrapRows = false;

		setCommandListener (this);
		showDefaultTitle();
	}
	
	/**
	 * Called when the edit mode changes.
	 * @param editMode Whether edit mode is active
	 */
	protected final void onEditModeChanged (boolean editMode)
	{
	    // Remove the appropriate commands
		removeCommand (card.cancelCommand);
		removeCommand (card.changeViewCommand);
		removeCommand (card.gpsCommand);
		removeCommand (card.lockKeysCommand);
		removeCommand (card.quitCommand);
		removeCommand (card.selectItemCommand);
		removeCommand (card.showAdjustedScoreCommand);
		removeCommand (card.showGrossScoreCommand);
		removeCommand (card.unlockCommand);
		removeCommand (gotoHoleCommand);
		removeCommand (nextHoleCommand);
		removeCommand (prevHoleCommand);
		removeCommand (removeLocationCommand);

		// The unlock command alone is offered while the lock alert is up.
		if (alertActive)
		{
			addCommand (card.unlockCommand);
		}
		else if (editMode)
		{
			// Cancel and select
			addCommand (card.cancelCommand);
			addCommand (card.selectItemCommand);
		}
		else
		{
			// Change view and exit
			addCommand (card.changeViewCommand);
			addCommand (card.quitCommand);
			if (card.showLockMenu == 1)
			{
				addCommand (card.lockKeysCommand);
			}
			if (round.gameMode == 2)
			{
				addCommand (card.showGrossScoreCommand);
			}
			else if (round.gameMode == 1)
			{
				addCommand (card.showAdjustedScoreCommand);
			}

			// Next hole, previous hole, goto hole, remove location
			addCommand (nextHoleCommand);
			
			// The select command is offered only when display option 20 is zero.
			if (card.displayOptions[20] == 0)
			{
				addCommand (card.selectItemCommand);
			}

			addCommand (prevHoleCommand);
			addCommand (gotoHoleCommand);
			addCommand (removeLocationCommand);
			
			// Enable GPS
			if (card.gpsReceiver == null)
			{
				addCommand (card.gpsCommand);
			}
		}
	}
	
	/**
	 * Moves to the next hole for a positive count, otherwise to the previous one.
	 * @param count Direction of the move
	 */
	protected final void onCycle (int count)
	{
		if (count > 0)
		{
			commandAction (nextHoleCommand, this);
		}
		else
		{
			commandAction (prevHoleCommand, this);
		}
	}

	/**
	 * Shows the screen's default title.
	 */
	public final void showDefaultTitle()
	{
		super.showDefaultTitle();
		int index;

		rows.removeAllElements();
		ScoreTable hdcpTable = new ScoreTable (3, 1, this);
		addRow (hdcpTable);
		// Picks the largest font, from index 5 down to 0, where the full header fits with 12
		// pixels to spare; index 0 is used even if it doesn't fit.
		for (index = 5; (fonts[index].stringWidth ("Hole 18Hcp 18Par 5") + 12) > contentWidth; )
		{
			index--;
			if (index == 0)
				break;
		}
		holeFont = fonts[index];
		bodyFont = fonts[index];

		// Set the hole columns and fonts
		hdcpTable.widths[0] = holeFont.stringWidth ("Hole 18") + 2;
		hdcpTable.widths[1] = bodyFont.stringWidth ("Hcp 18") + 2;
		hdcpTable.widths[2] = bodyFont.stringWidth ("Par 5") + 2;

		// Half of the spare width goes to the hole column; the handicap column takes the rest so
		// the three add to contentWidth.
		int spareWidth = contentWidth - hdcpTable.widths[0] - hdcpTable.widths[1] - hdcpTable.widths[2];
		hdcpTable.widths[0] += (spareWidth / 2);
		hdcpTable.widths[1] = contentWidth - hdcpTable.widths[0] - hdcpTable.widths[2];

		// Set the table height
		if ((fontBaseline (holeFont) + 6) > rowHeight)
			hdcpTable.flags[0] = (fontBaseline (holeFont) + 6);

		ScoreTable yardageRow;
		// A fifth column is added only when the fifth tee has a name.
		if (round.courseData.tees[4].name.length() > 0)
		{
			yardageRow = new ScoreTable (5, 1, this);
		}
		else
		{
			yardageRow = new ScoreTable (4, 1, this);
		}
		addRow (yardageRow);

		if (card.displayOptions[5] == 0)
			yardageRow.flags[0] = 0; // Hide the tee lengths
		else
			yardageRow.flags[0] = rowHeight;

		// Add the hole total row
		ScoreTable holeInfoRow = new ScoreTable (1, 1, this);
		addRow (holeInfoRow);

		// Add the shot rows
		ScoreTable shotTable = new ScoreTable (2, 20, this);
		addRow (shotTable);

		// Show the extra row on touch devices.
		if (card.isTouchDevice)
		{
			shotTable.flags[0] = 44;
		}
		for (index = 1; index < shotTable.rowCount; index++)
		{
			shotTable.flags[index] = 0; // Hide by default
		}

		// Column widths for the shot rows: shot number and distance
		shotTable.widths[0] = baseFont.stringWidth ("HA") + 4;
		shotTable.widths[1] = baseFont.stringWidth ("2 888m") + 4;
		holeInfoRow.widths[0] = shotTable.widths[0] + shotTable.widths[1];

		// Add the top row for GPS indicator or last shot information
		ScoreTable holeTotalRow = new ScoreTable (1, 1, this);
		addRow (holeTotalRow);
		holeTotalRow.widths[0] = shotTable.widths[0] + shotTable.widths[1];

		// Add score entry row
		ScoreTable scoreEntryRow = new ScoreTable (2, round.playerCount, this);
		addRow (scoreEntryRow);

		for (int entryIndex = 0; entryIndex < round.playerCount; entryIndex++)
		{
			if (card.isTouchDevice)
				scoreEntryRow.flags[entryIndex] = 44;
		}
		for (index = round.playerCount; index < scoreEntryRow.rowCount; index++)
		{
			scoreEntryRow.flags[index] = 0; // Hide by default
		}

		// Add the column size for the score entry columns
		scoreEntryRow.widths[0] = shotTable.widths[0];
		scoreEntryRow.widths[1] = shotTable.widths[1];
		// The 6 pixel gap after the shot columns is where the GPS panel divider sits; touch
		// handling depends on it.
		dividerX = leftMargin + scoreEntryRow.widths[0] + scoreEntryRow.widths[1] + 6;

		// Add the next hole button
		ScoreTable nextButton = new ScoreTable (1, 2, this);
		addRow (nextButton);

		nextButton.widths[0] = dividerX - 6;
		nextButton.flags[0] = 4;
		if (card.isTouchDevice)
		{
			nextButton.flags[1] = 44;
		}

		// Must come after the rows are built because it refers to row 3.
		setScroll (3, 0);
		
		// Refresh scores
		refreshScores (false);
		
		// Set up the commands
		onEditModeChanged (false);
	}

	/**
	 * Offers the GPS command again once the receiver is gone (a failed start stops it), as the
	 * hole view does.
	 */
	protected final void paint (Graphics g)
	{
		if (card.gpsReceiver == null && !inEditMode && !alertActive)
			addCommand (card.gpsCommand);
		super.paint (g);
	}

	/**
	 * Called when the screen is shown.
	 */
	protected final void showNotify()
	{
		super.showNotify();

		// Register as the GPS canvas while GPS is active
		if (card.gpsReceiver != null)
		{
			card.GPSCanvas = this;
		}
	}

    /**
     * Callback for command action
     * @param c Selected command
     * @param d Affected display object
     */
	public final void commandAction (Command c, Displayable d)
	{
		// The round is saved before every command is handled, including ones that only navigate.
		round.save (false, false);
		// Any command from the unlock hint screen closes it and restores the normal commands.
		if (d == hintCanvas)
		{
			((SwipeHintCanvas) d).hintTimer.cancel();

			card.display.setCurrent (this);
			alertActive = false;
			onEditModeChanged (false);

			return;
		}

		// Choose screen or alert
		if (d == card.chooseScreen)
		{
			if (c != card.backCommand)
			{
				// Display selected value
				if (card.chooseScreen.getTitle().equals ("Goto Hole"))
				{
					// Move to the selected hole
					round.courseData.currentHole = Integer.parseInt (
						card.chooseScreen.getString (card.chooseScreen.getSelectedIndex()));

					// Refresh GPS
					if (card.gpsReceiver != null)
						card.gpsReceiver.reset();
				}
				else if (card.chooseScreen.getTitle().equals ("Remove Location"))
				{
					// Ask for confirmation before removing the location
					card.showConfirmation ("Remove Location?",
						"Are you sure you want to remove the location?", this);
					return;
				}
			}

			card.display.setCurrent (this);
			return;
		}

		if (d != this)
		{
			if (c == card.yesCommand)
			{
				// Check which confirmation was answered
				if (d.getTitle().equals ("GPS Off?"))
				{
					card.stopGPS();
					card.display.setCurrent (this);
				}
				else if (d.getTitle().equals ("Remove Location?"))
				{
					// Get the index of the selected location
					int locationPoint = ((Integer) card.chooseScreen.entries.elementAt (
						card.chooseScreen.getSelectedIndex())).intValue();
					round.courseData.entries.removeElementAt (locationPoint);
				
					// Refresh the hole points
					round.courseData.save();
				
					// Refresh GPS
					if (card.gpsReceiver != null)
						card.gpsReceiver.reset();
					// Resets the scroll because the hazard list has just shrunk.
					scrollOffset = 0;
				
					card.display.setCurrent (this);
				}
				else
				{
					// Any other confirmed dialog is taken as the quit prompt and returns to the
					// rounds list.
					card.showRounds (round.startTime);
				}

				return;
			}
			else if (c == card.noCommand)
			{
				card.display.setCurrent (this);
				return;
			}
		}
		else
		{
			// First check if the command was edit mode specific
			if (inEditMode)
			{
				if (c == card.selectItemCommand)
				{
					confirmEdit();
					return;
				}
				else
				{
					cancelEdit();
					return;
				}
			}
			else if ((c == nextHoleCommand) || ((c == card.selectItemCommand) &&
				 ((selectedRow == 24 + round.playerCount + 1))))
			{
				// Move to the next hole
				selectedCol = 1;
				selectedRow = 3;
				scrollOffset = 0;

				round.courseData.currentHole++;
				// Holes wrap in a fixed range of 1..18, whatever the course holds.
				if (round.courseData.currentHole > 18)
				{
					round.courseData.currentHole = 1;
				}

				// Refresh GPS
				if (card.gpsReceiver != null)
					card.gpsReceiver.reset();
					
				// Refresh player scores
				refreshScores (false);
				
				return;
			}
			else if (c == prevHoleCommand)
			{
				// Move to the previous hole
				scrollOffset = 0;
				round.courseData.currentHole--;
				// Going back from hole 1 wraps to hole 18.
				if (round.courseData.currentHole <= 0)
				{
					round.courseData.currentHole = 18;
				}

				// Refresh GPS
				if (card.gpsReceiver != null)
					card.gpsReceiver.reset();
					
				// Refresh player scores
				refreshScores (false);

				return;
			}
			else if (c == gotoHoleCommand)
			{
				selectedCol = 1;
				selectedRow = 3;

				// Create a new choose screen
				card.newChooseScreen (7, "Goto Hole", this);

				// Add the hole numbers
				for (int index = 1; index < 19; index++)
				{
					card.chooseScreen.append (Integer.toString (index), card.listImage);
				}

				card.showChooseScreen (this);
				return;
			}
			else if (c == removeLocationCommand)
			{
				if (round.courseData.entries.size() > 0)
				{
       				card.newChooseScreen (44, "Remove Location", this);

					int numImgHeight = 15;
					if (card.isTouchDevice)
					{
						numImgHeight = 40;
					}

					for (int index = 0; index < round.courseData.entries.size(); index++)
					{
						// Fetch the hazard
						HazardInfo hazard = round.courseData.getEntry (index);

 						// Check that the hazard is within the current hole
 						if (hazard.hole != round.courseData.currentHole)
 						{
							continue;
 						}

 						// Add the image
 						Image numImage =
 							Image.createImage (15, numImgHeight);
 						// Draws the arrow centred vertically in a 15 pixel wide icon.
 						drawMarker (numImage.getGraphics(), 0, numImgHeight / 2,
 							hazard.depth, hazard.side);
 						
 						card.chooseScreen.append (
 							hazard.getFeatureName (false), numImage);
						card.chooseScreen.entries.addElement (
							new Integer (index));
					}

					if (card.chooseScreen.size() > 0)
					{
						card.showChooseScreen (this);
					}

					return;
				}
			}
			else if (c == card.changeViewCommand)
			{
				menuOpen = true;
				menuSelection = 0;
				repaint();
				return;
			}
			else if (c == card.holeViewCommand || c == card.statisticsCommand)
			{
				HoleInfoScreen holeScreen = new HoleInfoScreen (
					card, round, (c == card.statisticsCommand));
				card.display.setCurrent (holeScreen);
				return;
			}
			else if (c == card.scorecardCommand)
			{
				// Show the scorecard
				card.display.setCurrent (
					new RoundScorecardScreen (card, round));
				return;
			}
			else if (c == card.sidegamesCommand)
			{
				SidegameScreen sidebetsScreen = new SidegameScreen (card, round);

				sidebetsScreen.goBack();
				return;
			}
			else if ((c == card.selectItemCommand && gpsSelected &&
				card.gpsReceiver == null && !menuOpen) ||
				(c == card.gpsCommand))
			{
				// Turn on GPS if available
				card.startGPS (this, round.courseData);

				// Remove the option from the menu
				if (card.gpsReceiver != null)
				{
					removeCommand (card.gpsCommand);
				}
			}
			else if (c == card.selectItemCommand && gpsSelected &&
				card.gpsReceiver != null && card.gpsReceiver.status != 1 &&
				!menuOpen)
			{
				// Show turn off GPS confirmation
				card.showConfirmation ("GPS Off?",
					"Turn off GPS?", this);
				return;
			}
			else if (c == card.selectItemCommand && gpsSelected &&
				card.gpsReceiver != null && !menuOpen)
			{
				// Save location
				card.display.setCurrent (new ShotLocationScreen (card, round, this));
				return;
			}
			// Keyguard actions
			else if (c == card.lockKeysCommand)
			{
				// set alert active flag
				alertActive = true;

				// show lock screen
				card.showAlert (16, null);

				onEditModeChanged (false);
				// The hint screen is made once and reused on later unlocks.
				if (hintCanvas == null)
				{
					hintCanvas = new SwipeHintCanvas (card, this);
				}
				
				return;
			}
			else if (c == card.unlockCommand)
			{
				hintCanvas.showHint();
				return;
			}
			else if (c == card.quitCommand)
			{
				// Quit the round
				card.showConfirmation ("Quit Round?", "Do you want to quit the round?", this);
				return;
			}
			else if (c == card.selectItemCommand)
			{
				if (menuOpen)
				{
					if (menuSelection < 0)
					{
						menuSelection = 0;
					}
					else
					{
						activateMenu();
						menuSelection = -1;
					}

						repaint();
					return;
				}
				else if (selectedRow >= 24 && selectedRow <= 23 + round.playerCount)
				{
					// Open the strokes editor
					openInput ("Strokes", -1);
					return;
				}
				else if (selectedRow >= 3)
				{
					// Fetch the table
					ScoreTable table = (ScoreTable) rows.elementAt (3);

					// Show edit shot command
					if (tapValid)
					{
						// Rows are offset by 2 into the shot table's flags; a hidden following row
						// means the selection is the "<add>" row, which opens position only.
						if (selectedRow - 2 < table.rowCount && table.flags[selectedRow - 2] == 0)
						{
							// Show only the position
							card.display.setCurrent (new ShotEditScreen (
								selectedRow - 2, shotNumbers[selectedRow - 3], card, round, false, this));
							return;
						}
						else
						{
							// Show the distance edit screen, and then position
							card.display.setCurrent (new ShotEditScreen (
								selectedRow - 2, shotNumbers[selectedRow - 3], card, round, true, this));
							return;
						}
					}
				}
			}
		}
	}
	
	/**
     * Callback which is invoked when the specified cell is activated.
     * @param activeCol Active column
     * @param activeRow Active row
     * @param activeCellID Active cell
     */
	protected final void onCellAction (int activeCol, int activeRow, int activeCellID)
	{
		// Cells are not enabled unless set below
		cellEnabled = false;

		// Draw the table border by default
		drawBorder = true;

		// Hole header row
    	if (activeRow == 0)
    	{
	   		drawBorder = false;
       		fillColor = -1;
       		textAlign = 4;
       		textInset = 2;
       		drawBorder = false;

       		// Get the cell font
       		cellFont = bodyFont;

			// Use the selected player's value for the handicap and par lookup
			byte sex = 1;
			// Falls back to 1 when no player row is selected.
			if (selectedRow >= 24 && selectedRow <= 23 + round.playerCount)
				sex = round.players[selectedRow - 24].sex;
			
    		if (activeCol == 0)
    		{
    			// Set the cell text
       			cellText = "Hole " + round.courseData.currentHole;
       			cellFont = holeFont;
    		}
    		else if (activeCol == 1)
    		{
    			// Set the cell text
       			cellText = "Hcp " + round.courseData.holeHandicap (
       				round.courseData.currentHole, sex);
       		}
    		else
    		{
    			// Set the cell text
       			cellText = "Par " + round.courseData.par (round.courseData.currentHole,
       				round.courseData.currentHole, sex);
       		}
    	}
   		else if (activeRow == 1)
   		{
   			// Set the cell text
			cellText = round.courseData.yardage (activeCol, round.courseData.currentHole);
			if (cellText == null)
			{
				cellText = "";
			}
			fillColor = borderColor = round.courseData.tees[activeCol].color;
   		}
   		else if (activeRow == 2)
   		{
       		fillColor = colorDefault;
       		textColor = colorWhite;
      		cellText = "Strokes";
   		}
	    else if (activeRow >= 3 && activeRow <= 22)
	    {
	    	int shotIndex = activeRow - 3;
	    	
	    	// Fetch the shot
	    	PlayerInfo shot = holeShots[shotIndex];
	    	
	    	// If this is the add shot option, or not a shot
	    	if (activeCol == 0)
	    	{
	    		// Show the shot number
				fillColor = colorBackground;
				cellText = shotNumbers[shotIndex] + "";
	    	}
	        else if ((activeRow < 22 &&
	        	((ScoreTable) rows.elementAt (3)).flags[activeRow - 2] > 0) ||
	        	(activeRow == 22 && round.players[0].strokes
	        		[round.courseData.currentHole - 1] > 19))
	        {
	    		cellEnabled = true;
	        	cellText = "-";
	        	cellType = 30;

	        	// Set the cell text
	        	if (shot != null)
	        	{
	        		// Distances over 5000 are capped at "5km"; 1001..5000 are shown as whole
	        		// kilometres, so 2500 shows "2km".
	        		if (shot.distance > 5000)
	        		{
	        			cellText = "5km";
	        		}
	        		else if (shot.distance > 1000)
	        		{
	        			// Whole kilometres
	        			cellText = (shot.distance / 1000) + "km";
	        		}
	        		else if (shot.distance > 0)
	        		{
	        			if (card.displayOptions[0] == 0)
	        			{
	        				// Use yards
	        				cellText = card.metersToYards (shot.distance) + "";
	        			}
	        			else
	        			{
	        				// Use meters
	        				cellText = shot.distance + "";
	        			}
	        		}

	        		// Add the badge text;
		        	badgeText = (1 + shot.penalties) + "";
	        	}
	        	else
	        	{
		        	badgeText = "1";
	        	}
	        }
	        else
	        {
	        	// Set the cell type and state
	        	cellEnabled = true;
	        	textColor = colorGrayDark;
	        	cellText = "<add>";
	        	cellType = 31;
	        }

	    }
   		else if (activeRow == 23)
   		{
       		fillColor = colorDefault;
       		textColor = colorWhite;
      		cellText = "Total";
   		}
	    else if (activeRow >= 24 && activeRow <= 23 + round.playerCount)
	    {
	    	// Player name or stroke count
	    	if (activeCol == 0)
	    	{
	        	// Show the player name
	        	cellText = round.players[activeRow - 24].shortName;
	        	cellEnabled = false;
	        	fillColor = colorBackground;
	        }
	        else
	        {
	        	// Set the cell type and state
	           	cellType = 3;

	        	byte holeStrokes = round.players[activeRow - 24].strokes
	        		[round.courseData.currentHole - 1];
	           		
	        	// Negative strokes show a dash and zero is left blank.
	        	if (holeStrokes < 0)
	        	{
	        		cellText = "-";
	        	}
	        	else if (holeStrokes == 0)
	        	{
	        		cellText = "";
	        	}
	        	else
	        	{
		        	cellText = (holeStrokes + "");
		        }
	    		cellEnabled = true;
	    	}
	    }
	    else if (activeRow == 24 + round.playerCount)
	    {
	    	cellEnabled = false;
	    	drawBorder = false;
	    }
	    else if (activeRow > 24 + round.playerCount)
	    {
	    	cornerRadius = 1;
	    	drawBorder = true;

	        borderColor = colorGrayDark;
	    	cellEnabled = true;
	    	fillColor = colorGrayLight;
	        cellText = "Next >>";
	    	prevCell = 1;
	    }

		// If GPS is selected, disable select
		if (gpsSelected)
		{
			cellType = 0;
		}
    }

	/**
	 * Draws a small L shaped marker: depth sets where the horizontal bar sits (bottom, middle or
	 * top) and side sets the vertical bar's x offset; other values draw nothing.
	 */
	private static void drawMarker (Graphics g, int x, int y, int depth, int side)
	{
		// Up arrow
		if (depth == 1)
		{
			// Left arrow
			if (side == 1)
			{
				g.fillRect (x, y - 3, 2, 8);
				g.fillRect (x, y + 3, 8, 2);
			}
			// Right arrow
			else if (side == 2)
			{
				g.fillRect (x + 3, y - 3, 2, 8);
				g.fillRect (x, y + 3, 8, 2);
			}
			// Middle arrow
			else if (side == 3)
			{
				g.fillRect (x + 6, y - 3, 2, 8);
				g.fillRect (x, y + 3, 8, 2);
			}
		}
		// Horizontal
		else if (depth == 2)
		{
			// Left arrow
			if (side == 1)
			{
				g.fillRect (x, y - 3, 2, 8);
				g.fillRect (x, y - 0, 8, 2);
			}
			// Right arrow
			else if (side == 2)
			{
				g.fillRect (x + 3, y - 3, 2, 8);
				g.fillRect (x, y - 0, 8, 2);
			}
			// Middle arrow
			else if (side == 3)
			{
				g.fillRect (x + 6, y - 3, 2, 8);
				g.fillRect (x, y - 0, 8, 2);
			}
		}
		// Down arrow
		else if (depth == 3)
		{
			// Left arrow
			if (side == 1)
			{
				g.fillRect (x, y - 3, 2, 8);
				g.fillRect (x, y - 3, 8, 2);
			}
			// Right arrow
			else if (side == 2)
			{
				g.fillRect (x + 3, y - 3, 2, 8);
				g.fillRect (x, y - 3, 8, 2);
			}
			// Middle arrow
			else if (side == 3)
			{
				g.fillRect (x + 6, y - 3, 2, 8);
				g.fillRect (x, y - 3, 8, 2);
			}
		}
	}
	
	/**
     * Sets the score for the specified cell.
     * @param row Index of the row for which the score should be updated
     * @param col Index of the column for which the score should be updated
     * @param score New score for the specified cell
     */
    protected final int setCellValue (int row, int col, int score, boolean wasNew)
    {
    	int cellValue;
    	// -1 from the superclass means nothing was set and is reported as 0; any positive result
    	// is normalised to 2.
    	if ((cellValue = super.setCellValue (row, col, score, wasNew)) == -1)
    	{
    		return 0;
    	}
    	else if (cellValue > 0)
    	{
    		cellValue = 2;
    	}

    	// Score entry reports the player column through col here; player columns start at 24.
    	if (col >= 24 && col < 24 + round.playerCount)
		{
            // Mark round as dirty
            round.dirty = true;
        
			round.players[col - 24].strokes[round.courseData.currentHole - 1] =
				(byte) pendingShot;

			// Refresh scores after new total
			if (col == 24)
				refreshScores (false);
		}
		else if (col < 24 && score > 0)
		{
			// Start editing the shot
			tapValid = true;
			commandAction (card.selectItemCommand, this);
		}

		return cellValue;
    }
    
    /**
     * Updates the current cursor position for the specified cell
     * @param deltaRow Row by which to move the cursor
     * @param deltaCol Column by which to move the cursor
     * @return True if the move was successful, or false
     */
	protected final boolean moveCursor (int deltaRow, int deltaCol)
	{
		if (inEditMode)
		{
			return super.moveCursor (deltaRow, deltaCol);
		}
		else if (deltaRow == 1 && !menuOpen)
		{
			// Set GPS as selected
			gpsSelected = true;
			tapPending = true;
			repaint();
			return false;
		}
		else if (deltaRow == -1 && !menuOpen)
		{
			// Set score as selected
			gpsSelected = false;
			tapPending = false;
			repaint();
			return false;
		}
		else if (deltaCol < 0 && gpsSelected && !menuOpen)
		{
			// Scroll up for browsing hazards
			if (scrollOffset > 0)
				scrollOffset--;

			repaint();
			return false;
		}
		else if (deltaCol > 0 && gpsSelected && !menuOpen)
		{
			// Scroll down for browsing hazards
			if (overflowed)
				scrollOffset++;

			repaint();
			return false;
		}

		return super.moveCursor (deltaRow, deltaCol);
	}

    /**
     * Callback which is invoked when the pointer has been pressed.
     * @param x X position of the pointer
     * @param y Y position of the pointer
     */
	protected final void pointerPressed (int x, int y)
	{
		// Call superclass
		super.pointerPressed (x, y);

		// Reset state
		tapValid = true;

		// Check if the position is on the GPS portion of the screen
		int maxRight = getWidth();
		if (sideBarVisible)
		{
			maxRight -= (sideBarWidth - 4);
		}

		// Taps on the top bar, the bottom bar or the side bar, or while a menu item is chosen, are
		// not treated as taps on content.
		if (!(y > topBarHeight && (sideBarVisible ||
			y  <= getHeight() - sideBarWidth) && (!sideBarVisible || x < maxRight)) || menuSelection >= 0)
		{
			tapValid = false;
		}
		// Check if we moved to the right side, which means the GPS is selected
		else if (!gpsSelected && x > dividerX && x < maxRight)
		{
			tapValid = false;
			tapPending = true;
			gpsSelected = true;
			repaint();
		}
		// Check if we moved to the left side, which means the scores are selected
		else if (gpsSelected && x < dividerX)
		{
			tapValid = false;
			tapPending = false;
			gpsSelected = false;
			repaint();
		}
	}
	
	/**
     * Callback which is invoked when the pointer has been released.
     * @param x X position of the pointer
     * @param y Y position of the pointer
     */
	protected final void pointerReleased (int x, int y)
	{
		int cellHeight = rowHeight;
		int maxRight = getWidth();
		if (sideBarVisible)
		{
			maxRight -= (sideBarWidth - 4);
		}
		if (card.isTouchDevice)
		{
			// Set the default row height
			cellHeight = 44;
		}

		// If the user tapped on the GPS button
		if (tapValid && !dragged &&
			x > dividerX && x < maxRight &&
			y >= topBarHeight + (2 + card.displayOptions[5]) * rowHeight + 5 &&
			y <= topBarHeight + 3 * rowHeight + cellHeight + 5)
		{
			// Activate the GPS button
			commandAction (card.selectItemCommand, this);
			return;
		}
		// Ignore taps on the left side at the button row while GPS is selected
		else if (gpsSelected && tapValid && !dragged &&
			x < dividerX &&
			y >= topBarHeight + 3 * rowHeight + 5 &&
			y <= topBarHeight + 3 * rowHeight + cellHeight + 5)
		{
			return;
		}

		// Call superclass
		super.pointerReleased (x, y);
	}
	
    /**
     * Paints all the extras associated with the GPS
     */
	protected final void paintExtras (Graphics graphics)
	{		
		super.paintExtras (graphics);

		// Shot area top: top bar plus the heights of rows 0 and 1, with row 1 being zero when
		// previous hole scores are hidden.
		int panelTop = topBarHeight +
			((ScoreTable) rows.elementAt (0)).flags[0] +
			((ScoreTable) rows.elementAt (1)).flags[0] + 1;
		int itemX = dividerX;
		int defaultCellHeight = rowHeight;

		if (card.isTouchDevice)
		{
			// Set the default cell height
			defaultCellHeight = 44;
		}
		
		// Paints the divider
		graphics.setColor (colorHighlight);
		graphics.drawLine (itemX, panelTop, itemX, contentHeight);

		// Paint the header
		itemX += 6;
		graphics.setColor (0);
		graphics.fillRect (itemX, panelTop, contentWidth - itemX + marginPad, rowHeight + 1);
		graphics.setColor (colorWhite);
		graphics.drawString ("Distances", itemX + 2, panelTop + 2, Graphics.TOP | Graphics.LEFT);
		
		// Paint the GPS row
		int itemY = panelTop + rowHeight;

		itemY += 4;
		int metricSize =
			baseFont.stringWidth ("GPS") +
			4;

		graphics.setColor (colorWhite);
		// Color the GPS label by accuracy
		if (card.gpsReceiver != null)
		{
			// A negative accuracy is coloured like a poor fix (above 50), so an unknown accuracy
			// never shows as green.
			if (card.gpsReceiver.accuracy < 0 ||
				card.gpsReceiver.accuracy > 50)
			{
				// Red
				graphics.setColor (0xFF5050);
			}
			else if (card.gpsReceiver.accuracy > 25)
			{
				// Yellow
				graphics.setColor (0xFFFF00);
			}
			else if (card.gpsReceiver.accuracy > 10)
			{
				// Blue
				graphics.setColor (0x00CCFF);
			}
			else
			{
				// Green
				graphics.setColor (0x66FF66);
			}
		}
		
		graphics.fillRoundRect (itemX, itemY,
			metricSize, defaultCellHeight, 8, 8);
		graphics.setColor (0);
		graphics.drawString ("GPS",
			itemX + 2, itemY + defaultCellHeight / 2 - fontBaseline (baseFont) / 2,
			Graphics.TOP | Graphics.LEFT);

		// Check whether the connection is off
		if (card.gpsReceiver == null)
		{
			if (gpsSelected && !menuOpen)
			{
				graphics.setColor (colorHighlight);
			}
			else
			{
				graphics.setColor (colorGrayLight);
			}
			
			graphics.fillRoundRect (itemX + metricSize + 4, itemY,
				contentWidth - itemX - metricSize - 4, defaultCellHeight, 8, 8);
			graphics.setColor (colorGrayDark);
			graphics.drawRoundRect (itemX + metricSize + 4, itemY,
				contentWidth - itemX - metricSize - 4, defaultCellHeight, 8, 8);
				
			if (gpsSelected)
			{
				graphics.setColor (colorWhite);
			}
			else
			{
				graphics.setColor (0);
			}
			
			graphics.drawString ("Turn On",
				itemX + metricSize + 4 + (contentWidth - itemX - metricSize - 4) / 2,
				itemY + defaultCellHeight / 2 - fontBaseline (baseFont) / 2,
				Graphics.TOP | Graphics.HCENTER);

			return;
		}
		else if (card.gpsReceiver.status != 1)
		{
			if (gpsSelected)
			{
				graphics.setColor (colorHighlight);
			}
			else
			{
				graphics.setColor (colorGrayLight);
			}

			graphics.fillRoundRect (itemX + metricSize + 4, itemY,
				contentWidth - itemX - metricSize - 4, defaultCellHeight, 8, 8);
			graphics.setColor (colorGrayDark);
			graphics.drawRoundRect (itemX + metricSize + 4, itemY,
				contentWidth - itemX - metricSize - 4, defaultCellHeight, 8, 8);
			if (gpsSelected)
			{
				graphics.setColor (colorWhite);
			}
			else
			{
				graphics.setColor (0);
			}
			graphics.drawString ("Turn Off",
				itemX + metricSize + 4 + (contentWidth - itemX - metricSize - 4) / 2,
				itemY + defaultCellHeight / 2 - fontBaseline (baseFont) / 2,
				Graphics.TOP | Graphics.HCENTER);

			// Show the current status
			itemY += defaultCellHeight;
			itemY += 8;
			graphics.setColor (0);
			graphics.drawString ("GPS  ",
				itemX + (contentWidth - itemX) / 2, itemY,
				Graphics.TOP | Graphics.HCENTER);
			itemY += (fontBaseline (baseFont) + 2);
			graphics.drawString ("Connecting...",
				itemX + (contentWidth - itemX) / 2, itemY,
				Graphics.TOP | Graphics.HCENTER);

			return;
		}
		else if (gpsSelected)
		{
			graphics.setColor (colorHighlight);
		}
		else
		{
			graphics.setColor (colorGrayLight);
		}

		graphics.fillRoundRect (itemX + metricSize + 4, itemY,
			contentWidth - itemX - metricSize - 4, defaultCellHeight, 8, 8);
		graphics.setColor (colorGrayDark);
		graphics.drawRoundRect (itemX + metricSize + 4, itemY,
			contentWidth - itemX - metricSize - 4, defaultCellHeight, 8, 8);
		if (gpsSelected)
		{
			graphics.setColor (colorWhite);
		}
		else
		{
			graphics.setColor (0);
		}
		graphics.drawString ("Mark",
			itemX + metricSize + 4 + (contentWidth - itemX - metricSize - 4) / 2,
			itemY + defaultCellHeight / 2 - fontBaseline (baseFont) / 2,
			Graphics.TOP | Graphics.HCENTER);

		itemY += defaultCellHeight;
		itemY += 4;

		// Print the details of the hazard
		for (int index = 0; index < card.gpsReceiver.nearbyPoints.length; index++)
		{
			// Ignore if it doesn't meet the scrolling criteria
			if (scrollOffset > index)
				continue;

			// Retrieve the hazard
			HazardInfo hazard = card.gpsReceiver.nearbyPoints[index];
			if (hazard == null)
				continue;
			// Skips feature types beyond the short name table, so the lookup further down can
			// never index past the end of featureShortNames.
			if (hazard.featureType > HazardInfo.featureShortNames.length - 1)
				continue;

			// Check if the detail fits
			if (itemY + (rowHeight + 4) > contentHeight)
			{
				// Flag overflowed
				overflowed = true;
				return;
			}

			switch (hazard.featureType)
			{
				case 1:
					graphics.setColor (0x66FF66);
					break;

				case 2:
				case 3:
					graphics.setColor (0xFFFF00);
					break;

				case 4:
					graphics.setColor (0x00CCFF);
					break;

				case 5:
					graphics.setColor (0x66FF66);
					break;

				case 6:
				case 7:
				case 8:
					graphics.setColor (0xFF5050);
					break;

				case 9:
					graphics.setColor (0xC0C0C0);
					break;

				case 10:
					graphics.setColor (0xCCCC00);
					break;

				default:
					break;
			}

 			// Set the table coordinates
 			graphics.fillRect (itemX, itemY, contentWidth - itemX, rowHeight + 4);
 			graphics.setColor (0);

 			// Draw the image
 			drawMarker (graphics, itemX + 2, itemY + (rowHeight + 4) / 2, hazard.depth, hazard.side);

			graphics.drawRect (itemX, itemY, contentWidth - itemX, rowHeight + 4);

			// Set the cell text
			String cellText;

			// A distance of -1 marks a hazard with no known distance and is shown as a dash.
			if (card.gpsReceiver.distances[index] == -1)
			{
				cellText = "-";
			}
			else if (card.displayOptions[0] == 1 && card.gpsReceiver.distances[index] > 5000)
			{
				cellText = ">5km";
			}
			else if (card.displayOptions[0] == 0 && card.gpsReceiver.distances[index] > 8800)
			{
				// 8800 is five times 1760, so in yard mode any distance beyond five miles
				// collapses to ">5mi".
				cellText = ">5mi";
			}
			else if (card.displayOptions[0] == 1 && card.gpsReceiver.distances[index] >= 1000)
			{
				cellText = card.gpsReceiver.distances[index] / 1000 + "km";
			}
			else if (card.displayOptions[0] == 0 && card.gpsReceiver.distances[index] >= 1000)
			{
				// Miles to one decimal using integer steps: 1500 becomes 1500*10/1760 = 8, then
				// 8/10.0 prints "0.8mi". The value is treated as yards here, since 1760 yards make
				// a mile.
				cellText = (card.gpsReceiver.distances[index] * 10 / 1760) / 10.0 + "mi";
			}
			else
			{
				cellText = card.gpsReceiver.distances[index] + "" + card.getMeasureUnitStr (true);
			}
 
            // Draw the item title
 			graphics.drawString (HazardInfo.featureShortNames[hazard.featureType] + ":",
 				itemX + 12, itemY + (rowHeight + 4) / 2 - fontBaseline (baseFont) / 2,
				Graphics.TOP | Graphics.LEFT);
            graphics.drawString (cellText, contentWidth - 2,
				itemY + (rowHeight + 4) / 2 - fontBaseline (baseFont) / 2,
				Graphics.TOP | Graphics.RIGHT);

			// Update the row y position
			itemY += (rowHeight + 4);
		}
		
		// Flag as not overflowed
		overflowed = false;
	}

	/**
	 * Refreshes the scores
	 */
	public final void refreshScores (boolean calculating)
	{
		int shotCount = 0;

		// Initialize the hole shots
		for (int count = 0; count < holeShots.length; count++)
		{
			holeShots[count] = null;
			shotNumbers[count] = 0;
		}

		// Collect the shots of the current hole
		for (int count = 0; count < round.entries.size(); count++)
		{
			// Fetch the entry
			PlayerInfo entry = (PlayerInfo) round.entries.elementAt (count);
			if (entry == null)
			{
				continue;
			}

			// Add the entry to the total hole score
			if (entry.hole == round.courseData.currentHole &&
				entry.shotNumber > 0 && entry.shotNumber <= holeShots.length)
			{
				holeShots[entry.shotNumber - 1] = entry;
				shotCount++;
			}
		}

		// Record the total strokes
		int totalStrokes = 0;
		int totalPutts = 0;
		int totalPenalties = 0;
		// With no shots for the hole, all totals stay zero and only the stored stroke count drives
		// the row heights.
		if (shotCount > 0)
		{
			int totalCount = 0;
			
			// Add up the total strokes
			for (int shotIndex = 0; shotIndex < holeShots.length; shotIndex++)
			{
				// Check for the limit
				if (totalCount >= shotCount)
				{
					break;
				}

				// Add the stroke value to the reference
				totalStrokes++;

				// Add the shot to the total
				if (holeShots[shotIndex] != null)
				{
					totalStrokes += holeShots[shotIndex].penalties;
					if (holeShots[shotIndex].putt)
					{
						totalPutts += 1 + holeShots[shotIndex].penalties;
					}
					if (holeShots[shotIndex].penalties > 0)
					{
						totalPenalties += holeShots[shotIndex].penalties;
					}

					totalCount++;
				}
			}
		}

		// Check if either the calculated strokes or our strokes is larger for the player
		if (totalStrokes > round.players[0].strokes[round.courseData.currentHole - 1] && calculating)
    	{
    		round.players[0].strokes[round.courseData.currentHole - 1] = (byte) totalStrokes;
    	}
    	else if (round.players[0].strokes[round.courseData.currentHole - 1] > totalStrokes)
    	{
    		// Keeps enough visible rows when strokes were entered directly and exceed what the
    		// shots add up to.
    		totalStrokes = round.players[0].strokes[round.courseData.currentHole - 1];
    	}

    	// Check if we can flag a fairway
		if (totalPutts > 0 && totalPutts > round.players[0].putts [round.courseData.currentHole - 1] &&
			calculating)
    	{
    		round.players[0].putts[round.courseData.currentHole - 1] = (byte) totalPutts;
    	}

		// Store the penalty
		if (totalPenalties > 0 && totalPenalties > round.players[0].penalties[round.courseData.currentHole - 1] &&
			calculating)
    	{
    		round.players[0].penalties[round.courseData.currentHole - 1] = (byte) totalPenalties;
    	}

    	// Update the shot rows
		int progressIndex = 0;
    	ScoreTable table = (ScoreTable) rows.elementAt (3);
    	for (int index = 0; index < table.rowCount; index++)
    	{
    		// Rows stay visible up to one past totalStrokes, which keeps a single "<add>" row
    		// below the recorded shots.
    		if (progressIndex <= totalStrokes)
    		{
				if (card.isTouchDevice)
				{
					table.flags[index] = 44;
				}
				else
				{
    				table.flags[index] = rowHeight;
    			}
    		}
	        else
	        {
    		    table.flags[index] = 0;
    		}

			// Update the row position of the current shot
    		progressIndex++;
			// shotNumbers is 1-based shot numbering used for column 0 and passed to ShotEditScreen.
			shotNumbers[index] = progressIndex;

			if (holeShots[index] != null)
			{
				progressIndex += holeShots[index].penalties;
			}
    	}
    	
    	// Advance the cursor when the selected shot row is the last visible one
    	if (calculating && selectedRow >= 3 && selectedRow - 1 < table.rowCount &&
    		table.flags[selectedRow - 2] > 0 && table.flags[selectedRow - 1] == 0)
    	{
    		moveCursor (0, 1);
    	}
    	else
    	{
			// Refresh the screen
			repaint();
		}
	}
}
