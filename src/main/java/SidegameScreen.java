/*
 * Shows the round's sidegames as a score table: one column per player, one row per game, then an
 * "Add.." row and a "$" totals row. onCellAction fills each cell, using computePoints to turn
 * round results into money per game. resetCellState hides the rows of games with no stakes and
 * adds or removes the Add and Remove commands to match. commandAction handles menu selection, the
 * game chooser opened in screen states 31 and 30, quit confirmation and the skins tiebreaker List
 * that goBack may show. The constructor builds the table through showDefaultTitle before
 * resetCellState reads it as rows element 0.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class SidegameScreen extends ScoreEntryCanvas implements CommandListener
{
	private GameRound round;
	private Command addSidegameCommand = new Command ("Add", Command.SCREEN, 2);
	private Command removeSidegameCommand = new Command ("Remove", Command.SCREEN, 3);
	private Command tiebreakerCommand = new Command ("Tiebreaker", Command.SCREEN, 30);
	
	public SidegameScreen (MScoreCard card, GameRound round)
	{
		super (card);
		this.title = "SIDEGAMES";
		this.showTopBar = false;
		
		this.setFullScreenMode (card.fullScreen);
		
		this.round = round;
		this.wrapRows = false;
		
		this.addCommand (card.selectCommand);
		this.addCommand (addSidegameCommand);
		this.addCommand (removeSidegameCommand);
		this.addCommand (card.quitCommand);
		
		this.setCommandListener (this);
				
		this.sideBarWidth = 0;
		
		if (!card.isTouchDevice)
			menuOpen = true;
		
		this.showDefaultTitle();
		
		// With nothing selected, the cursor starts on the "Add.." row, which sits just past the
		// game rows.
		if (selectedRow <= 0)
			selectedRow = GameRound.GAME_COUNT+1;
	}
	
	public final void showDefaultTitle()
	{
		super.showDefaultTitle();
		
		this.rows.removeAllElements();
		
		// On a landscape screen at least 400 px wide where a sample row still fits, a 190 px left
		// margin is reserved. paintExtras draws the course name and date there at x=10.
		if (this.contentWidth >= 400 && getWidth() > getHeight() && baseFont.stringWidth ("Holes won+33+33+33+33+33")+24 < this.contentWidth-190)
		{
			fullRedraw = true;
			this.leftMargin = 190;
			if (sideBarVisible)
				contentWidth = getWidth()-190-marginPad-sideBarWidth-8;
			else
				contentWidth = getWidth()-190-marginPad;
		}
		else
		{
			fullRedraw = false;
		}
		// The table is rows.elementAt(0). Row 0 is the header, rows 1 to GAME_COUNT are games,
		// GAME_COUNT+1 is "Add..", and GAME_COUNT+2 is the totals. Column 0 holds names and column
		// i holds player i.
		ScoreTable table = new ScoreTable (round.playerCount+1, GameRound.GAME_COUNT+3, this);
		addRow (table);
		
		// The name column is sized to its label text, and each player column to a three-character
		// amount such as "-99".
		table.widths[0] = baseFont.stringWidth ("Greenies");
		
		for (int i = 1; i <= round.playerCount; i++)
			table.widths[i] = baseFont.stringWidth ("-99");
		
		setScroll (1, GameRound.GAME_COUNT+2);
		updateColumnWidths();
		
		// This must follow addRow, because resetCellState writes row heights into the table just
		// added.
		resetCellState();
	}
	
	protected final void paintExtras (Graphics g)
	{
		int y = topBarHeight+4;
		g.setColor (0x00000000);
		g.setFont (baseFont);
		g.drawString (round.courseData.name, 10, y, Graphics.LEFT | Graphics.TOP);
		y += 20;
		g.drawString (card.getDateStr(round.roundDate, 1), 10, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void commandAction (Command command, Displayable displayable)
	{
		// Screen states 31 and 30 mark the chooser opened by this screen; the selected entry's
		// chooseScreen.entries element is the game index to configure.
		if (displayable == card.chooseScreen && (card.screenState == 31 || card.screenState == 30))
		{
			// Cancel returns to this screen only in state 31; in state 30 the current display is
			// left as it is.
			if (command == card.cancelCommand)
			{
				if (card.screenState != 30)
					card.display.setCurrent (this);
				return;
			}
			
			// chooseScreen.entries holds Integer game indices in the same order as the list items
			// appended below. The selected item's index therefore maps straight to its game.
			int gameIndex = ((Integer)card.chooseScreen.entries.elementAt(card.chooseScreen.getSelectedIndex())).intValue();
			card.display.setCurrent (new PlayerSettingsForm (card, round, gameIndex, this));
			return;
		}
		else if (command == card.yesCommand)
		{
			// The Yes answer comes from the quit confirmation and leaves the round for the round
			// list.
			card.showRounds (round.startTime);
			return;
		}
		else if (command == card.noCommand)
		{
			card.display.setCurrent (this);
			return;
		}
		else if (displayable != this)
		{
		    // Any other displayable here is the tiebreaker List from goBack. The carry player is
		    // found by matching names. The blank first entry matches nobody and leaves carryPlayer
		    // at 0. If two players share a name, the loop does not stop, so the later one wins.
		    List l = (List)displayable;
            round.carryPlayer = 0;
            for (int i = 1; i <= round.playerCount; i++)
            {
                if (round.players[i-1].name.equals (l.getString(l.getSelectedIndex())))
                    round.carryPlayer = (byte)i;
            }
            card.display.setCurrent (this);
            return;
		}
		
		if (command == card.quitCommand)
		{
			card.showConfirmation ("Quit Round?", "Do you want to quit the round?", this);
			return;
		}
		else if (command == card.holeViewCommand || command == card.statisticsCommand)
		{
			HoleInfoScreen screen = new HoleInfoScreen(card, round, command == card.statisticsCommand);
			card.display.setCurrent (screen);
			return;
		}
		else if (command == card.scorecardCommand)
		{
			card.display.setCurrent (new RoundScorecardScreen (card, round));
			return;
		}
		else if (command == card.shotTrackingCommand)
		{
			card.display.setCurrent (new GpsScreen(card, round));
			return;
		}
		else if (command == card.selectCommand || command == card.selectItemCommand || command == addSidegameCommand)
		{
			// While the menu is open, the first select highlights entry 0. A second select
			// activates it and closes the highlight with -1.
			if (menuOpen)
			{
				if (menuSelection < 0)
					menuSelection = 0;
				else
				{
					activateMenu();
					menuSelection = -1;
				}
				repaint();
				return;
			}
			else if (selectedRow != GameRound.GAME_COUNT+1 && command != addSidegameCommand)
			{
				// On a game row, selectedRow-1 is that game's index.
				card.display.setCurrent (new PlayerSettingsForm (card, round, selectedRow-1, this));
				return;
			}
			
			// Add a new sidegame
			card.newChooseScreen (31, "Add Sidegame", this);
			// Only games without a positive stake are offered for adding.
			for (int i = 0; i < GameRound.GAME_COUNT; i++)
			{
				if (round.gameStakes [i] <= 0)
				{
					card.chooseScreen.append (GameRound.gameTitles[i], card.listImage);
					card.chooseScreen.entries.addElement (new Integer(i));
				}
			}
			card.chooseScreen.removeCommand (card.selectCommand);
			card.chooseScreen.removeCommand (card.backCommand);
			card.chooseScreen.addCommand (card.okCommand);
			card.chooseScreen.addCommand (card.cancelCommand);
			card.showChooseScreen (this);
		}
		else if (command == removeSidegameCommand)
		{
			// Zeroes the stake, saves, then moves the selection past later games that have no
			// stake, stopping at the "Add.." row. Example: after removing row 3, with rows 4 and 5
			// unstaked and row 6 staked, the selection ends on row 6.
			round.gameStakes [selectedRow-1] = 0;
			round.save (true, false);
			while (selectedRow < GameRound.GAME_COUNT+1 && round.gameStakes [selectedRow-1] == 0)
				selectedRow++;
			resetCellState();
			repaint();
		}
	}
	
	protected final boolean moveCursor (int dx, int dy)
	{
		int prev = selectedRow;
		boolean moved = super.moveCursor (dx, dy);
		// Remove makes no sense on the "Add.." row, so it is dropped there and restored when the
		// cursor leaves that row.
		if (selectedRow == GameRound.GAME_COUNT+1)
			this.removeCommand (removeSidegameCommand);
		else if (prev == GameRound.GAME_COUNT+1)
			this.addCommand(this.removeSidegameCommand);
		return moved;
	}
	
	public final void goBack()
	{
        // Applies only when skins (game 0) has stakes and its second flag is '1'.
        if (round.hasStakes (0) && round.gameFlags[0][1] == '1')
        {
            int[] handicaps = new int[round.playerCount];
            for (int i = 0; i < round.playerCount; i++)
                handicaps[i] = round.getHandicap (0, i+1);
            
            // hasWinner stays true only if no player has a positive skins result on hole 18 alone
            // and every player has a score on hole 18.
            boolean hasWinner = true;
            for (int i = 1; i <= round.playerCount; i++)
            {
                if ((round.computeSkins (18, 18, i, round.gameSettings[0], handicaps, false, false) > 0) || (round.players[i-1].strokes [17] == -1))
                    hasWinner = false;
            }
            
            if (hasWinner)
            {
                // Removing before adding keeps the command from appearing twice when goBack runs
                // again.
                this.removeCommand (tiebreakerCommand);
                this.addCommand (tiebreakerCommand);
                if (round.carryPlayer == 0)
                {
                    // The IMPLICIT list lists the blank entry first, then each player who plays
                    // skins. commandAction takes the choice, sets carryPlayer, and returns here.
                    List l = new List ("Skins Tiebreaker", List.IMPLICIT);
                    l.append ("", card.listImage);
                    for (int i = 0; i < round.playerCount; i++)
                    {
                        if (round.gameSettings[0][i] == '1')
                        {
                            l.append (round.players[i].name, card.listImage);
                            if (round.carryPlayer == i+1)
                                l.setSelectedIndex (l.size()-1, true);
                        }
                    }
                    l.setCommandListener (this);
                    card.display.setCurrent (l);
                    return;
                }
            }
        }
		card.display.setCurrent (this);
	}
	
	public final void resetCellState()
	{
		int activeGames = 0;
		// Row heights double as visibility: a height of 0 hides a row. Touch devices get 44 px
		// rows for easier tapping.
		int visibleHeight = rowHeight;
		if (this.card.isTouchDevice)
			visibleHeight = 44;
		
		// Both commands are removed first and then added back only where they apply, so repeated
		// calls never duplicate them.
		this.removeCommand (this.removeSidegameCommand);
		this.removeCommand (this.addSidegameCommand);
			
		for (int i = 0; i < GameRound.GAME_COUNT; i++)
		{
			if (round.hasStakes (i))
			{
				((ScoreTable)rows.elementAt(0)).flags[i+1] = visibleHeight;
				// With no selection yet, the first staked game becomes selected.
				if (selectedRow <= 0)
					selectedRow = i+1;
				activeGames++;
			}
			else
			{
				((ScoreTable)rows.elementAt(0)).flags[i+1] = 0;
			}
		}
		
		// When every game is active there is nothing to add, so the "Add.." row is hidden and the
		// selection moves back onto the last game row.
		if (activeGames == GameRound.GAME_COUNT)
		{
			((ScoreTable)rows.elementAt(0)).flags[GameRound.GAME_COUNT+1] = 0;
			if (selectedRow == GameRound.GAME_COUNT+1)
				selectedRow--;
		}
		else
		{
			this.addCommand (addSidegameCommand);
			((ScoreTable)rows.elementAt(0)).flags[GameRound.GAME_COUNT+1] = visibleHeight;
		}
		
		// Remove is offered only when some game is active and the cursor is on a game row.
		if (activeGames > 0 && selectedRow != GameRound.GAME_COUNT+1)
			this.addCommand (removeSidegameCommand);
	}
	
	protected final void onCellAction (int index, int row, int action)
	{
		// index is the column and row the table row. Name cells are left-aligned on the background
		// colour, and the header row below overrides that fill.
		if (index == 0)
		{
			textAlign = Graphics.LEFT;
			fillColor = colorBackground;
		}
				
		if (row == 0)
		{
			this.fillColor = colorDefault;
			this.textColor = colorWhite;
			if (index == 0)
				cellText = "Game";
			else
				cellText = round.players [index-1].shortName;
		}
		else if (index == 0 && row <= GameRound.GAME_COUNT)
		{
			cellEnabled = true;
			cellText = GameRound.gameNames[row-1];
		}
		else if (row > 0 && index > 0 && row < GameRound.GAME_COUNT+1 && round.gameSettings[row-1][index-1] == '0')
		{
			cellText = "-";
		}
		else if (row > 0 && row <= GameRound.GAME_COUNT)
		{
			if (round.hasStakes (row-1))
			{
				int val;
				// computePoints can return a negative amount, and any negative amount is shown as
				// "-".
				if ((val = computePoints (row-1, index)) >= 0)
					cellText = Integer.toString (val);
				else
					cellText = "-";
			}
		}
		else if (row == GameRound.GAME_COUNT+1)
		{
			if (index == 0)
			{
				cellText = "Add..";
				cellEnabled = true;
			}
			else if (index > 1)
				drawLeftLine = true;
		}
		else if (row == GameRound.GAME_COUNT+2)
		{
			if (index == 0)
				cellText = "$";
			else
			{
			    // A player's total sums, over every staked game, the difference between their
			    // amount and each other participant's. Example: amounts 3, 1 and 0 give player 1
			    // (3-1)+(3-0)=5, player 2 -2+1=-1, and player 3 -3-1=-4. The totals sum to zero.
			    int[] points = new int[round.playerCount];
				int total = 0;
				for (int j = 0; j < GameRound.GAME_COUNT; j++)
				{
					if (round.hasStakes (j))
					{
						for (int i = 0; i < round.playerCount; i++)
						{
						    if (round.gameSettings[j][i] == '1')
						        points [i] = computePoints (j, i+1);
						    else
						        points [i] = -1;
						}
						for (int i = 0; i < round.playerCount; i++)
						{
						    // Players outside a game are marked -1 and skipped on both sides of
						    // the difference.
						    if (i != index-1 && points [index-1] >= 0 && points [i] >= 0)
						        total += (points [index-1] - points [i]);
						}
					}
				}
				cellText = Integer.toString (total);
			}
			this.fillColor = colorDefault;
			textColor = colorWhite;
		}
	}
	
	/**
	 * Returns the money one player (1-based) earns in game gameId, using each player's handicap
	 * for that game. Unknown game ids return 0.
	 */
	private int computePoints (int gameId, int player)
	{
		int score;
		int pts = 0;
		int p1, p2;
		int min = 1000;
		int cnt = 0;
		int streak = 1;
		int[] handicaps = new int[round.playerCount];
		for (int i = 0; i < round.playerCount; i++)
			handicaps[i] = round.getHandicap (gameId, i+1);
		
		if (gameId == 0)
			return round.computeSkins (1, 18, player, round.gameSettings[gameId], handicaps, round.gameFlags[gameId][1] == '1', round.gameFlags[gameId][2] == '1') * round.gameStakes[0];
		if (gameId == 1)
		{
			pts = 0;
			p1 = 3;
			p2 = 1;
			// With four players the game is played as teams: players 1 and 2 are scored by
			// comparing players 1 and 3, and players 3 and 4 by comparing 3 and 1. Front nine,
			// back nine and overall each score one point, and each hole with presses 1 adds a
			// point for the rest of its nine.
			if (round.countGamePlayers (1) == 4)
			{
				if (player < 3)
				{
					p1 = 1;
					p2 = 3;
				}
				if (round.countNassauWins (1, 9, p1, handicaps) > round.countNassauWins (1, 9, p2, handicaps))
					pts++;
				if (round.countNassauWins(10, 18, p1, handicaps) > round.countNassauWins (10, 18, p2, handicaps))
					pts++;
				if (round.countNassauWins (1, 18, p1, handicaps) > round.countNassauWins (1, 18, p2, handicaps))
					pts++;
				// Presses at indices 0 to 7 start a match from hole i+2 to hole 9, and indices 9
				// to 16 from hole i+2 to hole 18.
				for (int i = 0; i < 8; i++)
				{
					if (round.presses [i] == 1 && round.countNassauWins (i+2, 9, p1, handicaps) > round.countNassauWins (i+2, 9, p2, handicaps))
						pts++;
				}
				for (int i = 9; i < 17; i++)
				{
					if (round.presses [i] == 1 && round.countNassauWins (i+2, 18, p1, handicaps) > round.countNassauWins (i+2, 18, p2, handicaps))
						pts++;
				}
			}
			else
			{
				// Without four players, the opponent is the last participant other than this
				// player, or player 1 if there is none. Skins counts on each span decide the
				// points.
				p1 = player;
				p2 = 1;
				for (int i = 0; i < round.playerCount; i++)
				{
					if (round.gameSettings[1][i] == '1' && i != player-1)
						p2 = i+1;
				}
				if (round.computeSkins (1, 9, p1, round.gameSettings[1], handicaps, false, false) > round.computeSkins (1, 9, p2, round.gameSettings[1], handicaps, false, false))
					pts++;
				if (round.computeSkins(10, 18, p1, round.gameSettings[1], handicaps, false, false) > round.computeSkins (10, 18, p2, round.gameSettings[1], handicaps, false, false))
					pts++;
				if (round.computeSkins (1, 18, p1, round.gameSettings[1], handicaps, false, false) > round.computeSkins (1, 18, p2, round.gameSettings[1], handicaps, false, false))
					pts++;
				for (int i = 0; i < 8; i++)
				{
					if (round.presses [i] == 1 && round.computeSkins (i+2, 9, p1, round.gameSettings[1], handicaps, false, false) > round.computeSkins (i+2, 9, p2, round.gameSettings[1], handicaps, false, false))
						pts++;
				}
				for (int i = 9; i < 17; i++)
				{
					if (round.presses [i] == 1 && round.computeSkins (i+2, 18, p1, round.gameSettings[1], handicaps, false, false) > round.computeSkins (i+2, 18, p2, round.gameSettings[1], handicaps, false, false))
						pts++;
				}
			}
			return pts * round.gameStakes[1];
		}
		if (gameId == 2)
		{
			// With the fourth flag set, each player is paid their score minus the lowest
			// participant's, times the stake. A minimum still at the 1000 sentinel means no
			// participants and becomes 0.
			if (round.gameFlags[2][3] == '1')
			{
				for (int i = 1; i <= round.playerCount; i++)
				{
					score = round.computeGamePoints (1, 18, i, false, handicaps[i-1]);
					if (round.gameSettings[2][i-1] == '1' && score < min)
						min = score;
				}
				
				if (min == 1000)
					min = 0;
				
				score = round.computeGamePoints (1, 18, player, false, handicaps[player-1]);
				
				return (score - min) * round.gameStakes[2];
			}
			
			// Otherwise the highest positive score takes the stake, split evenly among ties by
			// integer division. Example: a stake of 10 with two tied leaders gives 5 each.
			min = 0;
			for (int i = 1; i <= round.playerCount; i++)
			{
				if (round.gameSettings[2][i-1] == '1')
				{
					score = round.computeGamePoints (1, 18, i, false, handicaps[i-1]);
					if (score > min)
					{
						min = score;
						cnt = 1;
					}
					else if (score > 0 && min == score)
						cnt++;
				}
			}
			int val = round.computeGamePoints (1, 18, player, false, handicaps[player-1]);
			if (val == min && min > 0)
				return round.gameStakes[2] / cnt;
			return 0;
		}
		if (gameId == 3)
		{
			// The most skins wins the stake, split among ties. Example: a stake of 7 shared by two
			// players gives 3 each, because integer division drops the remainder.
			min = 0;
			for (int i = 1; i <= round.playerCount; i++)
			{
				score = round.computeSkins (1, 18, i, round.gameSettings[3], handicaps, false, false);
				if (score > min)
				{
					min = score;
					cnt = 1;
				}
				else if (score > 0 && score == min)
					cnt++;
			}
			if (min > 0 && round.computeSkins (1, 18, player, round.gameSettings[3], handicaps, false, false) == min)
				return round.gameStakes[3] / cnt;
			return 0;
		}
		if (gameId == 4)
		{
			// In this loop p1 is the player's own score, p2 counts the players tied for the lowest
			// score, and cnt holds the highest score.
			p1 = 0;
			p2 = 1;
			for (int i = 1; i <= round.playerCount; i++)
			{
				if (round.gameSettings[4][i-1] == '1')
				{
					score = round.computeGamePoints(1, 18, i, true, handicaps[i-1]);
					if (score < min)
					{
						min = score;
						p2 = 1;
					}
					else if (min == score)
						p2++;
					if (player == i)
						p1 = score;
					if (score > cnt)
						cnt = score;
				}
			}
			if (min == 1000)
				min = 0;
			
			// With the fourth flag set, the player is paid the gap between the highest score and
			// their own. Otherwise the lowest score splits the stake among the p2 players tied on
			// it.
			if (round.gameFlags[4][3] == '1')
				return (cnt - p1) * round.gameStakes[4];
			
			if (min == p1)
				return round.gameStakes[4] / p2;
			return 0;
		}
		if (gameId == 5)
		{
			for (int i = 0; i < 18; i++)
			{
				// A hole result of 9 carries the hole over. Example: two carried holes and then a
				// win score 3 points; another player's win ends the carry.
				if (round.longestDrives [i] == player)
				{
					pts += streak;
					streak = 1;
				}
				else if (round.longestDrives[i] == 9)
				{
					streak++;
				}
				else if (round.longestDrives[i] != 0)
					streak = 1;
			}
			return pts * round.gameStakes[5];
		}
		if (gameId == 6)
		{
			// Greenies use the same carry rule as game 5: a value of 9 carries the hole, and a win
			// collects the carried holes.
			for (int i = 0; i < 18; i++)
			{
				if (round.greenies [i] == player)
				{
					pts += streak;
					streak = 1;
				}
				else if (round.greenies[i] == 9)
				{
					streak++;
				}
				else if (round.greenies[i] != 0)
					streak = 1;
			}
			return pts * round.gameStakes[6];
		}
		if (gameId == 7)
		{
			// Games 7 and 8 pay per hole won, counted by countGameWins in modes 2 and 3.
			pts = round.countGameWins (1, 18, player, 2);
			return pts * round.gameStakes[7];
		}
		if (gameId == 8)
		{
			pts = round.countGameWins (1, 18, player, 3);
			return pts * round.gameStakes[8];
		}
		return 0;
	}

}
