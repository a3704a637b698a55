/*
 * Holds one golf round: its players, course, per-game stakes and settings, per-hole side bets and
 * a list of per-shot entries. It also does the scoring. computeCourseHandicaps turns each player's
 * handicap into a course handicap, and computeGamePoints turns one player's hole into a net value
 * that computeSkins, countNassauWins and the older rule of computeAdjustedScores build on. The
 * round is stored as newline-separated text fields in the "rounds" record store. serialize writes
 * the fields; parseFrom and findRecordId read them back in the same order, so any change to one
 * layout must be made in all three. submitRound sends the same text, with extra header and trailer
 * fields, on a background thread.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameRound
{
	/**
	 * Milliseconds at construction or as loaded. findRecordId matches saved rounds on this value
	 * first, so it serves as the round's identity in the store.
	 */
	public long startTime;
	public int playerCount;
	private MScoreCard card;
	/**
	 * Five fixed slots, of which only the first playerCount are filled and used. Methods taking a
	 * playerID index this array with playerID - 1.
	 */
	public Player[] players;
	public Course courseData;
	/**
	 * Parsed as a long from card.getDateStr. computeAdjustedScores compares it with a numeric
	 * threshold to choose between its two capping rules.
	 */
	public long roundDate;
	public String notes = "";
	/**
	 * save skips writing while this is false unless forced. It is cleared only after a write
	 * succeeds.
	 */
	public boolean dirty = false;
	/**
	 * PlayerInfo shot entries, looked up by hole and shotNumber through findEntry.
	 */
	public Vector entries = new Vector();

	/**
	 * Sizes every per-game array and is written into the record, so parseFrom knows how many game
	 * blocks follow.
	 */
	public static int GAME_COUNT = 9;
	/**
	 * Positions match the game index used by gameStakes, gameFlags and gameSettings.
	 */
	public static String[] gameNames = { "Skins", "Nassau", "S.Ford", "Match", "Stroke", "L.Drive", "Greenies", "Birdies", "Eagles" };
	public static String[] gameTitles = { "Skins", "Nassau", "Stableford", "Match Play", "Stroke Play", "Longest Drive", "Greenies", "Birdies", "Eagles" };
	public short[] gameStakes = new short[GAME_COUNT];
	/**
	 * These three per-hole arrays are indexed 0-17 and are serialized interleaved per hole, in the
	 * order longestDrives, greenies, presses.
	 */
	public byte[] longestDrives = new byte[18];
	public byte[] greenies = new byte[18];
	public byte[] presses = new byte[18];
	public char[][] gameFlags = new char[GAME_COUNT][4];	// 0=handicap mode digit
	public char[][] gameSettings = new char[GAME_COUNT][15];	// 0-4=player enabled flags, 5-14=two-digit fixed handicap per player
	/**
	 * A 1-based player number. computeSkins compares it with playerID, so 0 gives the carry left
	 * after hole 18 to no one.
	 */
	byte carryPlayer = 0;
	/**
	 * Stays -1 until save adds a record; later saves overwrite that record in place.
	 */
	public int recordId = -1;

	public static String recordStoreName = "rounds";
	/**
	 * When 2, computeGamePoints with net strokes and countGameWins mode 16 read holeAdjusted
	 * instead of raw strokes.
	 */
	public byte gameMode = 0;

	public GameRound(MScoreCard parent)
	{
		this.card = parent;
		startTime = System.currentTimeMillis();
		// card.timeZoneDiff * 100 * 3600 milliseconds means one unit equals a tenth of an hour;
		// for example, 15 shifts the time by 5400000 ms, or 1.5 hours.
		roundDate = Long.parseLong(card.getDateStr(startTime + card.timeZoneDiff * 100 * 3600, -4));
		courseData = new Course(card, 0);
		players = new Player[5];
		// Defaults: all flags '0' except index 1 of game 0, all five player-enabled slots '1', and
		// every fixed-handicap digit pair "00". The j < 4 guard keeps writes inside the narrower
		// gameFlags rows.
		for (int i = 0; i < GAME_COUNT; i++) {
			for (int j = 0; j < 15; j++) {
				if (j < 4) {
					if (i == 0 && j == 1)
						gameFlags[i][j] = '1';
					else
						gameFlags[i][j] = '0';
				}
				if (j > 4)
					gameSettings[i][j] = '0';
				else
					gameSettings[i][j] = '1';
			}
		}
	}

	// computes the rounded course handicap of one player (playerNum > 0) or of all players from the tee's slope and rating
	public final void computeCourseHandicaps(int playerNum, boolean useHandicap)
	{
		int totalVal;
		for (int i = 0; i < playerCount; i++) {
			// A playerNum of 0 or below recomputes every player; otherwise only the 1-based player
			// given.
			if (playerNum <= 0 || i == playerNum - 1) {
				// Without useHandicap the roundHandicap already on the player is kept, so a
				// handicap entered for this round alone survives.
				if (useHandicap)
					players[i].roundHandicap = players[i].handicap;
				int slope;
				int rating;
				// Only sex 1 reads the men's slope and rating tables; every other value reads the
				// ladies' tables.
				if (players[i].sex == 1) {
					slope = courseData.currentRecord.slopes[players[i].teeIndex];
					rating = courseData.currentRecord.ratings[players[i].teeIndex];
				}
				else {
					slope = courseData.currentRecord.ladiesSlopes[players[i].teeIndex];
					rating = courseData.currentRecord.ladiesRatings[players[i].teeIndex];
				}
				// Missing values fall back to 113, which makes the slope factor 1, and to par *
				// 10, which puts rating in tenths of a stroke (par 72 gives 720) and cancels the
				// rating term below.
				if (slope <= 0) slope = 113;
				if (rating <= 0) rating = courseData.par(1, 18, players[i].sex) * 10;
				// Systems 0 and 3-5 take roundHandicap unchanged; 1, 2 and anything above 5 scale
				// it by slope. System 1 also adds rating minus par; rating 731 at par 72 adds
				// 110000, which is 11 tenths after the division.
				if (players[i].hcpSystem != 0 && (players[i].hcpSystem < 3 || players[i].hcpSystem > 5)) {
					// Computed in units of 1/10000 to keep integer precision; e.g. slope 130,
					// roundHandicap 150 gives 1300000/113 = 11504, x150 = 1725600.
					totalVal = (slope * 10000) / 113 * players[i].roundHandicap;
					if (players[i].hcpSystem == 1)
						totalVal = totalVal + rating * 10000 - courseData.par(1, 18, players[i].sex) * 100000;
					totalVal /= 10000;
				}
				else
					totalVal = players[i].roundHandicap;
				// totalVal is in tenths and is rounded half up: 183 gives 18 and 185 gives 19. A
				// negative total leaves a remainder of at most 0, so -17 becomes -1, truncated
				// toward zero.
				players[i].courseHandicap = (byte)(totalVal / 10);
				if (totalVal - players[i].courseHandicap * 10 >= 5)
					players[i].courseHandicap++;
			}
		}
	}
	
	/**
	 * Spreads the handicap over the holes by stroke index. Every hole gets handicap / 18 strokes,
	 * and holes whose index is at most the remainder get one more; handicap 22 gives 1 everywhere
	 * and 2 on indexes 1-4. A handicap of 0 or below gives no strokes. Holes with no positive
	 * stroke count add nothing.
	 */
	public final int computeGamePoints(int startHole, int endHole, int playerID, boolean netStrokes, int handicap)
	{
		int result = 0;
		int integerHandicapStrokes = handicap / 18;
		for (int i = startHole - 1; i < endHole; i++) {
			byte hcapForHole = courseData.holeHandicap(i + 1, players[playerID - 1].sex);
			int strokes;
			if (gameMode != 2 || !netStrokes) {
				strokes = players[playerID - 1].strokes[i];
			}
			else {
				// Values below -2 are caps stored negated by computeAdjustedScores and are turned
				// back into positive strokes here.
				strokes = players[playerID - 1].holeAdjusted[i];
				if (strokes < -2) strokes = -strokes;
			}
			int par = courseData.par(i + 1, i + 1, players[playerID - 1].sex);
			if (strokes > 0) {
				int holeLimit = par + integerHandicapStrokes;
				if (hcapForHole > 0 && hcapForHole <= handicap - integerHandicapStrokes * 18) holeLimit++;
				// Gross mode scores Stableford-like points against the allowance: net par earns 2,
				// net bogey 1, and net birdie 3. Net double bogey or worse adds nothing, because
				// the difference falls below -1.
				if (!netStrokes) {
					if (holeLimit - strokes >= -1)
						result += (holeLimit - strokes) + 2;
				}
				else {
					// With netStrokes the value is net strokes over the limit plus
					// par, so lower is better; skins and Nassau compare these.
					result += (strokes - holeLimit) + par;
				}
			}
		}	// for (int i = startHole - 1; i < endHole; i++)
		return result;
	}	
	
	// mode 1-7: holes by score relative to par, 8-10: average strokes (x10) on par 3/4/5, 11-14: percentages, 15-17: totals
	public final int countGameWins(int startHole, int endHole, int playerID, int mode)
	{
		int result = 0;
		int counted = 0;
		int diff;
		// Only holes with a positive stroke count take part in any mode. diff is par minus
		// strokes, so mode 2 counts holes one under par and mode 4 holes one over.
		for (int i = startHole - 1; i < endHole; i++) {
			diff = courseData.par(i + 1, i + 1, players[playerID - 1].sex) - players[playerID - 1].strokes[i];
			if (players[playerID - 1].strokes[i] > 0) {
				if (mode == 1 && diff == 0)
					result++;
				else if (mode == 2 && diff == 1)
					result++;
				else if (mode == 3 && diff == 2)
					result++;
				else if (mode == 4 && diff == -1)
					result++;
				else if (mode == 5 && diff == -2)
					result++;
				else if (mode == 6 && diff == -3)
					result++;
				else if (mode == 7 && diff < -3)
					result++;
				else if (mode == 8 && courseData.par(i + 1, i + 1, players[playerID - 1].sex) == 3) {
					result += players[playerID - 1].strokes[i];
					counted++;
				}
				else if (mode == 9 && courseData.par(i + 1, i + 1, players[playerID - 1].sex) == 4) {
					result += players[playerID - 1].strokes[i];
					counted++;
				}
				else if (mode == 10 && courseData.par(i + 1, i + 1, players[playerID - 1].sex) == 5) {
					result += players[playerID - 1].strokes[i];
					counted++;
				}
				else if (mode == 11 && players[playerID - 1].putts[i] >= 0) {
					diff = players[playerID - 1].strokes[i] - players[playerID - 1].putts[i];
					if (courseData.par(i + 1, i + 1, players[playerID - 1].sex) > 0 && diff > 0 && diff <= courseData.par(i + 1, i + 1, players[playerID - 1].sex) - 2)
						result++;
					counted++;
				}
				else if (mode == 12) {
					// Holes with no fairway value are left out of the denominator, and only the
					// value 5 counts as a hit.
					if (players[playerID - 1].fairways[i] > 0) {
						if (players[playerID - 1].fairways[i] == 5)
							result++;
						counted++;
					}
				}
				else if (mode == 13) {
					if (players[playerID - 1].saves[i] > 0) {
						if (players[playerID - 1].saves[i] == 2 || players[playerID - 1].saves[i] == 4)
							result++;
						counted++;
					}
				}
				else if (mode == 14) {
					if (players[playerID - 1].saves[i] > 2) {
						if (players[playerID - 1].saves[i] == 4)
							result++;
						counted++;
					}
				}
				else if (mode == 15) {
					if (players[playerID - 1].penalties[i] > 0)
						result += players[playerID - 1].penalties[i];
				}
				else if (mode == 16) {
					int improve = courseData.par(i + 1, i + 1, players[playerID - 1].sex) - players[playerID - 1].strokes[i];
					if (gameMode == 2) {
						int adjusted = players[playerID - 1].holeAdjusted[i];
						if (adjusted < -2) adjusted = -adjusted;
						improve = courseData.par(i + 1, i + 1, players[playerID - 1].sex) - adjusted;
					}
					result -= improve;
				}
				else if (mode == 17) {
					if (players[playerID - 1].putts[i] > 0)
						result += players[playerID - 1].putts[i];
				}
			}
		}	// for (int i = startHole - 1; i < endHole; i++)
		// Modes 11-14 return a percentage of the counted holes; 0 when no hole
		// qualified.
		if (mode >= 11 && mode < 15) {
			if (counted > 0)
				result = result * 100 / counted;
			else
				result = 0;
		}
		else if (mode >= 8 && mode < 11) {
			if (counted > 0)
				return result * 10 / counted;
			return 0;
		}
		return result;
	}

	/**
	 * Returns -1 when the player has '0' in flags. Otherwise counts holes won outright on net
	 * points against every other enabled player, adding carried-over holes when carryover is
	 * set.
	 */
	public final int computeSkins(int startHole, int endHole, int playerID, char[] flags, int[] handicap, boolean carryover, boolean parToWin)
	{
		int result = 0;
		int carry = 0;
		
		if (flags[playerID - 1] == '0') return -1;	//not playing

		for (int i = startHole; i <= endHole; i++) {
			int lowestOther = 100;
			boolean tie = false;
			boolean someParOrBetter = false;
			// Only players flagged '1' with a recorded score take part. The par check runs before
			// the self-skip, so this player's own par also counts toward someParOrBetter.
			for (int j = 1; j <= playerCount; j++) {
				if (flags[j - 1] != '1' || players[j - 1].strokes[i - 1] <= 0) continue;
				if (players[j - 1].strokes[i - 1] <= courseData.par(i, i, players[j - 1].sex)) someParOrBetter = true;
				if (playerID == j) continue;	// i.e. don't compare to self
				int otherScore = computeGamePoints(i, i, j, true, handicap[j - 1]);
				// tie is true when the current lowest score among the other players is shared and
				// is cleared whenever a new, strictly lower score appears. lowestOther starts at
				// 100, so with no opponents any net score below 100 wins.
				if (otherScore <= lowestOther) {
					if (otherScore == lowestOther)
						tie = true;
					else {
						tie = false;
						lowestOther = otherScore;
					}
				}
			}
			// With parToWin the hole is won only at par or better on gross strokes.
			if (players[playerID - 1].strokes[i - 1] > 0 && computeGamePoints(i, i, playerID, true, handicap[playerID -1]) < lowestOther && (!parToWin || players[playerID - 1].strokes[i - 1] <= courseData.par(i, i, players[playerID - 1].sex))) {
				// A won hole collects itself plus every carried hole; a halved hole 1 followed by
				// a win on hole 2 yields 2.
				result = result + carry + 1;
				carry = 0;	//reset carryover
			}
			else if (carryover) {
				// A hole halved, or with parToWin no one at par or better, carries one more
				// skin to the next hole; any other loss drops the carry.
				if (tie || computeGamePoints(i, i, playerID, true, handicap[playerID - 1]) == lowestOther || parToWin && !someParOrBetter)
					carry++;
				else
					carry = 0;
			}
		}
		if (endHole == 18 && carry > 0 && carryPlayer == playerID)	// remaining carryover goes to carryPlayer
			result += carry;
		return result;
	}	
	
	/**
	 * Treats players 1-2 and 3-4 as two sides, each scored per hole by its better (lower) net
	 * value. Holes the chosen side wins outright are counted, and halved holes count for neither
	 * side. It reads players 1-4 and handicap[0..3], so four players must be present.
	 */
	public final int countNassauWins(int startHole, int endHole, int whichGame, int[] handicap)
	{
		int result = 0;
		int[] nassauPts = new int[4];
		for (int i = startHole; i <= endHole; i++) {
			int j;
			for (j = 0; j < 4; j++)
				nassauPts[j] = computeGamePoints(i, i, j + 1, true, handicap[j]);
			if (nassauPts[0] > nassauPts[1]) nassauPts[0] = nassauPts[1];
			if (nassauPts[2] > nassauPts[3]) nassauPts[2] = nassauPts[3];
			// whichGame 1 or 2 counts holes won by players 1-2, and 3 or above counts holes won by
			// players 3-4.
			if (whichGame < 3 && nassauPts[0] < nassauPts[2]) result++;
			if (whichGame > 2 && nassauPts[2] < nassauPts[0]) result++;
		}
		return result;
	}

	public final void save(boolean force, boolean ultimate)
	{
		// Writes only when something changed, unless force or ultimate forces the write.
		if (!(dirty || force || ultimate)) return;
		StringBuffer output = new StringBuffer(100);
		serialize(output);
		byte[] data = output.toString().getBytes();
		try {
			// A final save of a round not yet known to be stored first searches by startTime. A
			// round already in the store is then overwritten instead of added twice.
			if (recordId == -1 && ultimate)
				recordId = findRecordId(startTime, 0, 0);
			// The second argument creates the store when absent.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			try {
				if (recordId == -1) {
					recordId = rs.addRecord(data, 0, data.length);
				}
				else {
					rs.setRecord(recordId, data, 0, data.length);
				}
			} finally {
				// The store is closed even when the write throws.
				rs.closeRecordStore();
			}
			dirty = false;
		} catch (RecordStoreException rse) {
			// On failure dirty stays set, so a later save retries.
			card.showAlert(3, null);
		}
	}

	private void serialize(StringBuffer sb)
	{
		// Four header fields: roundDate, startTime, playerCount and courseKey. findRecordId relies
		// on exactly this order.
		sb.append(roundDate).append('\n');
		sb.append(startTime).append('\n');
		sb.append(playerCount).append('\n');
		sb.append(courseData.courseKey).append('\n');
		for (int i = 0; i < playerCount; i++) {
			sb.append(players[i].lastModified).append('\n');
			sb.append(players[i].roundHandicap).append('\n');
			sb.append(players[i].courseHandicap).append('\n');
			sb.append(players[i].teeIndex).append('\n');
			// Each hole writes seven fields, 126 per player, which is the count findRecordId
			// skips.
			for (int j = 0; j < 18; j++) {
				sb.append(players[i].strokes[j]).append('\n');
				sb.append(players[i].putts[j]).append('\n');
				sb.append(players[i].fairways[j]).append('\n');
				sb.append(players[i].saves[j]).append('\n');
				sb.append(players[i].penalties[j]).append('\n');
				sb.append(players[i].clubs[j]).append('\n');
				// Placeholder that parseFrom reads and discards, keeping seven fields per hole.
				sb.append(-1).append('\n');
			}
		}
		sb.append(GAME_COUNT).append('\n');
		for (int k = 0; k < GAME_COUNT; k++) {
			sb.append(gameStakes[k]).append('\n');
			sb.append(gameFlags[k]).append('\n');
			sb.append(gameSettings[k]).append('\n');
		}
		// Mirrors parseFrom, which reads the carry player and per-hole bets only when the game
		// count is positive.
		if (GAME_COUNT > 0) {
			sb.append(carryPlayer).append('\n');
			for (int l = 0; l < 18; l++) {
				sb.append(longestDrives[l]).append('\n');
				sb.append(greenies[l]).append('\n');
				sb.append(presses[l]).append('\n');
			}
		}
		for (int m = 0; m < playerCount; m++) {
			sb.append(players[m].kind).append('\n');
		}
		sb.append(gameMode).append('\n');
		// Carriage returns stand in for newlines, so the notes stay a single field; parseFrom
		// converts them back.
		sb.append(notes.replace('\n', '\r')).append('\n');
		sb.append(entries.size()).append('\n');
		// Twelve fields per entry, with putt written as 1 or 0.
		for (int m = 0; m < entries.size(); m++) {
			PlayerInfo entry = (PlayerInfo)entries.elementAt(m);
			sb.append(entry.hole).append('\n');
			sb.append(entry.shotNumber).append('\n');
			sb.append(entry.club).append('\n');
			sb.append(entry.landing).append('\n');
			sb.append(entry.direction).append('\n');
			sb.append(entry.penalties).append('\n');
			sb.append(entry.distance).append('\n');
			if (entry.putt)
				sb.append("1\n");
			else
				sb.append("0\n");
			sb.append(entry.latitude).append('\n');
			sb.append(entry.longitude).append('\n');
			sb.append(entry.lastLatitude).append('\n');
			sb.append(entry.lastLongitude).append('\n');
		}
	}	

	public final void submitRound(boolean publish, String notes)
	{
		StringBuffer output = new StringBuffer(200);
		// Upload header: player id, the notes argument (not the notes field) and the publish flag.
		// These come before the stored round text, which is followed by course fields and each
		// player's own fields.
		output.append(card.myPlayerId).append('\n');
		output.append(notes).append('\n');
		if (publish)
			output.append(1);
		else
			output.append(0);
		output.append('\n');
		serialize(output);
		courseData.writeFields(output);
		for (int i = 0; i < playerCount; i++)
			players[i].appendTo(output);
		card.httpPoster = new ScoreUploader(card, "Sending Round", "sendround60.php", output.toString());
		// The upload runs on its own thread; card.httpPoster keeps the uploader reachable.
		new Thread(card.httpPoster).start();
	}

	public final void loadRecord(int recId)
	{
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			try {
				int recLen = rs.getRecordSize(recId);
				// The record is read into the shared static MScoreCard.dataBuffer, which must hold
				// the whole record; only recLen bytes are parsed.
				rs.getRecord(recId, MScoreCard.dataBuffer, 0);
				RecordReader reader = new RecordReader(MScoreCard.dataBuffer, recLen);
				roundDate = Long.parseLong(reader.readField());	//roundDate
				startTime = Long.parseLong(reader.readField());	//startTime
				recordId = recId;
				// Rewinds so that parseFrom reads the whole record from its first field.
				reader.position = 0;
				parseFrom(reader);
				// parseFrom set only the keys, so the course and the players are loaded here from
				// those keys.
				courseData.load(courseData.courseKey, roundDate);
				for (int j = 0; j < playerCount; j++)
					players[j].load(null, players[j].lastModified);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
		// Runs even when the store could not be read, so holeAdjusted always reflects the current
		// strokes.
		computeAdjustedScores(0);
	}

	public final void parseFrom(RecordReader reader)
	{
		roundDate = Long.parseLong(reader.readField());	//roundDate
		startTime = Long.parseLong(reader.readField());	//startTime
		playerCount = Integer.parseInt(reader.readField());
		// Replaces the course and each used player slot with new objects; only their keys and
		// round data come from the record.
		courseData = new Course(card, 0);
		courseData.courseKey = Long.parseLong(reader.readField());
		for (int j = 0; j < playerCount; j++) {
			players[j] = new Player(null, card);
			players[j].lastModified = Long.parseLong(reader.readField());
			players[j].roundHandicap = Short.parseShort(reader.readField());
			players[j].courseHandicap = Byte.parseByte(reader.readField());
			players[j].teeIndex = Byte.parseByte(reader.readField());
			for (int k = 0; k < 18; k++) {
				players[j].strokes[k] = Byte.parseByte(reader.readField());
				players[j].putts[k] = Byte.parseByte(reader.readField());
				players[j].fairways[k] = Byte.parseByte(reader.readField());
				players[j].saves[k] = Byte.parseByte(reader.readField());
				players[j].penalties[k] = Byte.parseByte(reader.readField());
				players[j].clubs[k] = reader.readField();
				// A club of one digit or starting with two digits is taken as an index into
				// HoleInfoScreen.clubCodes.
				if (players[j].clubs[k].length() > 0 && Character.isDigit(players[j].clubs[k].charAt(0))) {
					if (players[j].clubs[k].length() == 1 || players[j].clubs[k].length() > 1 && Character.isDigit(players[j].clubs[k].charAt(1)))
						players[j].clubs[k] = HoleInfoScreen.clubCodes[Integer.parseInt(players[j].clubs[k])];
				}
				Byte.parseByte(reader.readField());	//unused field
			}
		}
		// Each later section is read only while fields remain. A record that ends early leaves the
		// remaining sections at their current values.
		if (!reader.atEnd()) {
			int gameCount = Byte.parseByte(reader.readField());
			if (gameCount > 0) {
				for (int k = 0; k < gameCount; k++) {
					// Copies exactly four flag characters, so the stored flag field must be at
					// least four long.
					gameStakes[k] = Short.parseShort(reader.readField());			reader.readField().getChars(0, 4, gameFlags[k], 0);
					String s;
					(s = reader.readField()).getChars(0, s.length(), gameSettings[k], 0);
				}
				carryPlayer = Byte.parseByte(reader.readField());
				for (int l = 0; l < 18; l++) {
					longestDrives[l] = Byte.parseByte(reader.readField());
					greenies[l] = Byte.parseByte(reader.readField());
					presses[l] = Byte.parseByte(reader.readField());
				}
			}
		}
		if (!reader.atEnd()) {
			for (int m = 0; m < playerCount; m++)
				players[m].kind = Byte.parseByte(reader.readField());
		}
		if (!reader.atEnd())
			gameMode = Byte.parseByte(reader.readField());
		if (!reader.atEnd())
			notes = reader.readField();
		// Reverses serialize's swap of newlines for carriage returns.
		if (notes == null)
			notes = "";
		else
			notes = notes.replace('\r', '\n');
		if (!reader.atEnd()) {
			int entryCount = Integer.parseInt(reader.readField());
			// Entries are appended to the existing vector.
			for (int k = 0; k < entryCount; k++) {
				int hole = Integer.parseInt(reader.readField());
				int shotNumber = Integer.parseInt(reader.readField());
				PlayerInfo entry = new PlayerInfo(hole, shotNumber);
				entry.club = reader.readField();
				entry.landing = Integer.parseInt(reader.readField());
				entry.direction = Integer.parseInt(reader.readField());
				entry.penalties = Integer.parseInt(reader.readField());
				entry.distance = Integer.parseInt(reader.readField());
				entry.putt = Integer.parseInt(reader.readField()) > 0;
				entry.latitude = Double.parseDouble(reader.readField());
				entry.longitude = Double.parseDouble(reader.readField());
				entry.lastLatitude = Double.parseDouble(reader.readField());
				entry.lastLongitude = Double.parseDouble(reader.readField());
				entries.addElement(entry);
			}
		}
	}
	
	public final void setDate(long date)
	{
		this.roundDate = date;
		if (courseData != null) {
			ScoreRecord record = null;
			CourseVersion version = null;
			// Cleared so that the loops below can tell whether a match has already been taken.
			courseData.currentRecord = null;
			courseData.currentVersion = null;
			// Takes the first record whose validFrom is at or before date, so the list is assumed
			// newest first; if none matches, the last (oldest) record is used, or null for an
			// empty list.
			for (int i = 0; i < courseData.records.size(); i++) {
				record = (ScoreRecord)courseData.records.elementAt(i);
				if (courseData.currentRecord == null && date >= record.validFrom)
					courseData.currentRecord = record;
			}
			if (courseData.currentRecord == null) courseData.currentRecord = record;
			for (int i = 0; i < courseData.versions.size(); i++) {
				version = (CourseVersion)courseData.versions.elementAt(i);
				if (courseData.currentVersion == null && date >= version.validFrom)
					courseData.currentVersion = version;
			}
			// Versions follow the same first-match and oldest-fallback rule as records.
			if (courseData.currentVersion == null) courseData.currentVersion = version;
		}
	}
	
	public static void deleteRecord(int recId)
	{
		// Negative ids, such as an unsaved round's -1, are ignored. Store errors are dropped
		// silently.
		if (recId < 0) return;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			rs.deleteRecord(recId);
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		}
	}

	/**
	 * Matches on startTime first, then on the fourth field (course courseKey) against courseKey,
	 * then on each player's lastModified against playerLastModified. Zero or negative keys never match.
	 */
	public static int findRecordId(long startTime, long playerLastModified, long courseKey)
	{
		try {
			int recLen;
			int recId;
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			// Records are visited in enumeration order, and the first record to match any key is
			// returned. The result is -1 when none matches or the store cannot be opened.
			RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);
			while (rEnum.hasNextElement()) {
				recId = rEnum.nextRecordId();
				rs.getRecord(recId, MScoreCard.dataBuffer, 0);
				recLen = rs.getRecordSize(recId);
				RecordReader reader = new RecordReader(MScoreCard.dataBuffer, recLen);
				Long.parseLong(reader.readField());	//roundDate
				long storedStartTime = Long.parseLong(reader.readField());	//startTime
				if (startTime == storedStartTime) {
					rs.closeRecordStore();
					return recId;
				}
				int playerCount = Integer.parseInt(reader.readField());
				long storedCourseKey = Long.parseLong(reader.readField());
				if (courseKey == storedCourseKey && courseKey > 0) {
					rs.closeRecordStore();
					return recId;
				}
				for (int j = 0; j < playerCount; j++) {
					long storedLastModified = Long.parseLong(reader.readField());
					if (storedLastModified == playerLastModified && playerLastModified > 0) {
						rs.closeRecordStore();
						return recId;
					}
					// Skips roundHandicap, courseHandicap and teeIndex, then the 126 hole fields,
					// to reach the next player's lastModified.
					Short.parseShort(reader.readField());
					Short.parseShort(reader.readField());
					Short.parseShort(reader.readField());
					for (int i = 0; i < 126; i++)
						reader.readField();
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		}
		return -1;
	}

	public final int getGameMode(int game)
	{
		int result = 0;
		// A non-digit flag yields mode 0, which getHandicap treats as no handicap.
		if (Character.isDigit(gameFlags[game][0]))
			result = Character.digit(gameFlags[game][0], 10);
		return result;
	}
	
	/**
	 * player is 1-based. Mode 1 gives the full course handicap, and mode 2 gives strokes off the
	 * lowest enabled player (course handicaps 12, 8 and 20 give 4, 0 and 12). Mode 3 gives the
	 * fixed two-digit value stored for that player, so "14" gives 14; any other mode gives 0.
	 */
	public final int getHandicap(int game, int player)
	{
		player--;
		int mode = getGameMode(game);
		if (mode == 1) return players[player].courseHandicap;
		if (mode == 2) {
			int min = 100;
			for (int i = 0; i < playerCount; i++) {
				// Only enabled players among the first playerCount set the minimum; the queried
				// player need not be enabled.
				if (gameSettings[game][i] == '1' && players[i].courseHandicap < min) min = players[i].courseHandicap;
			}
			return players[player].courseHandicap - min;
		}
		if (mode == 3)
			return Character.digit(gameSettings[game][2 * player + 5], 10) * 10 + Character.digit(gameSettings[game][2 * player + 6], 10);
		return 0;
	}

	public final boolean hasStakes(int whichGame)
	{
		int firstGame = whichGame;
		int lastGame = whichGame;
		// -1 checks all games. A game has stakes when its stake is positive and at least one of
		// its five player slots is enabled, whether or not that slot holds a player.
		if (whichGame == -1) {
			firstGame = 0;
			lastGame = GAME_COUNT - 1;
		}
		for (int i = firstGame; i <= lastGame; i++) {
			for (int j = 0; j < 5; j++) {				
				if (gameSettings[i][j] == '1' && gameStakes[i] > 0) return true;
			}
		}
		return false;
	}
	
	public final int countGamePlayers(int whichGame)
	{
		int result = 0;
		for (int i = 0; i < playerCount; i++) {
			// Unlike hasStakes, only the first playerCount slots are counted.
			if (gameSettings[whichGame][i] == '1') result++;
		}
		return result;
	}
	
	public final PlayerInfo findEntry(int hole, int shotNumber)
	{
		for (int i = 0; i < entries.size(); i++) {
			PlayerInfo entry = (PlayerInfo)entries.elementAt(i);
			if (entry.hole == hole && entry.shotNumber == shotNumber)
				return entry;
		}
		return null;
	}

	public final void addEntry(PlayerInfo info)
	{
		// An existing entry for the same hole and shot is updated in place, and every field except
		// hole and shotNumber is overwritten.
		PlayerInfo entryFound = findEntry(info.hole, info.shotNumber);
		if (entryFound == null) {
			// An entry with every field empty is not stored; instead it bumps player 0's counter
			// at slot hole - 1, forced to at least 1.
			if (!(info.club.length() == 0 && info.landing == 0 && info.direction == 0 && info.penalties == 0 && info.distance <= 0 && info.latitude == 0 && info.longitude == 0 && info.lastLatitude == 0 && info.lastLongitude == 0 && !info.putt))
				entries.addElement(info);
			else {
				players[0].strokes[info.hole - 1]++;
				if (players[0].strokes[info.hole - 1] <= 0) players[0].strokes[info.hole - 1] = 1;
			}
		}	// if (entryFound == null)
		else {
			entryFound.club = info.club;
			entryFound.direction = info.direction;
			entryFound.landing = info.landing;
			entryFound.penalties = info.penalties;
			entryFound.latitude = info.latitude;
			entryFound.longitude = info.longitude;
			entryFound.lastLatitude = info.lastLatitude;
			entryFound.lastLongitude = info.lastLongitude;
			entryFound.distance = info.distance;
			entryFound.putt = info.putt;
		}
		// Player 1's club and fairway for the hole are derived from the first shot only.
		if (info.shotNumber == 1 && info.club.length() > 0)
			players[0].clubs[info.hole - 1] = info.club;
		if (info.shotNumber == 1 && (info.landing > 0 || info.direction > 0)) {
			// A first-shot landing of 1-3, or no landing with direction 5, stores fairway value 5,
			// which countGameWins mode 12 counts as a hit. Any other direction except 5 is stored
			// as given.
			if (info.landing > 0 && info.landing <= 3 || info.landing == 0 && info.direction == 5)
				players[0].fairways[info.hole - 1] = 5;
			else if (info.direction != 5)
				players[0].fairways[info.hole - 1] = (byte)info.direction;
			players[0].clubs[info.hole - 1] = info.club;
		}
	}
	
	public final void removeEntry(int hole, int shotNumber)
	{
		PlayerInfo entry;
		// The renumbering below runs even when no entry was found.
		if ((entry = findEntry(hole, shotNumber)) != null)
			entries.removeElement(entry);
		for (int i = 0; i < entries.size(); i++) {
			// After removal, later shot numbers of the same hole shift down by one to stay
			// contiguous.
			if ((entry = (PlayerInfo)entries.elementAt(i)).hole == hole && entry.shotNumber > shotNumber)
				entry.shotNumber--;
		}
	}
	
	// fills holeAdjusted with each hole's strokes, capped by handicap; capped holes are stored negated
	public final void computeAdjustedScores(int player)
	{
		int firstPlayer = 0;
		// player 0 recomputes all players; player > 0 (1-based) recomputes only that player.
		int lastPlayer = playerCount - 1;
		if (player > 0) firstPlayer = lastPlayer = player - 1;
		// Above the threshold, each hole is capped at par + capOverPar on holes whose stroke index
		// is within strokeHoles, and one less elsewhere. Course handicap 10 caps index 1-10 at
		// par+2 and the rest at par+1; 22 caps index 1-4 at par+3 and the rest at par+2; 0 or
		// below caps at par+1.
		if (roundDate >= 201004010000L) {
			for (int k = firstPlayer; k <= lastPlayer; k++) {
				int capOverPar = 1, strokeHoles = 18;
				if (players[k].courseHandicap > 18) {
					capOverPar = 3;
					strokeHoles = players[k].courseHandicap - 18;
				}
				else if (players[k].courseHandicap > 0) {
					capOverPar = 2;
					strokeHoles = players[k].courseHandicap;
				}
				for (int m = 0; m < 18; m++) {
					int strokes = players[k].strokes[m];
					byte hcap = courseData.holeHandicap(m + 1, players[k].sex);
					byte base = courseData.holePar(m + 1, players[k].sex);
					int max = base + capOverPar - 1;
					if (hcap > 0 && hcap <= strokeHoles) max = base + capOverPar;
					// Unplayed holes are also stored as the negated cap. For example, a par-4 hole
					// at index 3 with handicap 10 has a cap of 6, so a score of 8 becomes -6.
					if (strokes <= 0 || strokes > max)
						players[k].holeAdjusted[m] = (byte)-max;
					else
						players[k].holeAdjusted[m] = (byte)strokes;
				}
			}
		}
		else
		{
			for (int k = firstPlayer; k <= lastPlayer; k++) {
				int strokeHoles = 0;
				int capOverPar = 2;
				int holesAtCap = 0;
				byte sex = players[k].sex;
				if (players[k].courseHandicap > 18) {
					strokeHoles = players[k].courseHandicap - 18;
					capOverPar = 3;
				}
				else if (players[k].courseHandicap > 0)
					strokeHoles = players[k].courseHandicap;
				for (int m = 0; m < 18; m++) {
					int strokes = players[k].strokes[m];
					// The older rule first counts holes at or beyond the cap where gross points
					// are still positive, meaning the handicap strokes cover them. Each such hole
					// uses up one of the strokeHoles allowance.
					if (strokes - courseData.holePar(m + 1, sex) >= capOverPar && computeGamePoints(m + 1, m + 1, k + 1, false, players[k].courseHandicap) > 0)
						holesAtCap++;
				}
				int remaining = strokeHoles - holesAtCap;
				for (int m = 0; m < 18; m++) {
					int strokes = players[k].strokes[m];
					players[k].holeAdjusted[m] = (byte)strokes;
					// The remaining allowance is given out in hole order, 1 to 18, not by stroke
					// index. Uncovered holes at or over the cap, or holding -2, are capped at par
					// + capOverPar while the allowance lasts and at one stroke less after it runs
					// out.
					if ((strokes - courseData.holePar(m + 1, sex) >= capOverPar || strokes == -2) && computeGamePoints(m + 1, m + 1, k + 1, false, players[k].courseHandicap) <= 0) {
						if (remaining-- > 0) {
							if (strokes - courseData.holePar(m + 1, sex) > capOverPar || strokes == -2)
								players[k].holeAdjusted[m] = (byte)-(courseData.holePar(m + 1, sex) + capOverPar);
						}
						else
							players[k].holeAdjusted[m] = (byte)-(courseData.holePar(m + 1, sex) + capOverPar - 1);
					}
				}	// for (int m = 0; m < 18; m++)
			}
		}
	}

}
