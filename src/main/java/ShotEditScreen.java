/*
 * Edits the details of one shot on the current hole of a GameRound: GPS start and end points with
 * the distance between them, then club, landing, direction, penalties, distance and putt, with
 * Save, Cancel and Delete buttons drawn beside the grid. The constructor builds a working
 * PlayerInfo from the stored entry and from per-hole defaults. onCellAction fills each grid cell
 * from that copy, and setCellValue writes edited values back into it. commandAction then stores
 * the copy on Save, or removes the entry after a confirmed Delete, and in both cases returns to
 * the previous GpsScreen. The field selectedButton is shared by key navigation, pointer handling
 * and painting: 0 means focus is in the grid and 1 to 3 mean a button has focus.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ShotEditScreen extends ScoreEntryCanvas implements CommandListener {
	
	/**
	 * The working copy that every cell reads and writes; the round only sees it when Save passes
	 * it to addEntry.
	 */
	private PlayerInfo shot;
	private GameRound round;
	/**
	 * When false, the third (Delete) button is neither drawn nor hit-tested, and downward
	 * navigation stops at Cancel.
	 */
	private boolean allowDelete = true;
	/**
	 * 0 while focus is in the grid; 1, 2 and 3 are the Save, Cancel and Delete buttons in the
	 * order paintExtras draws them.
	 */
	private int selectedButton = 0;
	/**
	 * Set in showDefaultTitle to just right of the two grid columns; hitButton and paintExtras
	 * both add 6 to it to get the buttons' left edge.
	 */
	private int buttonLeft;
	/**
	 * Created on the first key lock and reused afterwards, so the unlock command relies on a lock
	 * having happened first.
	 */
	private SwipeHintCanvas hintCanvas = null;
	/**
	 * Where Save, Cancel and Delete return to; it is refreshed before being shown after Save and
	 * Delete.
	 */
	private GpsScreen previousScreen = null;

	/**
	 * Works on a copy of the stored entry, so Cancel leaves the round untouched and only Save
	 * writes it back through addEntry. The hole index comes from round.courseData.currentHole;
	 * strokeNr is only shown in the title.
	 */
	public ShotEditScreen(int shotNr, int strokeNr, MScoreCard mainApp, GameRound round, boolean deleteable, GpsScreen prevScreen) {
		super(mainApp);
		this.round = round;
		this.previousScreen = prevScreen;
		this.allowDelete = deleteable;
		this.shot = new PlayerInfo(round.courseData.currentHole, shotNr);
		PlayerInfo tmpShot;
		// With no stored entry, the copy keeps whatever PlayerInfo's constructor sets, and only
		// the defaults below apply.
		if ((tmpShot = round.findEntry(round.courseData.currentHole, shotNr)) != null) {
			shot.club = tmpShot.club;
			shot.direction = tmpShot.direction;
			shot.landing = tmpShot.landing;
			shot.penalties = tmpShot.penalties;
			shot.latitude = tmpShot.latitude;
			shot.longitude = tmpShot.longitude;
			shot.lastLatitude = tmpShot.lastLatitude;
			shot.lastLongitude = tmpShot.lastLongitude;
			shot.distance = tmpShot.distance;
			shot.putt = tmpShot.putt;
		}
		
		// For the first stroke an empty club and a zero direction are filled from the player's
		// per-hole arrays, indexed hole - 1 because holes count from 1.
		if (shotNr == 1 && shot.club.length() == 0) {
			shot.club = round.players[0].clubs[round.courseData.currentHole - 1];
		}
		if (shotNr == 1 && shot.direction == 0) {
			shot.direction = round.players[0].fairways[round.courseData.currentHole - 1];
			// For example, a scorecard fairway value of 5 with no landing recorded yields landing
			// 3, which row 4 shows as Fairway.
			if (shot.landing == 0 && shot.direction == 5) {
					shot.landing = 3; // set default to "Fairway"
			}
		}
		// A later shot with no start point inherits the previous shot's end point, so consecutive
		// shots chain on the course.
		if (shot.latitude == 0 && shot.longitude == 0 && shot.shotNumber > 1) {
			PlayerInfo lastShot = round.findEntry(shot.hole, shot.shotNumber - 1);
			if (lastShot != null) {
				shot.latitude = lastShot.lastLatitude;
				shot.longitude = lastShot.lastLongitude;
			}
		}
		
    	title = "Hole " + this.shot.hole + " - Stroke " + strokeNr;
    	fullRedraw = true;
    	setFullScreenMode(mainApp.fullScreen);
		setCommandListener(this);
		showTitleBar = false;
		showTopBar = false;
		wrapRows = false;
		showDefaultTitle();
		// Focus starts on the row-0 start cell only when no start is known and a receiver exists;
		// otherwise it starts on the club value.
		if (this.shot.latitude == 0 && this.shot.longitude == 0 && mainApp.gpsReceiver != null) {
			selectedRow = 0; selectedCol = 0;
		} else {
			selectedRow = 3; selectedCol = 1;
		}
	}

	/**
	 * Every command is removed first so that the adds below never duplicate one already present;
	 * the set then depends on the alert, edit and option state.
	 */
	protected final void onEditModeChanged(boolean isEditing) {
		removeCommand(card.saveCommand);
		removeCommand(card.cancelCommand);
		removeCommand(card.gpsCommand);
		removeCommand(card.lockKeysCommand);
		removeCommand(card.selectItemCommand);
		removeCommand(card.unlockCommand);
		// While keys are locked, unlock is the only command offered.
		if (alertActive) {
			addCommand(card.unlockCommand);
		} else {
			if (isEditing) {
				addCommand(card.cancelCommand);
				addCommand(card.selectItemCommand);
			} else {
				addCommand(card.saveCommand);
				addCommand(card.cancelCommand);
				if (card.showLockMenu == 1) addCommand(card.lockKeysCommand);
				if (card.displayOptions[20] == 0) addCommand(card.selectItemCommand);
				if (card.gpsReceiver == null) addCommand(card.gpsCommand);
			}
		}
	}
	
	public final void showDefaultTitle() {
		super.showDefaultTitle();
		rows.removeAllElements();
		// Row 0 has three columns: Start, live distance and End. The middle column fits " 8888yd "
		// plus 4 pixels and the two sides share what remains equally.
		ScoreTable row = new ScoreTable(3, 1, this);
		addRow(row);
		row.widths[1] = (fonts[5].stringWidth(" 8888yd ") + 4);
		row.widths[0] = (contentWidth - row.widths[1]) / 2;
		row.widths[2] = row.widths[0];
		if (card.isTouchDevice) row.flags[0] = 44;
		
		row = new ScoreTable(2, 1, this);
		addRow(row);
		// hitButton and paintExtras add flags[0] of rows 0 and 1 to find where the buttons start,
		// so changing these heights moves the buttons.
		row.flags[0] = rowHeight + 4;
		row = new ScoreTable(1, 1, this);
		addRow(row);
		ScoreTable headerRow = row;
		
		// A two-column block of six rows holds grid rows 3 to 8 (club through putt); on touch
		// devices each row gets 44 in flags, like row 0.
		row = new ScoreTable(2, 6, this);
		addRow(row);
		if (card.isTouchDevice) {
			for (int c = 0; c < row.rowCount; c++) row.flags[c] = 44;
		}
		row.widths[0] = baseFont.stringWidth("Penalties") + 4;
		row.widths[1] = baseFont.stringWidth("Straight") + 4;
		// The header row spans both columns of the block below it.
		headerRow.widths[0] = row.widths[0] + row.widths[1];
		buttonLeft = leftMargin + row.widths[0] + row.widths[1] + 6;
		
		setScroll(3, 0); // set focus on club type
		onEditModeChanged(false); // update commands
	}

	protected final void showNotify() {
		super.showNotify();
		// The screen registers itself as the GPS canvas only while a receiver exists.
		if (card.gpsReceiver != null) {
			card.GPSCanvas = this;
		}
	}

	public final void commandAction(Command command, Displayable screen) {
		// Any command coming from the hint canvas ends the key lock: the hint timer is cancelled,
		// this screen is shown again and the commands are rebuilt.
		if (screen == this.hintCanvas) {
			((SwipeHintCanvas)screen).hintTimer.cancel();
			card.display.setCurrent(this);
			alertActive = false;
			onEditModeChanged(false);
		} else if (command == card.lockKeysCommand) {
			alertActive = true;
			card.showAlert(16, null);
			onEditModeChanged(false);
			if (hintCanvas == null) {
				hintCanvas = new SwipeHintCanvas(card, this);
			}
		} else if (command == card.unlockCommand) {
			hintCanvas.showHint();
		} else if (command == card.yesCommand) { // delete shot and exit
			// Reached only through the yes answer to the confirmation that the Delete command
			// opens.
			round.removeEntry(shot.hole, shot.shotNumber);
			// the shot's stroke and its penalty strokes go, never below 0
			Player me = round.players[0];
			// For example, 5 strokes on the hole and a shot with 2 penalties leave 5 - 1 - 2 = 2
			// strokes, and a hole penalty total of 3 becomes 1.
			me.strokes[shot.hole - 1] = (byte) Math.max(0, me.strokes[shot.hole - 1] - 1 - shot.penalties);
			me.penalties[shot.hole - 1] = (byte) Math.max(0, me.penalties[shot.hole - 1] - shot.penalties);
			round.save(true, false);
			previousScreen.refreshScores(true);
			card.display.setCurrent(previousScreen);
		} else if (command == card.noCommand) {
			card.display.setCurrent(this);
		} else if (command == card.gpsCommand || (command == card.selectItemCommand && selectedRow == 0 && selectedCol == 0 && card.gpsReceiver == null && selectedButton <= 0)) {
			card.startGPS(this, round.courseData);
			removeCommand(card.gpsCommand);
		} else if (command == card.cancelCommand) {
			// In edit mode Cancel only abandons the cell edit; otherwise it leaves without writing
			// the copy back.
			if (inEditMode) cancelEdit();
			else card.display.setCurrent(previousScreen);
		} else if (command == card.saveCommand) {
			// The copy is stored before the previous screen is refreshed and the round is saved,
			// so both see the edited shot.
			round.addEntry(shot);
			previousScreen.refreshScores(true);
			round.save(true, false);
			card.display.setCurrent(previousScreen);
 		} else if (command == card.deleteCommand) {
			card.showConfirmation("Delete Shot?", "Do you want to delete this shot?", this);
		} else if (command == card.selectItemCommand) {
			if (inEditMode) {
				confirmEdit();
			} else if (selectedButton > 0) {
				// Each button is handled by re-entering this method with the command that button
				// stands for.
				if (selectedButton == 1) commandAction(card.saveCommand, this);
				else if (selectedButton == 2) commandAction(card.cancelCommand, this);
				else if (selectedButton == 3) commandAction(card.deleteCommand, this);
			} else if (selectedRow == 0) {
				if (card.gpsReceiver != null) {
					if (selectedCol == 0) {
						// Start records the current fix. If the previous shot has no end yet, this
						// point also becomes its end, and its distance is computed when its own
						// start is known.
						shot.latitude = card.gpsReceiver.getLatitude();
						shot.longitude = card.gpsReceiver.getLongitude();
						if (shot.shotNumber > 1) {
							PlayerInfo prevShot = round.findEntry(shot.hole, shot.shotNumber - 1);
							if (prevShot != null && (prevShot.lastLatitude == 0 || prevShot.lastLongitude == 0)) {
								prevShot.lastLatitude = shot.latitude;
								prevShot.lastLongitude = shot.longitude;
								if (prevShot.latitude != 0 && prevShot.longitude != 0) {
									prevShot.distance = card.gpsReceiver.distanceMeters(prevShot.latitude, prevShot.longitude, 
												prevShot.lastLatitude, prevShot.lastLongitude);
								}
							}
						}
					}
					else if (selectedCol == 2) {
						shot.lastLatitude = card.gpsReceiver.getLatitude();
						shot.lastLongitude = card.gpsReceiver.getLongitude();
					}
					// With both points known, the distance is start to end; with only a start, it
					// is start to the current fix.
					if (shot.latitude != 0 && shot.longitude != 0) {
						if (shot.lastLatitude != 0 && shot.lastLongitude != 0) {
							shot.distance = card.gpsReceiver.distanceMeters(shot.latitude, shot.longitude, 
										shot.lastLatitude, shot.lastLongitude);
						}
						else {
							shot.distance = card.gpsReceiver.distanceMeters(shot.latitude, shot.longitude, 
										card.gpsReceiver.getLatitude(), card.gpsReceiver.getLongitude());
						}
					}
					// From End this moves focus to Save; from Start it goes to the base class
					// navigation.
					moveCursor(0, 1);
				}
			}
			else if (selectedRow >= 3 && selectedRow <= 6) {
				// Calling with column 0 puts the row's label, such as "Club", into cellText, which
				// then serves as the input prompt.
				onCellAction(0, selectedRow, 0);
				openInput(cellText, -1);
 			} else if (selectedRow == 7) {
 				openInput("Distance:", -1);
 			} else if (selectedRow == 8) {
 				openInput("Is Putt?", -1);
 			}
 		}
	}

    protected final void onCellAction(int columnNr, int rowNr, int action) {
    	// Each call sets the drawing state for a single cell. Grid labels in column 0 are
    	// left-aligned and cannot be selected, and value cells in column 1 can.
    	cellEnabled = false;
    	this.drawBorder = true;
    	if (rowNr >= 3) {
    		if (columnNr == 0) {
    			fillColor = colorBackground;
    			cellEnabled = false;
    			textAlign = Graphics.LEFT;
    		} else {
    			cellEnabled = true;
    		}
    	}
    	
        if (rowNr == 0) {
        	// Without a receiver, row 0 shows only a "GPS On" button and its other cells are
        	// hidden.
        	if (card.gpsReceiver == null) {
        		if (columnNr == 0) {
            		this.drawBorder = true;
        			cellEnabled = true;
        			borderColor = colorGrayDark;
        			fillColor = colorGrayLight;
        			cornerRadius = 1;
        			cellText = "GPS On";
					nextCell = 1;
        		}
        		else {
        			this.drawBorder = false;
        			cellEnabled = false;
        		}
        	}
        	else if (card.gpsReceiver.status != 1) {
        		fillColor = -1;
        		cellEnabled = false;
        		if (selectedRow == 0) { selectedRow = 3; selectedCol = 1; cellEnabled = true; }
        		this.drawBorder = false;
    			textAlign = Graphics.LEFT;
    			if (columnNr == 0) {
            		cellText = "GPS Connecting...";
            	}
    		}
    		else if (columnNr == 0) {
        		this.drawBorder = true;
    			cellEnabled = true;
    			borderColor = colorGrayDark;
    			fillColor = colorGrayLight;
    			cornerRadius = 1;
    			cellText = "Start";
				nextCell = 1;
    		}
        	else if (columnNr == 1) {
        		this.drawBorder = false;
        		cellFont = fonts[5];
        		if (shot.latitude == 0 && shot.longitude == 0) {
        			cellText = "-";
        		}
        		else {
        			// With no end point the live distance is recomputed on every paint and written
        			// into shot.distance.
        			if (shot.lastLatitude == 0 && shot.lastLongitude == 0) {
        				shot.distance = card.gpsReceiver.distanceMeters(shot.latitude, shot.longitude, 
        							card.gpsReceiver.getLatitude(), card.gpsReceiver.getLongitude());
        			}
        			// Metric shows whole km from 1000 m on. Imperial switches to miles at 1000 yards
        			// and caps at 8800 yards, which is 5 miles. The mile value keeps one decimal: 2640
        			// yards give 26400 / 1760 = 15, shown as 1.5mi.
        			if (card.displayOptions[0] == 1 && shot.distance > 5000) {
        				cellText = ">5km";
        			} else if (card.displayOptions[0] == 0 && card.metersToYards(shot.distance) > 8800) {
        				cellText = ">5mi";
        			} else if (card.displayOptions[0] == 1 && shot.distance >= 1000) {
        				cellText = shot.distance / 1000 + "km";
        			} else if (card.displayOptions[0] == 0 && card.metersToYards(shot.distance) >= 1000) {
        				cellText = (double) (card.metersToYards(shot.distance) * 10 / 1760) / 10 + "mi";
        			} else if (card.displayOptions[0] == 0) {
        				cellText = card.metersToYards(shot.distance) + " " + card.getMeasureUnitStr(false);        			
        			} else {
        				cellText = shot.distance + " " + card.getMeasureUnitStr(false);        				
        			}
        		}
        	} else {
        		this.drawBorder = true;
    			cellEnabled = true;
    			borderColor = colorGrayDark;
    			fillColor = colorGrayLight;
    			cornerRadius = 1;
    			cellText = "End";
				nextCell = 1;
        	}
		} else if (rowNr == 1) {
        	cellEnabled = false;
    		this.drawBorder = false;
    		cellFont = fonts[0];
    		textColor = colorGrayDark;
    		if (card.gpsReceiver != null) {
	        	if (columnNr == 0) {
	        		textAlign = Graphics.LEFT;
	        		if (shot.latitude == 0 && shot.longitude == 0) {
	        			cellText = "-";
	        		}
	        		else {
	        			// Coordinates are cut to four decimals by truncation, not rounding:
	        			// 47.123456 becomes 471234 / 10000.0 = 47.1234.
	        			cellText = Double.toString((int)(shot.latitude * 10000) / 10000.0) + "," +
	        					Double.toString((int)(shot.longitude * 10000) / 10000.0);
	        		}
	        	}
	        	else if (columnNr == 1) {
	        		textAlign = Graphics.HCENTER;
	        		if (shot.lastLatitude == 0 && shot.lastLongitude == 0) {
	        			cellText = "-";
	        		}
	        		else {
	        			cellText = Double.toString((int)(shot.lastLatitude * 10000) / 10000.0) + "," +
	        					Double.toString((int)(shot.lastLongitude * 10000) / 10000.0);
	        		}
	        	}
    		}
        } else if (rowNr == 2) {
        	fillColor = 0;
        	textColor = colorWhite;
	    	cellText = "Shot Details";
        } else if (rowNr == 3) {
        	if (columnNr == 0) {
        		cellText = "Club";
        	} else if (columnNr == 1) {
				cellType = 7;
				if (card.gpsReceiver != null && card.gpsReceiver.status != 1) {
					// prevCell follows what row 0 offers: -1 while connecting, 2 once a start
					// exists with a receiver, 0 otherwise.
					prevCell = -1;
    			} else if (card.gpsReceiver != null && (shot.latitude != 0 || shot.longitude != 0)) {
    				prevCell = 2;
    			} else {
    				prevCell = 0;
    			}
        		cellText = shot.club;
        	}
        } else if (rowNr == 4) {
        	if (columnNr == 0) {
        		cellText = "Landed";
        	} else if (columnNr == 1) {
        		cellType = 28;
        		String str = "";
        		// Landing codes 1 to 8 map to the names below; any other value shows an empty
        		// cell.
        		switch (shot.landing) {
        			case 1: str = "Hole"; break;
        			case 2: str = "Green"; break;
        			case 3: str = "Fairway"; break;
        			case 4: str = "Rough"; break;
        			case 5: str = "Water"; break;
        			case 6: str = "Bunker"; break;
        			case 7: str = "OoB"; break;
        			case 8: str = "L.Hazard"; break;
        		}
        		cellText = str;
        	}
        } else if (rowNr == 5) {
        	if (columnNr == 0) {
        		cellText = "Direction";
        	} else if (columnNr == 1) {
        		cellType = 27;
        		String str = "";
        		// Only codes 2, 4, 5, 6 and 8 have names; zero or any other value shows an empty
        		// cell.
        		switch (shot.direction) {
        			case 2: str = "Long"; break;
        			case 4: str = "Left"; break;
        			case 5: str = "Straight"; break;
        			case 6: str = "Right"; break;
        			case 8: str = "Short"; break;
        		}
        		cellText = str;
        	}
        } else if (rowNr == 6) {
        	if (columnNr == 0) {
        		cellText = "Penalties";
        	} else if (columnNr == 1) {
        		cellType = 6;
        		if (shot.penalties > 0) cellText = Integer.toString(shot.penalties);
        		else cellText = "";
        	}
        } else if (rowNr == 7) {
        	if (columnNr == 0) {
        		cellText = "Distance";
        	} else if (columnNr == 1) {
        		cellType = 11;
        		// This cell shows kilometres whatever the unit setting: 1500 m gives 1500 / 1000 =
        		// "1km". At 1000 m or less it shows the chosen unit, and 0 shows an empty cell.
        		if (shot.distance > 5000) {
        			cellText = ">5km";
        		} else if (shot.distance > 1000) {
        			cellText = shot.distance / 1000 + "km";
        		} else if (shot.distance > 0) {
        			if (card.displayOptions[0] == 0) {
        				cellText = card.metersToYards(shot.distance) + " " + card.getMeasureUnitStr(false);
        			} else {
        				cellText = shot.distance + " " + card.getMeasureUnitStr(false);        				
        			}
        		} else {
        			cellText = "";
        		}
        	}
        } else if (rowNr == 8) {
        	if (columnNr == 0) {
        		cellText = "Is Putt";
        	} else if (columnNr == 1) {
        		cellType = 22;
        		if (shot.putt) {
        			cellText = "yes";
        		} else {
        			cellText = "no";
        		}
        	}
        }
        // Whenever a button has focus, cellType is reset to 0 for every cell painted.
        if (selectedButton > 0)
        	cellType = 0;
    }
    
    protected final boolean moveCursor(int horizontal, int vertical) {
    	// In edit mode the base class navigates. Otherwise the branches below route focus between
    	// the grid, the row-0 GPS cells and the buttons, and return false each time they handle
    	// the move.
    	if (inEditMode) return super.moveCursor(horizontal, vertical);
    	// Going right from any grid row jumps to End when a start exists but no end does;
    	// otherwise it jumps to the Save button and leaves selectedRow as it was.
    	if (horizontal == 1 && selectedRow >= 3) {
    		// right: go to the end point if it is still missing, else to the buttons
			if (shot.lastLatitude == 0 && shot.lastLongitude == 0 && 
					shot.latitude != 0 && shot.longitude != 0) {
	    		selectedCol = 2;
	    		selectedRow = 0;				
			} else {
				selectedButton = 1;
				tapPending = true;
			}
    		repaint();
			return false;
		} else if (horizontal == -1 && selectedRow > 0 && selectedButton > 0) {
			if (selectedRow == 0) { selectedRow = 3; selectedCol = 1; }
			selectedButton = 0;
			tapPending = false;
			repaint();
			return false;
    	} else if (vertical == 1 && selectedCol == 2 && selectedRow == 0) {
    		selectedRow = 3; selectedCol = 1;
    		selectedButton = 1;
			tapPending = true;
    		repaint();
			return false;
    	} else if (vertical == 1 && selectedButton > 0) {
			// Going down steps through the buttons and stops at Cancel, or at Delete when deletion
			// is allowed.
			selectedButton++;
			if (!allowDelete && selectedButton > 2) selectedButton = 2;
			else if (allowDelete && selectedButton > 3) selectedButton = 3;
    		repaint();
			return false;
    	} else if (vertical == -1 && selectedButton == 1) {
			// Going up from Save reaches "GPS On" with no receiver, or End once the receiver
			// reports status 1; while it is connecting focus stays on Save.
			if (card.gpsReceiver == null) {
				selectedCol = 0;
			} else {
				if (card.gpsReceiver.status != 1) return false;
				selectedCol = 2;
			}
			selectedRow = 0;
			selectedButton = 0;
			tapPending = false;
    		repaint();
			return false;
		} else if (vertical == -1 && selectedButton >= 2) {
			selectedButton--;
    		repaint();
			return false;
		} else if (vertical == -1 && selectedRow == 0) {
			return false;		
    	} else if ((vertical == -1 || horizontal == -1) && selectedRow == 3 && card.gpsReceiver != null && card.gpsReceiver.status != 1) {
    		return false;
		} else {
    		return super.moveCursor(horizontal, vertical);
    	}
    }
    
    private int hitButton(int x, int y) {
    	// The first button's top is the top bar plus the heights of rows 0 and 1, one pixel of
    	// spacing and 4 pixels of padding.
    	int top = topBarHeight + ((ScoreTable) rows.elementAt(0)).flags[0];
    	for (int i = 1; i < 2; i++) { top += ((ScoreTable) rows.elementAt(i)).flags[0] + 1; }
		int left = buttonLeft;
    	// Buttons count as 44 pixels high with 4-pixel gaps, which is what paintExtras draws on
    	// touch devices. With topBarHeight 20, row 0 at 44 and row 1 at 24, Save covers y 93 to
    	// 137, Cancel 141 to 185 and Delete 189 to 233.
    	int height = 44;
    	left += 6; top += 4;
    	// Hits only count right of the button edge, with no menu open and outside a visible side
    	// bar; a miss returns 0.
    	if (x >= left && menuSelection < 0 && (!sideBarVisible || x < getWidth() - sideBarWidth)) {
	    	if (y >= top && y <= top + height) return 1;
	    	top += height + 4;
	    	if (y >= top && y <= top + height) return 2;
	    	top += height + 4;
	    	if (allowDelete && y >= top && y <= top + height) return 3;
    	}
    	return 0;
    }

    protected final void pointerPressed(int x, int y) {
		int button = hitButton(x, y);
		// side bar and bottom area are handled by the base class
    	if (sideBarVisible && x >= getWidth() - sideBarWidth) {
        	super.pointerPressed(x, y);
        	return;    			
    	} else if (y > getHeight() - sideBarWidth && !sideBarVisible) {
        	super.pointerPressed(x, y);
        	return;    			
    	} else if (button > 0) {
        	tapSelected = false;
	    	if (button == selectedButton) {
	    		tapSelected = true;
	    		return;
	    	} else {
	    		selectedButton = button;
				tapPending = true;
	    		repaint();
	    	}
    	} else {
    		// A press outside the buttons returns focus to the grid before the base class handles
    		// it.
    		selectedButton = 0;
			tapPending = false;
    		super.pointerPressed(x, y);
    	}
    }
    
    protected final void pointerDragged(int x, int y) {
		int button = hitButton(x, y);
    	// Sliding across the buttons moves the selection and marks the gesture as dragged, so the
    	// release does not activate a button.
    	if (selectedButton > 0) {
    		if (button > 0 && button != selectedButton) {
	    		selectedButton = button;
	    		dragged = true;
	    		repaint();
    		}
    	} else {
        	super.pointerDragged(x, y);
    	}
    }
    
    protected final void pointerReleased(int x, int y) {
		int button = hitButton(x, y);
		// side bar and bottom area are handled by the base class
    	if ((!(sideBarVisible && x >= getWidth() - sideBarWidth)) && (y <= getHeight() - sideBarWidth || sideBarVisible)) {
    		if (button > 0) {
		    	if (dragged) {
		    		dragged = false;
		    		touchZone = 0;
		    		return;
		    	} else if (tapSelected && button == selectedButton) {
		    		commandAction(card.selectItemCommand, this);
		    		return;
		    	} else return;
    		} else if (selectedButton > 0) {
    			tapSelected = false;
    		}
    	}
       	super.pointerReleased(x, y);
    }

  	protected final void keyPressed(int code) {
  		// hot keys for club selection
  		if (!alertActive && selectedRow == 3 && code >= Canvas.KEY_NUM1 && code <= Canvas.KEY_NUM9) {
   			int clubNr;
   			// Keys 1 to 9 on the club row pick a club by digit; with no club for the digit,
   			// nothing changes and the key is still consumed.
   			if ((clubNr = ClubRepository.getInstance().findClubByKey(code - Canvas.KEY_NUM0)) > 0) {
   				int res = setCellValue(selectedCol, selectedRow, clubNr, false);
   				// With this class's setCellValue, a club choice returns 2, so focus moves down to
   				// Landed.
   				if (res == 3) { moveCursor(1, 0); }
   				else if (res == 2) { moveCursor(0, 1); }
   			}
   			return;
  		} else {
  			super.keyPressed(code);
  		}
   	}
    
    protected final int setCellValue(int col, int row, int newValue, boolean isSelection) {
        int res = super.setCellValue(col, row, newValue, isSelection);
        // When the base class rejects the value with -1, the shot is left unchanged and 0 is
        // returned.
        if (res == -1) return 0;
        else if (row == 3) {
        	if (newValue > 0) {
	        	shot.club = ClubRepository.getInstance().getClub(newValue).title;
	        	// Choosing the club titled "PT" marks the shot as a putt, and any other club
	        	// clears the flag.
	        	if (shot.club.equals("PT")) {
	        		shot.putt = true;
	        	} else {
	        		shot.putt = false;
	        	}
        	} else shot.club = "";
        	return 2;
        } else if (row == 4) {
        	if (newValue > 0) {
        		shot.landing = newValue;
        		// Landing 5 or 7 ensures at least one penalty: 0 penalties become 1, while 2 stay
        		// 2.
        		if (newValue == 5 || newValue == 7) {
        			if (shot.penalties <= 0) {
        				shot.penalties = 1;
        			}
        		}
        	} else shot.landing = 0;
        	return 2;
        } else if (row == 5) {
        	if (newValue > 0) shot.direction = newValue;
        	else shot.direction = 0;
        	return 2;
        } else if (row == 6) {
        	if (newValue > 0) shot.penalties = newValue;
        	else shot.penalties = 0;
        	return 2;
        } else if (row == 7) {
        	// The distance comes from pendingShot rather than newValue, and is entered in yards
        	// when displayOptions[0] is 0, so it is converted to meters, the unit shot.distance
        	// holds.
        	shot.distance = pendingShot;
			if (card.displayOptions[0] == 0) {
				shot.distance = card.yardsToMeters(shot.distance);
			}
        } else if (row == 8) {
        	// A positive value sets putt only if it was unset; in every other case, including a
        	// positive value on a shot already marked putt, putt is cleared.
        	if (newValue > 0 && !shot.putt) {
        		shot.putt = true;
        	} else {
        		shot.putt = false;        		
        	}
        }
        // Rows 7 and 8 pass on the base result: 0 stays 0 and anything else becomes 2.
        if (res == 0) return 0;
        else return 2;
    }

    protected final void paintExtras(Graphics g) {
    	super.paintExtras(g);
		int top = topBarHeight + ((ScoreTable) rows.elementAt(0)).flags[0];
    	for (int i = 1; i < 2; i++) { top += ((ScoreTable) rows.elementAt(i)).flags[0] + 1; }
		int left = buttonLeft;
    	int height = rowHeight;
    	// Buttons are rowHeight high, or 44 on touch devices, and are stacked 4 pixels apart
    	// starting at the top computed as in hitButton.
    	if (card.isTouchDevice) height = 44;
    	left += 6; top += 4;
    	g.setColor(colorWhite);
    	// The focused button is filled with the highlight colour and gets white text; the others
    	// are light gray with black text.
    	if (selectedButton == 1) g.setColor(colorHighlight);
    	else g.setColor(colorGrayLight);
    	g.fillRoundRect(left, top, contentWidth - left, height, 8, 8);
    	g.setColor(colorGrayDark);
    	g.drawRoundRect(left, top, contentWidth - left, height, 8, 8);
    	if (selectedButton == 1) g.setColor(colorWhite);
    	else g.setColor(0);
    	// The label is centred horizontally, and half the font baseline is subtracted to roughly
    	// centre it vertically.
    	g.drawString("Save", left + (contentWidth - left) / 2, 
    			top + height / 2 - fontBaseline(baseFont) / 2, Graphics.HCENTER | Graphics.TOP);
    	top += height + 4;
    	if (selectedButton == 2) g.setColor(colorHighlight);
    	else g.setColor(colorGrayLight);
    	g.fillRoundRect(left, top, contentWidth - left, height, 8, 8);
    	g.setColor(colorGrayDark);
    	g.drawRoundRect(left, top, contentWidth - left, height, 8, 8);
    	if (selectedButton == 2) g.setColor(colorWhite);
    	else g.setColor(0);
    	g.drawString("Cancel", left + (contentWidth - left) / 2, 
    			top + height / 2 - fontBaseline(baseFont) / 2, Graphics.HCENTER | Graphics.TOP);
    	top += height + 4;
    	// Delete is drawn only when allowed, matching hitButton, which only reports button 3 in
    	// that case.
    	if (allowDelete) {
	    	if (selectedButton == 3) g.setColor(colorHighlight);
	    	else g.setColor(colorGrayLight);
	    	g.fillRoundRect(left, top, contentWidth - left, height, 8, 8);
	    	g.setColor(colorGrayDark);
	    	g.drawRoundRect(left, top, contentWidth - left, height, 8, 8);
	    	if (selectedButton == 3) g.setColor(colorWhite);
	    	else g.setColor(0);
	    	g.drawString("Delete", left + (contentWidth - left) / 2, 
	    			top + height / 2 - fontBaseline(baseFont) / 2, Graphics.HCENTER | Graphics.TOP);
    	}
    }
}
