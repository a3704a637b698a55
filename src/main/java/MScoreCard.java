/*
 * Runs the golf scorecard MIDlet. It loads a newline-delimited settings record, upgrades older
 * stored data the first time a newer settings format is seen, and drives its lists, forms and
 * alerts through a single CommandListener. The integer screenState records which screen is
 * showing, and commandAction dispatches on it together with the command and the displayable that
 * fired it. Server work is handed to ScoreUploader threads; their replies come back through
 * receiveHttpResponse, which parses the reply by its numeric prefix and builds the next screen.
 * chooseScreen, nextScreen and httpPoster are shared by most methods and overwritten as screens
 * change, so the order of calls matters.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Also serves as the RecordComparator passed to record enumerations, so compare decides the sort
 * order of those stored records.
 */
public class MScoreCard extends MIDlet implements CommandListener, RecordComparator {

	/**
	 * Written into every settings record as its format version and compared with the server's
	 * latest version; startApp reads the stored value back to decide which data upgrades to run.
	 */
	public short versionNumber = 601;
	public String versionStr = "6.0";
	/**
	 * Highest version number reported in server replies, persisted in settings; the main menu
	 * offers an upgrade once per session when it exceeds versionNumber.
	 */
	public short latestVersionNumber;
	public String latestVersionStr;
	public boolean upgradeAsked = false;
	public String url = "http://www.golfrounds.example:80/golfrounds/m/";
	/**
	 * Fourteen key codes persisted as integers by saveSettings; startApp reads back as many
	 * entries as the stored count says.
	 */
	public char[] keyMapping = new char[14];
	public SplashCanvas splashScreen = null;
	public String key = "";
	/**
	 * License level. 0 makes send and download commands show alert 1 instead, 1 is set when a key
	 * is registered, and 3 comes with the TEID trial setup.
	 */
	public byte version = 0;
	public String email = "";
	public String password = "";
	public long myPlayerId = -1;
	public byte savePassword = 1;
	/**
	 * Values below 1000 count the remaining trial launches, larger values are a deadline in epoch
	 * milliseconds, and -1 marks an expired trial.
	 */
	public long expiryDate;
	private boolean unusedFlag = false;
	public boolean fullScreen = false;	
	public Image listImage = null;	
	
	public final double yardsMultiplier = 1.093613;
	public final double mileMultiplier = 0.621371;
	public final double feetMultiplier = 3.28084;
	public int ComPort = 7;
	public int GpsType = 0; // 0: auto select, 1: Location API, 2: Bluetooth
	private String loginName = "";
	public boolean isNokiaDevice = false;
	public boolean isTouchDevice = false;
	public short deviceType = 0;
	public int choiceGroupType = Choice.POPUP;
	public ScoreEntryCanvas GPSCanvas = null;
	/**
	 * Record id of the single settings record; -1 until it is read or first written, which makes
	 * saveSettings add a record instead of replacing one.
	 */
	public int rsId = -1;
	private Form currentForm = null;
	/**
	 * Shared read buffer for record store loads; getRecord throws ArrayIndexOutOfBoundsException
	 * for a record longer than its 8000 bytes.
	 */
	public static byte[] dataBuffer = new byte[8000];
	public int screenWidth = 0;
	public byte chunk = 0;
	/**
	 * Clock offset in tenths of an hour, from -120 to 125 in steps of 5, so 15 means one and a
	 * half hours. getDateStr multiplies it by 360000 ms, which is six minutes per unit.
	 */
	public int timeZoneDiff = 0;
	public byte defaultScreen = 0;
	public byte showLockMenu = 1;
	public byte holeViewNavigation = 0;
	public String WAPGatewayIP = "";
	public String WAPGatewayAPN = "";
	public String WAPGatewayPort = "";
	public int bbInternetConnection = 1;
	/**
	 * Index 0 is the unit (-1 until chosen, 0 yards, 1 meters), 1 the font choice, 2 extra row
	 * height, 5 to 17 the visible field flags, and 20 holds the inverse of the Select menu flag.
	 * The array length fixes how many values are saved and loaded.
	 */
	public byte[] displayOptions = new byte[] {-1,0,0,0,0,1,1,1,1,1,1,1,1,1,1,0,0,1,0,0,0}; // first one is metric, second one is font size
        LocationTracker gpsReceiver = null; 
        
		
		Command selectCommand = new Command("Select", Command.SCREEN,0);
		Command unlockCommand = new Command("Unlock", Command.BACK,0);
		Command okCommand = new Command("",Command.OK,1);
		Command yesCommand = new Command("Yes", Command.OK,1);

		Command selectItemCommand = new Command("Select",Command.ITEM,1);
		private Command showCommand = new Command("Show", Command.SCREEN,1); 
		Command saveCommand = new Command("Save", Command.SCREEN,2);
		private Command editCommand = new Command("Edit", Command.SCREEN,2);
		Command changeViewCommand = new Command("Change View", Command.SCREEN, 2);
		Command holeViewCommand = new Command("Hole View", Command.SCREEN, 2);
		Command lockKeysCommand = new Command("Lock Keys", Command.SCREEN,3);
		Command statisticsCommand = new Command("Statistics", Command.SCREEN,6);
		Command gpsCommand = new Command("GPS", Command.SCREEN,6);
		Command sidegamesCommand = new Command("Sidegames", Command.SCREEN,7);
		Command scorecardCommand = new Command("Scorecard", Command.SCREEN,8);
		Command shotTrackingCommand = new Command("Shot Tracking", Command.SCREEN,9);
		private Command newCommand = new Command("New", Command.SCREEN,10);
		Command showAdjustedScoreCommand = new Command("Show Adjusted Score", Command.SCREEN,11);
		Command showGrossScoreCommand = new Command("Show Gross Score", Command.SCREEN,11);
		Command editPlayersCommand = new Command("Edit Players", Command.SCREEN,13);
		private Command downloadCommand = new Command("Download", Command.SCREEN,14);
		Command sendCommand = new Command("Send", Command.SCREEN,15);
		Command settingsCommand = new Command("Settings", Command.SCREEN,16);
		Command deleteCommand = new Command("Delete", Command.SCREEN,20);
		Command noCommand = new Command("",Command.CANCEL,29);
		Command backCommand = new Command("Back",Command.BACK,30);
		Command quitCommand = new Command("Quit",Command.BACK,31);
		Command cancelCommand = new Command("Cancel",Command.CANCEL,50);
		Command exitCommand = new Command("Exit", Command.EXIT,51);
				
		/**
		 * Copied from displayOptions[1] at construction and again after settings load; 0 keeps the
		 * default list font, any other value n uses ScoreEntryCanvas.fonts[n-1].
		 */
		byte fontSize = displayOptions[1];
		/**
		 * Identifies the active screen, for example 0 main menu, 1 courses, 8 players, 11 tee
		 * choice, 12 rounds, 15 to 17 server lists, 20 own profile choice, 21 settings menu, 22 to
		 * 28 settings screens, 33 tools and 40 to 42 pending confirmations. A negative value means
		 * a login form is waiting and the saved state is its absolute value.
		 */
		int screenState;
		public byte timerCloseSplash = 0;
                /**
                 * 1 while a course is being picked for a new round; players screens treat values
                 * above 1 as part of round setup and 0 as plain browsing.
                 */
                public byte newRound = 0;
		/**
		 * Offset of the first server record in the current 50-record page; it moves by 50 on Next
		 * and Prev and is sent with each list request.
		 */
		private short pageOffset = 0;
		private String searchCity;
		private String searchCountry;
		private String searchCourseName;
		private String searchState;

		//MIDlet variables
		public RecordListScreen chooseScreen;
		/**
		 * Non-null while a progress alert is showing; receiveHttpResponse and Cancel reset it so
		 * the next showProgress builds a fresh alert.
		 */
		public Alert progressForm;
		/**
		 * Screen to return to when a confirmation, alert or sub-screen closes; many handlers
		 * overwrite it before showing a new screen.
		 */
		public Displayable nextScreen;
		/**
		 * Request currently in flight; kept across the login prompt so it can be restarted with
		 * new credentials, and cleared when its reply arrives.
		 */
		public ScoreUploader httpPoster;
		public Display display = null;
		public int currentPlayer;
		public GameRound game;
    

    /**
     * Sets the listener before adding the command; calling it again on the same form just sets the
     * same listener again.
     */
    public void addFormCommand(Form form, Command command, CommandListener listener){
    	form.setCommandListener(listener);
    	form.addCommand(command);
    }

    /**
     * Rounds half up by looking only at the first decimal digit. For 109.3613 the digit is 3,
     * giving 109; for 137.56 it is 5, giving 138.
     */
    public int roundNumber (double value) {
        int round = (int)value;
        double decimalDigits = value - round;
        decimalDigits *= 10;
        int firstDecimal = (int)decimalDigits;		
    	if (firstDecimal >= 5) round++;
        return round; 
    }

    /**
     * Example: 100 meters times 1.093613 is 109.3613, which roundNumber turns into 109 yards.
     */
    public int metersToYards (int meters) {
    	return roundNumber(meters * yardsMultiplier);
    }
    
    /**
     * Example: 150 yards divided by 1.093613 is about 137.16, which rounds to 137 meters.
     */
    public int yardsToMeters (int yards) {
    	return roundNumber(yards / yardsMultiplier);
    }
    
    /**
     * Gives every item its own row, aligned top-left, so forms read as a vertical list.
     */
    public void SetFormLayout (Form form) {
    	for (int i=0;i<form.size();i++) {
    		Item item = form.get(i);
    		item.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_TOP|Item.LAYOUT_LEFT);    		
    	}
    }	
    
	/**
	 * Loads settings, applies the trial rules, detects device traits, runs any data upgrades that
	 * the stored format version calls for, saves settings in the current format and schedules
	 * StartupTask while the splash screen shows.
	 */
	public void startApp() {	
		// startApp can run again after a pause, and this check limits the initialization to the
		// first call.
		if (display == null) {
			display = Display.getDisplay(this);
			short oVersion = 0;

			try {
				RecordStore rs;
				// Opened with create set to true, so a first run gets an empty store and falls
				// into the defaults branch below.
				rs = RecordStore.openRecordStore("settings",true);
				
				//Initialize system
				if (rs.getNumRecords() > 0) {
					RecordEnumeration re;
					re = rs.enumerateRecords(null,null,false);
					// The store holds a single settings record, so the first id from the
					// enumeration is the one to read and, later, to overwrite.
					rsId = re.nextRecordId();				
					rs.getRecord(rsId,dataBuffer,0);
					RecordReader reader = new RecordReader(dataBuffer,rs.getRecordSize(rsId));
					// Fields must be read in the order saveSettings writes them: version, email,
					// key, expiry and password come first, followed by the format version.
					version = Byte.parseByte(reader.readField());
					email = reader.readField();	
					key = reader.readField();	
					if (version == 3) key = "3";
					expiryDate = Long.parseLong(reader.readField());	
					password = reader.readField();
					// A failed or missing format field leaves oVersion at 0, which makes every
					// upgrade block below run.
					try {	
						oVersion = Short.parseShort(reader.readField());
						// Display options exist only in records written by format 300 or later;
						// older records keep the array defaults.
						if (oVersion >= 300) {
							for (int i = 0; i < displayOptions.length; i++) {
								displayOptions[i] = Byte.parseByte(reader.readField());
							}
						}
						fontSize = displayOptions[1];
						ScoreEntryCanvas.lineSpacing = displayOptions[2];
					} catch (Exception e) {}
					// Each later group of fields is read only while the reader has data left, so
					// records written by older formats load with defaults for the groups they
					// lack.
					if (!reader.atEnd()) {
						WAPGatewayIP = reader.readField();						
						if (WAPGatewayIP == null) WAPGatewayIP = "";
						WAPGatewayAPN = reader.readField();						
						if (WAPGatewayAPN == null) WAPGatewayAPN = "";
						bbInternetConnection = Byte.parseByte(reader.readField());
						chunk = Byte.parseByte(reader.readField());
					}
					if (!reader.atEnd()) {
						byte devType = Byte.parseByte(reader.readField());
						if (deviceType > 0) {
							deviceType = devType;
							if (deviceType != 1 && deviceType != 2) {
								deviceType = 1;
							}
						}
					}
					if (!reader.atEnd()) {
						savePassword = Byte.parseByte(reader.readField());					
					}
					if (!reader.atEnd()) {
						myPlayerId = Long.parseLong(reader.readField());					
					}	
					if (!reader.atEnd()) {
						timeZoneDiff = Integer.parseInt(reader.readField());
						defaultScreen = Byte.parseByte(reader.readField());	
						holeViewNavigation = Byte.parseByte(reader.readField());	
						showLockMenu = Byte.parseByte(reader.readField());	
					}	
					if (!reader.atEnd()) {
						WAPGatewayPort = reader.readField();						
						if (WAPGatewayPort == null) WAPGatewayPort = "";
					}		
					if (!reader.atEnd()) {
						ComPort = Integer.parseInt(reader.readField());
					}		
					if (!reader.atEnd()) {
						// The stored count decides how many key codes are read into the 14-slot
						// array.
						int keyMappingCount = Integer.parseInt(reader.readField());					
						for (int i = 0; i < keyMappingCount; i++) {
							keyMapping[i] = (char) Integer.parseInt(reader.readField());
						}
					}		
					if (!reader.atEnd()) {
						GpsType = Integer.parseInt(reader.readField());
					}	
					if (!reader.atEnd()) {
						latestVersionNumber = Short.parseShort(reader.readField());
						latestVersionStr = reader.readField();
					}				
					rs.closeRecordStore();
				}
				else {
					// First run with no settings: 16 means the trial is limited to a count of
					// launches rather than a date.
					expiryDate = 16;	
					String TEID = getAppProperty("TEID");								
					if (TEID != null && TEID.startsWith("")) {
						// 86400000 ms is one day; multiplied by 30 it gives 2592000000 ms, a
						// 30-day trial for this setup.
						expiryDate = 86400000;				
						expiryDate *= 30;				
						version = 3;
						key = "3";			
					}
					// Only values of 1000 or more become a deadline: the duration plus the current
					// time, minus one millisecond.
					if (expiryDate > 1000) {
						expiryDate = expiryDate + (new Date()).getTime() - 1 ;										
					}
				}			
			}
			catch (RecordStoreException rse) {
			}	
			
			//Mark the trial as expired
			if (expiryDate < 1000) {
				// Launch counter: each start uses one. A stored 16 becomes 15; once the count
				// falls below 0 it is pinned at -1, which marks the trial as expired.
				expiryDate--;	
				if (expiryDate < 0) expiryDate = -1;
			}
			else if ((new Date()).getTime() > expiryDate) {
				// A deadline in the past is replaced by the expired marker -1.
				expiryDate = -1;
			}
                       
			// The second argument is true for data written by formats before 500; the splash is
			// rebuilt with false after the upgrades below.
			splashScreen = new SplashCanvas(this, oVersion < 500);
			display.setCurrent(splashScreen);	
			
			//Initialize Phone info
			isNokiaDevice = System.getProperty("microedition.platform").toLowerCase().indexOf("nokia") >= 0;
			isTouchDevice = splashScreen.hasPointerEvents();
			//Disable line spacing on older version for touch devices
			if (oVersion < 600 && isTouchDevice) {
				// Records from formats before 600 have their line spacing reset to 0 on touch
				// devices, both in the saved options and on the canvas.
				displayOptions[2] = 0;
				ScoreEntryCanvas.lineSpacing = 0;
			}
            
			// Touch devices that are not Nokia get the list icon; the name gains the "2" prefix
			// inside loadImage.
			if (isTouchDevice && !isNokiaDevice) {
				listImage = loadImage("list.png", true);                        
			}
		
			// Upgrade for formats before 400: merges players whose names match, ignoring case, and
			// points their rounds at the surviving player.
			if (oVersion < 400) {
				//remove duplicate players
				try {
					RecordStore rs = RecordStore.openRecordStore(Player.STORE_NAME, false);		        
					// Sorted with compare; chooseScreen is still null at startup, so the
					// alphabetic branch applies and players with the same name sit next to each
					// other.
					RecordEnumeration re = rs.enumerateRecords(null,this,false);	
					String oldName = null;
					long oldId = -1;
					while (re.hasNextElement()) {
						int id = re.nextRecordId();
						int size = rs.getRecordSize(id); 
						rs.getRecord(id, dataBuffer, 0);
						RecordReader reader = new RecordReader(dataBuffer,size);		
						// Skips the first field; the second is the player name and the third is
						// lastModified, which serves as the player's id in rounds.
						reader.readField();
						String name = reader.readField().toLowerCase();
						long lastModified = Long.parseLong(reader.readField());
						// A duplicate name follows the previous record, whose id becomes oldId, so
						// this record is the one that is removed.
						if (oldName != null && oldName.equals(name)) {
							rs.closeRecordStore();
							// Every stored round that lists the duplicate's id is rewritten to use
							// oldId and saved again.
							rs = RecordStore.openRecordStore(GameRound.recordStoreName, true);
							re = rs.enumerateRecords(null,null, false);	
							while (re.hasNextElement()) {
								GameRound gr = new GameRound(this);
								gr.loadRecord(re.nextRecordId());	
								boolean write = false;
								for (int i = 0; i < gr.playerCount; i++) {
									if (gr.players[i].lastModified == lastModified) {
										gr.players[i].lastModified = oldId;
										write = true;
									}
								}
								if (write == true) {
									gr.save(true,false);
								}
							}
							rs.closeRecordStore();
							rs = RecordStore.openRecordStore(Player.STORE_NAME, false);	
							// After the delete the player enumeration is rebuilt from scratch, and
							// the name tracking is reset so the scan restarts cleanly.
							rs.deleteRecord(id);
							re = rs.enumerateRecords(null,this,false);
							oldName = null;
							oldId = -1;
						}				
						else {
							oldName = name;
							oldId = lastModified;
						}	
					}
					rs.closeRecordStore();
				}
				catch (Exception err) {}
			}    

			// Upgrade for formats before 500: round dates stored as epoch milliseconds become the
			// 12-digit number year, month, day, hour, minute.
			if (oVersion < 500) {
				//Convert round dates to the numeric date-time format
				try {
					RecordStore rs = RecordStore.openRecordStore(GameRound.recordStoreName, true);
					RecordEnumeration re = rs.enumerateRecords(null,null, false);	
					while (re.hasNextElement()) {
						GameRound gr = new GameRound(this);
						gr.loadRecord(re.nextRecordId());
						// Format -4 reads roundDate as milliseconds and prints the compact digits,
						// which parseLong turns back into a number.
						gr.roundDate = Long.parseLong(getDateStr(gr.roundDate, -4));
						gr.save(true,false);
					}
					rs.closeRecordStore();
				}
				catch (Exception err) {
					showAlert(0, "Error: " + err.getMessage());
				}
			}
			// Writing the record stores the current versionNumber as its format version, so the
			// upgrades above do not run again on the next start.
			saveSettings();

			// The splash shown during the upgrades used the older-data flag, so a plain one
			// replaces it.
			if (oVersion < 500) {
				splashScreen = new SplashCanvas(this, false);
				display.setCurrent(splashScreen);
			}
			splashScreen.enableCommands();

			// Licensed users get the timer flag for closing the splash.
			if (version == 1) {
				timerCloseSplash = 1;
			}

			// StartupTask runs once, 4000 ms after startup.
			StartupTask startupTask = new StartupTask(this);
			new Timer().schedule(startupTask, 4000);
		}
	}			      		

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * Each call builds a new implicit list, makes it the shared chooseScreen and sets screenState,
	 * so the caller must fill the list before showing it.
	 */
	public RecordListScreen newChooseScreen(int newScreenState, String title, CommandListener listener) {		
		chooseScreen = new RecordListScreen(this, title, List.IMPLICIT);
		chooseScreen.setCommandListener(listener);
		screenState = newScreenState;
		return chooseScreen;		
	}
	
	/**
	 * Applies the chosen font to every entry already in the list, so entries have to be added
	 * before this is called.
	 */
	public void showChooseScreen(Displayable newNextScreen) {		
		nextScreen = newNextScreen;			
		if (fontSize > 0) {
			for (int i = 0; i < chooseScreen.size(); i++) {
				chooseScreen.setFont(i, ScoreEntryCanvas.fonts[fontSize - 1]);
			}
		}
		display.setCurrent(chooseScreen);
	}
	

	/**
	 * The title differs only by whether a course is being picked for a new round; the two
	 * placeholder rows are followed by the stored courses.
	 */
	public void showCourses(long courseId) {
		if (newRound == 1) newChooseScreen(1, "Select Course", this);
		else newChooseScreen(1, "Courses", this);
	    chooseScreen.setFitPolicy(List.TEXT_WRAP_ON);
	    // Each placeholder also gets a -1 entry, so index 0 is New and index 1 is Download, and
	    // entries stays aligned with the rows that follow.
	    chooseScreen.append("<New Course>", listImage);
	    chooseScreen.entries.addElement(new Long(-1));
		chooseScreen.append("<Download>", listImage);
		chooseScreen.entries.addElement(new Long(-1));
	    chooseScreen.populate("courses", courseId);		
	    showChooseScreen(null);
	}
	

	/**
	 * Index 0 is the browsing mode with management commands; a positive index picks the player for
	 * that seat in a round.
	 */
	public void showPlayers(int currentPlayerIdx, long playerId, Displayable nextScr) {
		currentPlayer = currentPlayerIdx;
		newChooseScreen(8, "Players", this);
		if (currentPlayerIdx > 0) {
			chooseScreen.setTitle("Player " + currentPlayerIdx);
			chooseScreen.append("<New Player>", null);
			chooseScreen.append("<Download>", null);
			chooseScreen.entries.addElement(new Integer(-1));
		}
		chooseScreen.populate("players", playerId);
        // With no stored players only the placeholder rows remain, so the user can create or
        // download one.
        if (chooseScreen.size() == 0) {
        	chooseScreen.entries.addElement(new Integer(-1));
        	chooseScreen.append("<New Player>", null);
        	chooseScreen.append("<Download>", null);
        }
        else if (currentPlayerIdx == 0) {
        	// Browsing a non-empty list swaps Select for the management commands.
        	chooseScreen.removeCommand(selectCommand);
	        chooseScreen.addCommand(newCommand);		
	        chooseScreen.addCommand(editCommand);
	        chooseScreen.addCommand(downloadCommand);
	        chooseScreen.addCommand(sendCommand);
	        chooseScreen.addCommand(deleteCommand);        	
        }
		showChooseScreen(nextScr);
	}
	
	/**
	 * Leaving a round for the list stops any running GPS tracker first.
	 */
	public void showRounds(long roundId) {
		if (gpsReceiver != null) stopGPS();
		newChooseScreen(12, "Rounds", this);
		chooseScreen.populate(GameRound.recordStoreName, roundId);
		// A non-empty list gets the management commands; an empty one shows only New and Download
		// rows, which commandAction checks for by looking at an empty entries vector.
		if (chooseScreen.size() > 0) {
			chooseScreen.removeCommand(selectCommand);
			chooseScreen.addCommand(newCommand);
			chooseScreen.addCommand(downloadCommand);
			chooseScreen.addCommand(showCommand);
			chooseScreen.addCommand(sendCommand);
			chooseScreen.addCommand(deleteCommand);
		}
		else {
			chooseScreen.append("<New Round>", listImage);
			chooseScreen.append("<Download>", listImage);
		}
		showChooseScreen(null);
	}

	/**
	 * Builds the alert on the first call only; later calls just move the gauge until the alert is
	 * cleared.
	 */
	public void showProgress(String msg, int progress) {
		if (progressForm == null) {
			// Remembers where to return, unless a caller has already set a target.
			if (nextScreen == null) {
				nextScreen = display.getCurrent();
			}
			progressForm = new Alert(null, msg, null, null);
			try {
				// Alert.setIndicator throws IllegalArgumentException for a gauge it cannot accept;
				// in that case the alert is shown without a gauge.
				progressForm.setIndicator(new Gauge(null, false, 100, progress) );
			} catch (IllegalArgumentException e) { }
			progressForm.setTimeout(Alert.FOREVER);			
			progressForm.addCommand(cancelCommand);	
			progressForm.setCommandListener(this);
			display.setCurrent(progressForm);					
		}
		if (progressForm.getIndicator() != null)
			progressForm.getIndicator().setValue(progress);
	}	
		

	/**
	 * Before the menu itself, a player profile must be chosen (screen 20) and then a measure unit
	 * (screen 26); each of these returns that screen instead of the menu.
	 */
	protected final Displayable showMainMenu(int chosenIndex) {	
		splashScreen = null;
		// A negative myPlayerId means no profile has been claimed yet.
		if (myPlayerId < 0) {	
			newChooseScreen(0, null, this);
			chooseScreen.populate("players",0);
			Form form;
			if (chooseScreen.size() > 0) {
				form = new Form("Select Player Profile");
				form.append("Please select your own player profile below:");
	            ChoiceGroup options = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
	            // Choice indexes match the player list, and the extra last option creates a new
	            // profile; commandAction relies on that last position.
	            for (int i = 0; i < chooseScreen.size(); i++) {
	            	options.append(chooseScreen.getString(i), null);		
	            }
	            options.append("Create a new profile", null);
				form.append(options);
				addFormCommand(form, okCommand ,this);
				addFormCommand(form, exitCommand, this);
				display.setCurrent(form);
			}
			else {
				form = new PlayerEditForm(this, null, true);
				display.setCurrent(form);
			}
			screenState = 20;
			return form;
		}			

		// While the unit is still unset, a Yards or Meters list is shown; its index is stored
		// directly into displayOptions[0].
		if (displayOptions[0] == -1) {
			//metric? not set, then display choice screen
			newChooseScreen(0, "Measurement", this);
			chooseScreen.append("Yards", null);
			chooseScreen.append("Meters", null);
			chooseScreen.removeCommand(backCommand);
			screenState = 26;
			showChooseScreen(null);
			return chooseScreen;
		}
		else {		
			// The eight rows are matched by index in commandAction for screen 0, so their order
			// must not change.
			newChooseScreen(0, "mScorecard", this);
			chooseScreen.removeCommand(backCommand);
			chooseScreen.addCommand(exitCommand);	
			chooseScreen.append("New Round ", loadImage("newround.png", true));
			chooseScreen.append("Rounds ", loadImage("rounds.png", true));		
			chooseScreen.append("Courses ", loadImage("courses.png", true));
			chooseScreen.append("Players ", loadImage("players.png", true));		
			chooseScreen.append("Tools ", loadImage("tools.png", true));		
			chooseScreen.append("Settings ", loadImage("settings.png", true));
			chooseScreen.append("Help ", loadImage("help.png", true));
			chooseScreen.append("About ", loadImage("about.png", true));	
			// The caller passes the index of the section it is leaving, so the cursor returns to
			// that row.
			chooseScreen.setSelectedIndex(chosenIndex, true);
			showChooseScreen(null);		
			// Asked at most once per run, and screen 41 sends a No answer back to the main menu.
			if (latestVersionNumber > versionNumber && !upgradeAsked) {
				upgradeAsked  = true;
				screenState = 41;
				showConfirmation("Update Found", "There is a new version " + latestVersionStr + " available. Do you want to download and install it? \n\n" +
				"Please ensure that you have stored all the data you want to preserve to the server before installing.", this);
			}
			return chooseScreen;
		}
	}	


	/**
	 * Dispatches in a fixed order: first screen 19, then the Exit, No and Yes commands, then the
	 * current settings form, the progress alert and the shared list, and finally the search,
	 * profile, login and other forms, each chosen by screenState.
	 */
	public void commandAction(Command command, Displayable disp) {
		// Both answers on screen 19 leave it: No quits, any other command saves settings and opens
		// the main menu.
		if (screenState == 19) {
			if (command == noCommand) quit();
			else {
				saveSettings();
				showMainMenu(0);
			}
			return;
		}
			
		//Check for commands tied to screen			
		if (command == exitCommand) {	
			// Exit only asks; a later Yes while on screen 0 or 20 quits.
			showConfirmation("Exit mScorecard?", "Are you sure you want to exit?", this);
			return;
		}
		else if (command == noCommand) {		
			// No returns to the saved screen, and for the upgrade and course prompts it also
			// restores the state they interrupted.
			display.setCurrent(nextScreen);		
			if (screenState == 40) {
				screenState = 21;
				return;
			}
			else if (screenState == 41) {
				screenState = 0;
				return;
			}
			else if (screenState == 42) {
				screenState = 12;
				return;
			}
		}
		else if (command == yesCommand) {
			// Yes meaning depends on the screen: exit, delete round, delete player, download
			// course or install an update.
			if (screenState == 0 || screenState == 20) {
				quit();
				return;
			}
			else if (screenState == 12) {
				// Round entries hold Integer record ids, in the same order as the list rows.
				GameRound.deleteRecord((Integer) chooseScreen.entries.elementAt(chooseScreen.getSelectedIndex()));
				showRounds(0);
				return;
			}
			else if (screenState == 8) {
				// A player that still has rounds cannot be deleted; alert 4 reports this and the
				// list is left unchanged.
				Player player = new Player(chooseScreen.getString(chooseScreen.getSelectedIndex()), this);
				if (!player.delete()) {
					showAlert(4,null);
					return;
				}			
				showPlayers(0, 0, null);
				return;				
			}
			else if (screenState == 42) {
				// Downloads the server copy of the current round's course.
				display.setCurrent(nextScreen);		
				screenState = 12;
				downloadCourse(game.courseData.serverId);	
				return;
			}
			else if (screenState == 40 || screenState == 41) {
				// Restores the interrupted state, asks the platform to open the application
				// descriptor for installation, and then quits so the install can proceed.
				display.setCurrent(nextScreen);
				if (screenState == 40) 	screenState = 21;
				else screenState = 0;
				
				String jadUrl = "http://www.golfrounds.example/m/mScorecard.jad";
				try {			
					platformRequest(jadUrl);
					quit();
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}				
				return;
			}			
		} else if (screenState == 28 && disp == currentForm) {
			if (command == saveCommand) {
				// Numbers clubs from 1 across all groups in form order, so each form row
				// overwrites the repository slot with the same running index.
				int count = 0;
				ClubRepository clubList = ClubRepository.getInstance();
				// Save the clubs
				for (int i = 0; i < currentForm.size(); i++) {
				    // Group i becomes club number i+1, matching the Wedges, Woods, Irons and
				    // Hybrids order in settingsForm.
				    ChoiceGroup group = (ChoiceGroup) currentForm.get(i);
				    for (int j = 0; j < group.size(); j++) {
					count++;
					Option club = clubList.getClub(count);
					club.number = i+1;
					// Labels are built as title, " - ", value, so the first two characters give
					// the title and the text from index 5 onward gives the value; this holds only
					// for two-character titles.
					club.title = group.getString(j).substring(0, 2);
					club.value = group.getString(j).substring(5);
					club.selected = group.isSelected(j);
				    }
				}
				// the Putter stays after the clubs of the form
				clubList.clubCount = count + 1;
				ClubRepository.saveClubs();
			}
			//Return to the previous screen
			screenState = 33;
			// Cancel also lands here, discarding the edits and returning to the Tools list or the
			// saved screen.
			if (nextScreen != null) {
				display.setCurrent(nextScreen);
			} else {
				display.setCurrent(chooseScreen);
			}
			return;
		} else if (disp == currentForm) {
			if (command == saveCommand) {
				// Text fields are trimmed and cleared of line breaks before they are read, since
				// values are stored as newline-separated fields.
				checkFormFields(currentForm);
				if (screenState == 22) {
					String enteredEmail = ((TextField) currentForm.get(0)).getString();
					String enteredPassword = ((TextField) currentForm.get(1)).getString();
					String enteredKey = ((TextField) currentForm.get(2)).getString();
					// Returns -1 for a bad key, the current version for an empty entry that is
					// allowed, and 1 for a key that passes the check.
					byte licenseOk = checkLicense(enteredKey);
					if (licenseOk == -1) {
						showAlert(5,null);
						return;
					}
					email = enteredEmail;
					password = enteredPassword;
					// Registration runs only when the stored key changes; an empty entry for a
					// user already registered with key "100" counts as unchanged.
					if (licenseOk != 3 && !key.equals(enteredKey) && !(version == 1 && enteredKey.length() == 0 && key.equals("100"))) {
						// When the RegInt property is set, the key is sent to the server and the
						// reply registers it; otherwise it is accepted locally.
						if (getAppProperty("RegInt")!=null) {
							//If registration is required remote to server
							String postData = enteredKey+'\n';
							nextScreen = disp;									
							httpPoster = new ScoreUploader(this, "Registering License", "updatelicense.php", postData);
							httpPoster.requiresLogin = false;
							Thread t = new Thread(httpPoster);
							t.start();
							return;
						}
						// Local path: store the key, save, rebuild the main menu as the return
						// screen and confirm with alert 23.
						version = licenseOk;
						key = enteredKey;
						saveSettings();
						nextScreen = showMainMenu(0);
						showAlert(23, null);
						return;
					}
				}
				else if (screenState == 23) {
					// The single Internet option maps to chunk, 1 when checked.
					boolean boolValue = ((ChoiceGroup)currentForm.get(0)).isSelected(0);
					if (boolValue) chunk = 1;
					else chunk = 0;
				}		
				else if (screenState == 24) {
					// Reads items in the order settingsForm builds them: unit, default screen,
					// navigation, menu commands, font, row height, visible fields.
					int formIndex = 0;
					displayOptions[0] = (byte) ((ChoiceGroup)currentForm.get(formIndex++)).getSelectedIndex();	
					defaultScreen = (byte) ((ChoiceGroup)currentForm.get(formIndex++)).getSelectedIndex();
					holeViewNavigation = (byte) ((ChoiceGroup)currentForm.get(formIndex++)).getSelectedIndex();	
					// The first menu box is stored inverted in displayOptions[20], and the same
					// group is then read for the lock option before the index moves on.
					boolean boolValue = ((ChoiceGroup)currentForm.get(formIndex)).isSelected(0);
					if (boolValue) displayOptions[20] = 0;
					else displayOptions[20] = 1;
					boolValue = ((ChoiceGroup)currentForm.get(formIndex++)).isSelected(1);
					if (boolValue) showLockMenu = 1;
					else showLockMenu = 0;							
					
					// The font choice index is stored unchanged, 0 to 6.
					displayOptions[1] = fontSize = (byte) ((ChoiceGroup)currentForm.get(formIndex++)).getSelectedIndex();		
                                        //Save extra row height
                                        try {
                                            // Values above 30 are capped at 30; text that does not
                                            // parse becomes 0.
                                            ScoreEntryCanvas.lineSpacing = Integer.parseInt(((TextField)currentForm.get(formIndex++)).getString());
                                            if (ScoreEntryCanvas.lineSpacing > 30) ScoreEntryCanvas.lineSpacing = 30;
                                        }
                                        catch (Exception err) {
                                            ScoreEntryCanvas.lineSpacing = 0;
                                        }
                                        displayOptions[2] = (byte) ScoreEntryCanvas.lineSpacing;
					// Checkbox i is stored in displayOptions[i+5], so the 13 fields fill indexes 5
					// to 17.
					ChoiceGroup cg = ((ChoiceGroup)currentForm.get(formIndex));				
					for (int i = 0; i < cg.size(); i++) {
						if (cg.isSelected(i))
							displayOptions[i+5] = 1;
						else
							displayOptions[i+5] = 0;
					}
				}
				else if (screenState == 27) {
					// Choices are matched by label: Location API gives 1, Bluetooth 2, the last
					// option 3, and anything else, which is Auto Select, gives 0.
					ChoiceGroup cg = ((ChoiceGroup)currentForm.get(0));	
					String gpsLocation = cg.getString(cg.getSelectedIndex());
					if (gpsLocation.equals("Location API")) {
						GpsType = 1;
					} else if (gpsLocation.equals("Bluetooth")) {
						GpsType = 2;
					} else if (gpsLocation.equals("")) {
						GpsType = 3;
					} else {
						// Auto select
						GpsType = 0;
					}				
				}				
				// Save and Cancel both reach the navigation below; only Save writes the settings.
				saveSettings();		
			}
			// During startup the splash is still set: a licensed or unexpired user continues to
			// the menu, others quit. After UI settings opened from a hole screen, that screen is
			// restored; otherwise the settings list is shown.
			if (splashScreen != null) {
				if (version == 1 || expiryDate >= 0) 
					showMainMenu(0);
				else quit();
			} else if (nextScreen != null && nextScreen != chooseScreen && screenState == 24) {
				((HoleInfoScreen) nextScreen).showDefaultTitle();
				display.setCurrent(nextScreen);
			} else {
				screenState = 21;
				display.setCurrent(chooseScreen);
			}
			return;
		}
		else if (disp.equals(progressForm) && command == cancelCommand) {
			// Marks the running upload cancelled before dropping the reference, and the user
			// returns to the list.
			if (httpPoster != null) {
				httpPoster.cancelled = true;
				httpPoster = null;
			}
			display.setCurrent(chooseScreen);
			progressForm = null;
			return;
		}
		else if (disp.equals(chooseScreen)) {
			String str = null;
			// chosenIdx is -1 when the list is empty, and str then stays null.
			int chosenIdx = chooseScreen.getSelectedIndex();		
			if (chosenIdx >= 0) {
				str = chooseScreen.getString(chosenIdx);
			}
			
			// Main menu: each row index opens one section; newRound is cleared first and set again
			// only for New Round.
			if (screenState == 0) {						
				newRound = 0;
				nextScreen = null;
				
				//Clicked on Main Screen
				int sIdx = chooseScreen.getSelectedIndex();	
				// Row 0 starts a new round with the course picker; row 2 browses courses.
				if (sIdx == 0) {
					newRound = 1;
					showCourses(0);
					return;
				}
				else if (sIdx == 2) {
					showCourses(0);
					return;
				}
				else if (sIdx == 1) {
					showRounds(0);
					return;
				}
				else if (sIdx == 3) {
					showPlayers(0, 0, null);
					return;
				}
				else if (sIdx == 4) {
					newChooseScreen(33, "Tools", this);
					chooseScreen.append("Edit Club List", listImage);
					chooseScreen.append("Check for Updates", listImage);
					showChooseScreen(null);
					return;
				}
				else if (sIdx == 5) {
					newChooseScreen(21, "Settings", this);
					chooseScreen.append("User Settings", listImage);
					chooseScreen.append("Internet Settings", listImage);	
					chooseScreen.append("User Interface Settings", listImage);
					chooseScreen.append("Keyboard Configuration", listImage);
					chooseScreen.append("GPS Settings", listImage);
					chooseScreen.append("Time Settings", listImage);						
					showChooseScreen(null);	
					return;
				}						
				else if (sIdx == 6) { 
					Form form = new Form("Help");
					form.append("INTRODUCTION\n" +
							"mScorecard is a golf scorecard, statistics and GPS software. " +
							"It allows you to track strokes, putts and shot details for up to 5 players per round. " +
							"mScorecard instantly calculates scores, handicaps, stableford points, sidegames and advanced round statistics for all players.\n\n");
					form.append("USE OF KEYS\nUse the navigation keys to move the cursor in tables, menus and lists. Information can be entered using the keyboard. In tables you can display a popup menu of possible values by pressing the fire key or by selecting the Select menu command.\n\n");
					form.append("REGISTER\nYou can register for free at www.golfrounds.example to create an online account on the mScorecard server. Enter your online account e-mail address and password when connecting to the server. After you have purchased a license, enter your license key on the Settings screen.\n\n");
					form.append("USER GUIDE\nA complete user guide can be downloaded at www.golfrounds.example/download.\n");
					form.addCommand(backCommand);
					form.setCommandListener(this);
					display.setCurrent(form);
					return;					
				}				
				else if (sIdx == 7) { 
					// Uses the installed MIDlet-Version when it is declared, otherwise the
					// built-in version string.
					String infoStr = getAppProperty("MIDlet-Version");
					if (infoStr == null) {
						infoStr = versionStr;
					}
					infoStr += "\nStandard Version";
					// The platform name is cut at its first slash, when that slash comes after the
					// second character.
					String platform = System.getProperty("microedition.platform");
					if (platform.indexOf('/') > 1) {
						platform = platform.substring(0, platform.indexOf('/'));
					}
					infoStr += "\nPhone: " + platform;
                                        String locLabel = "\nLocation API: ";
					if (System.getProperty("microedition.location.version") != null) {
						locLabel += System.getProperty("microedition.location.version");
                                        }
					infoStr += locLabel+"\nBluetooth API: ";
					try {
						// Bluetooth support is detected by whether the JSR-82 discovery class can
						// be loaded.
						Class.forName("javax.bluetooth.DiscoveryAgent");
						infoStr += "yes";
					} 
					catch(Exception e) {
						infoStr += "";
					}							
					try {
						RecordStore recordStore = RecordStore.openRecordStore("rounds",false);
						double usedSpacePerc = 1000 * recordStore.getSize() / (recordStore.getSize() + recordStore.getSizeAvailable());
						usedSpacePerc = usedSpacePerc / 10;
						recordStore.getSize();
						recordStore.getSizeAvailable();
						infoStr += "\nRounds: "+recordStore.getNumRecords();
						infoStr += " ("+usedSpacePerc+"";
						recordStore.closeRecordStore();
					}
					catch (RecordStoreException rse) {}
					Form form = new Form("About");
					form.append("mScorecard " + infoStr + "\nCopyright (c) 2010 Example Software\nwww.golfrounds.example"); 
					form.addCommand(backCommand);
					if (loginName.length() > 0) {
						form.addCommand(new Command("Log", Command.SCREEN,1));				
					}
					form.setCommandListener(this);
					display.setCurrent(form);
					return;
				}
			}
			else if (screenState == 33) {
				// Tools list: Back returns to the main menu with Tools selected; row 0 edits clubs
				// and row 1 asks the server for updates.
				if (command == backCommand) {
					showMainMenu(4);
					return;
				}
				else {
					// The club form returns to this Tools list through nextScreen.
					int sIdx = chooseScreen.getSelectedIndex();
					if (sIdx == 0) {
						nextScreen = chooseScreen;
						this.settingsForm(5, nextScreen);
						return;
					}
					if (sIdx == 1) {
						String postData = "";							
						httpPoster = new ScoreUploader(this, "Checking for Updates", "checkupdates.php", postData);
						httpPoster.requiresLogin = false;
						Thread t = new Thread(httpPoster);
						t.start();
						return;
					}
				}
			}
			else if (screenState == 21) {											
				//Clicked on Settings
				if (command == backCommand) {					
					showMainMenu(5);
					return;
				}
				else {
					int sIdx = chooseScreen.getSelectedIndex();
					// Row 5 builds a list of local times for picking the clock offset.
					if (sIdx == 5) {
						nextScreen = chooseScreen;
						newChooseScreen(25, "Set Current Time", this);
						long currentTime = System.currentTimeMillis();
					    // The list starts twelve hours back (43200000 ms) and spans about 25
					    // hours, so every offset from -12 to +12.5 hours has a row.
					    String dayStr = getDateStr(currentTime-43200000, -2);
					    String nextDayStr = getDateStr(currentTime+43200000, -2);
					    Calendar newDate = Calendar.getInstance();
					    newDate.setTime(new Date(currentTime-43200000));
					    int curHour = newDate.get(Calendar.HOUR_OF_DAY);
					    int curMinute = newDate.get(Calendar.MINUTE);
					    String curMinuteStr1;
					    String curMinuteStr2;
					    // Prepares the current minute and the minute 30 away, zero-padded when
					    // they fall below 10, so each hour yields two rows in time order.
					    if (curMinute < 10) {
					    	curMinuteStr1 = "0"+curMinute;
					    	curMinuteStr2 = ""+(curMinute+30);
					    } else if (curMinute < 30) {
					    	curMinuteStr1 = ""+curMinute;
					    	curMinuteStr2 = ""+(curMinute+30);
					    } else if (curMinute < 40) {
					    	curMinuteStr1 = ""+curMinute;
					    	curMinuteStr2 = "0"+(curMinute-30);
					    } else {
					    	curMinuteStr1 = ""+curMinute;
					    	curMinuteStr2 = ""+(curMinute-30);
					    }
					    // Loops 25 times, one hour per step, appending two rows each time. Row 2m
					    // stands for offset 10m-120, for example row 24 for 0, and the odd row
					    // after it adds half an hour.
					    for (int i = -120; i <= 120; i=i+10) {
					    	chooseScreen.append(dayStr + " " + curHour + ":" + curMinuteStr1, listImage);					    		 
					    	if (curMinute < 30) {
					    		chooseScreen.append(dayStr + " " + curHour + ":"  + curMinuteStr2, listImage);
					    	}
					    	if (++curHour > 23) {
					    		curHour = 0;
					    		dayStr = nextDayStr;
					    	}
					    	if (curMinute >= 30) {
					    		chooseScreen.append(dayStr + " " + curHour + ":" + curMinuteStr2, listImage);
  					    	}
					    	// Preselects the row matching the stored offset: the whole-hour row is
					    	// size-2, and the half-hour row (offset 5 above i) is size-1.
					    	if (i == timeZoneDiff) chooseScreen.setSelectedIndex(chooseScreen.size() - 2, true);
					    	if (i == timeZoneDiff-5) chooseScreen.setSelectedIndex(chooseScreen.size() - 1, true);
					    }
					    chooseScreen.removeCommand(backCommand);
					    chooseScreen.addCommand(cancelCommand);
					    showChooseScreen(nextScreen);
					    return;
					}
					if (sIdx == 3) {
						screenState = 26;
						KeyboardSettingsScreen keyScr = new KeyboardSettingsScreen(this, display.getCurrent());
						display.setCurrent(keyScr);
						return;
					}
					settingsForm(sIdx,nextScreen);				
				}
			}
			else if (screenState == 25) {
				if (command != cancelCommand) {
                                    // Inverse of the row layout: index 24 gives 0, index 27 gives
                                    // 15, and index 0 gives -120.
                                    timeZoneDiff = (chosenIdx * 5) - 120;
                                    saveSettings();
				}
				screenState = 21;
				chooseScreen = (RecordListScreen) nextScreen;
				display.setCurrent(nextScreen);
				return;	
			}			
			else if (screenState == 16) {
				if (command == backCommand) {
					showRounds(0);
					return;
				}
				// Entries hold server ids; -1 is the Next 50 row and -2 the Prev 50 row, and both
				// move pageOffset and request the list again.
				long id = ((Long) chooseScreen.entries.elementAt(chosenIdx)).longValue();
				if (id >= 0) {
					httpPoster = new ScoreUploader(this,"Downloading Round", "getround60.php", chooseScreen.entries.elementAt(chosenIdx) + "\n");
					Thread t = new Thread(httpPoster);
					t.start();
					return;
				}	
				else if (id == -1) {
					// pageOffset is changed before the request because receiveHttpResponse uses it
					// to place the page.
					pageOffset += 50;
				}
				else if (id == -2) {
					pageOffset -= 50;
				}
				httpPoster = new ScoreUploader(this,"Downloading Rounds", "getrounds55.php", pageOffset + "\n");
				Thread t = new Thread(httpPoster);
				t.start();
			}	
			else if (screenState == 15) {
				if (command == backCommand) {
					showCourses(0);
					return;
				}
				nextScreen = chooseScreen;
				// Course paging passes the new offset to downloadCourseList, which stores it.
				long id = ((Long) chooseScreen.entries.elementAt(chosenIdx)).longValue();
				if (id == -1) {
					downloadCourseList(pageOffset + 50);
				}
				else if (id == -2) {
					downloadCourseList(pageOffset - 50);
				}
				else {
					downloadCourse(id);					
				}	
				return;
			}	
			else if (screenState == 17) {
				if (command == backCommand) {
					showPlayers(currentPlayer, 0, nextScreen);
					return;
				}
				long id = ((Long) chooseScreen.entries.elementAt(chosenIdx)).longValue();
				if (id >= 0) {
					httpPoster = new ScoreUploader(this,"Downloading Player", "getplayer55.php", chooseScreen.entries.elementAt(chosenIdx) + "\n");
					Thread t = new Thread(httpPoster);
					t.start();
					return;
				}	
				else if (id == -1) {
					pageOffset += 50;
				}
				else if (id == -2) {
					pageOffset -= 50;
				}
				httpPoster = new ScoreUploader(this,"Downloading Players", "getplayers55.php", pageOffset + "\n");
				Thread t = new Thread(httpPoster);
				t.start();
			}				
			else if (screenState == 1) {
				//Courses
				if (command == backCommand) {
					if (newRound > 0) {
						showMainMenu(0);
					}
					else showMainMenu(2);
				}
				else if ((command == downloadCommand) || (chosenIdx == 1 && (newRound == 1 || !chooseScreen.entries.isEmpty()))) {									
					// The filter is prefilled from the last search; OK and Cancel on it are
					// handled by the search filter branch for screen 1.
					Form form = new Form("Search Filter");	
					form.append(new TextField("Course name", searchCourseName, 80, TextField.ANY));
					form.append(new TextField("Country", searchCountry, 50, TextField.ANY));
					form.append(new TextField("State", searchState, 3, TextField.ANY));
					form.append(new TextField("City", searchCity, 50, TextField.ANY));
					addFormCommand(form, okCommand, this);
					addFormCommand(form, cancelCommand, this);
					display.setCurrent(form);								
				}
				else if ((chosenIdx == 0 && (newRound == 1 || !chooseScreen.entries.isEmpty())) || command == newCommand) {	
					// Row 0, or the New command, opens an empty course editor.
					Form form = new CourseEditForm(this, null, null);																
					display.setCurrent(form);								
				}
				else if (newRound == 1) {
					// Starting a round: the chosen course and the user's own profile as player 1,
					// then tee selection for seat 1.
					game =  new GameRound(this);
					game.courseData = new Course(this, ((Long)chooseScreen.entries.elementAt(chosenIdx)).longValue());
					game.players[0] = new Player(null, this);
					game.players[0].load(null, myPlayerId);
					game.playerCount = 1;
					selectTee(1);
				}
				else {
					Displayable courseScreen = new CourseScreen(this, ((Long)chooseScreen.entries.elementAt(chosenIdx)).longValue());
					display.setCurrent(courseScreen);
				}
			}
			else if (screenState == 8) {
				//Select Player
		    	int metaIndex = str.indexOf("(you)") - 1;
		    	// indexOf gives -1 when the "(you)" marker is absent, so metaIndex is -2 and the
		    	// name is kept; otherwise the marker and the space before it are cut off.
		    	if (metaIndex >= 0) str = str.substring(0,metaIndex);   
				if (command == backCommand) {
					// During round setup, Back returns to the setup screen instead of the menu.
					if (newRound > 1) display.setCurrent(nextScreen);  
					else showMainMenu(3);
				}
				else if (command == newCommand || (chosenIdx == 0 && (newRound > 0 || !chooseScreen.entries.isEmpty()))) {
					Form playerScreen = new PlayerEditForm(this,null, false);
					display.setCurrent(playerScreen);
				}
				else if (command == deleteCommand) {
					// The user's own profile is refused with a message; any other player goes to
					// the delete confirmation.
					if (metaIndex >= 0) 
						showAlert(0, "Your own player profile cannot be deleted.");
					else 
						showAlert(100,null);
				}
				else if (command == sendCommand) {
					// Sending and downloading need a license level above 0.
					if (version == 0) {
						showAlert(1,null);
						return;
					}
					StringBuffer buf = new StringBuffer(100);
					// The posted body is the user's own player id on its first line, followed by
					// the selected player's record.
					Player player = new Player(str, this);
					player.appendTo(buf);
					buf.insert(0, myPlayerId+"\n");				
					httpPoster = new ScoreUploader(this, "Sending Player", "sendplayer55.php", buf.toString());
					Thread t = new Thread(httpPoster);
					t.start();
				}				
		    	else if (command == downloadCommand || (chosenIdx == 1 && (newRound > 0 || !chooseScreen.entries.isEmpty()))) {
					if (version == 0) {
						showAlert(1,null);
						return;
					}
		    		pageOffset = 0;
					httpPoster = new ScoreUploader(this,"Downloading Players", "getplayers55.php", pageOffset + "\n");
					Thread t = new Thread(httpPoster);
					t.start();
		    	}
				else {			
					if (newRound <= 0) {						
						Form playerScreen = new PlayerEditForm(this, str, false);
						display.setCurrent(playerScreen);
					}
					else {
						// A seat number beyond the current count adds a new player and raises
						// playerCount; an existing seat reloads that player by name.
						if (currentPlayer > game.playerCount) {
							game.players[currentPlayer - 1] = new Player(str,this);
							game.playerCount = currentPlayer;
							((RoundSetupScreen)nextScreen).showDefaultTitle();
						}
						else {
							game.players[currentPlayer - 1].load(str,0);
						}
						// New seats take player 1's tee, and their course handicap is computed for
						// that tee.
						game.players[currentPlayer - 1].teeIndex = game.players[0].teeIndex;
						game.computeCourseHandicaps(currentPlayer, true);
						display.setCurrent(nextScreen);
					}
				}		
			}
			else if (screenState == 12) {
				//Select record	
				if (command == backCommand) {
					// Leaving the rounds list drops the loaded round.
					game = null;
					showMainMenu(1);
				}
				else if (command == newCommand || (chosenIdx == 0 && chooseScreen.entries.isEmpty())) {
					newRound = 1;
					showCourses(0);
					return;
				}	
				else if (command == downloadCommand || (chosenIdx == 1 && chooseScreen.entries.isEmpty())) {
					pageOffset = 0;
					httpPoster = new ScoreUploader(this,"Downloading Rounds", "getrounds55.php", pageOffset + "\n");
					Thread t = new Thread(httpPoster);
					t.start();
					return;
				}	
				else if (command == sendCommand) {
					if (version == 0) {
						showAlert(1,null);
						return;
					}
					game =  new GameRound(this);
					game.loadRecord(((Integer) chooseScreen.entries.elementAt(chosenIdx)).intValue());
					Displayable sendScreen = new SendToForm(this);
					display.setCurrent(sendScreen);
					return;					
				}
				else if (command == deleteCommand) {
					showAlert(100,null);
					return;
				}
				else {
					// An empty list shows only the New and Download rows, so row 0 here means New
					// Round.
					if (chosenIdx == 0 && chooseScreen.entries.isEmpty()) {
						newRound = 1;
						showCourses(0);
						return;
					}
					game =  new GameRound(this);
					game.loadRecord(((Integer) chooseScreen.entries.elementAt(chosenIdx)).intValue());
					Displayable mainScreen = new HoleInfoScreen(this, game, true);
					display.setCurrent(mainScreen);
				}
			} 
			else if (screenState == 11) {
				//Select tee
				if (command == backCommand) {
					// nextScreen is null only while picking player 1's tee for a new round, so
					// Back returns to the course list.
					if (nextScreen == null) {
						showCourses(0);
					}
					else {
						display.setCurrent(nextScreen);
					}				
				}
				else {
					// The tee index is the row index, because selectTee adds tees in course order
					// starting at 0.
					game.players[currentPlayer - 1].teeIndex = (byte) chosenIdx;					
					game.computeCourseHandicaps(currentPlayer, (nextScreen==null));

					if (nextScreen == null) {
						nextScreen = new RoundSetupScreen(this, null);
					}
					display.setCurrent(nextScreen);
				}								
			}			
            else if (screenState == 26) {
                // Stores 0 for Yards or 1 for Meters and opens the menu, which now passes the unit
                // check.
                displayOptions[0] = (byte) chosenIdx;
                saveSettings();
                showMainMenu(0);
            }

		}
		else if (screenState == 1) {
			//Search filter form
			if (command == cancelCommand) {
				showCourses(0);
				return;
			}
			// Reached from the search filter form: the four fields are stored for later page
			// requests, and the first page is requested.
			Form form = (Form) disp;
			checkFormFields(form);
			searchCourseName = ((TextField)form.get(0)).getString();
			searchCountry = ((TextField)form.get(1)).getString();
			searchState = ((TextField)form.get(2)).getString();
			searchCity = ((TextField)form.get(3)).getString();
			downloadCourseList(0);
		}		
		else if (screenState == 20) {
			//Select own profile form
            ChoiceGroup cg = (ChoiceGroup)((Form)disp).get(1);
			// Item 1 is the choice group, after the prompt text; its last option creates a new
			// profile instead.
			if (cg.getSelectedIndex() != cg.size() - 1) {
                String selText = cg.getString(cg.getSelectedIndex());
				Player newPlayer = new Player(selText, this);
				// The chosen player's lastModified value becomes the user's own profile id.
				myPlayerId = newPlayer.lastModified;
				saveSettings();
				showMainMenu(0);
			}
			else {
				Form playerScreen = new PlayerEditForm(this, null, true);
				display.setCurrent(playerScreen);
			}				
		}					
		else if (screenState < 0) {
			// Login form result: the negated state is restored first; OK saves the credentials and
			// reruns the kept request, any other command drops it.
			display.setCurrent(nextScreen);
            screenState = -1 * screenState;
			if (command == okCommand) {			
				Form form = (Form) disp;
				email = ((TextField)form.get(1)).getString();
				password = ((TextField)form.get(2)).getString();
				boolean boolValue = ((ChoiceGroup)form.get(3)).isSelected(0);
				if (boolValue) savePassword = 1;
				else savePassword = 0;
				saveSettings();					
				Thread t = new Thread(httpPoster);
				t.start();
				return;
			}					
			else {
				httpPoster = null;
				return;
			}
		}
		else {
			if (command == backCommand) {
				// Forms without a specific handler: Back returns to the main menu at the list's
				// selected index, and the Log command shows loginName.
				int chosenIdx = chooseScreen.getSelectedIndex();
				showMainMenu(chosenIdx);
				return;
			}
			else if (command.getLabel().equals("Log")) {
				showAlert(0,loginName);
				return;
			}				
			// Handicap update form. Checkboxes exist only for players whose server handicap
			// differs, so counter advances only for those players, in the same order
			// receiveHttpResponse appended them.
			ChoiceGroup players = (ChoiceGroup)((Form)disp).get(0);				
			int counter = 0;
			for (int i = 0; i < game.playerCount; i++) {
				if (game.players[i].handicap != game.players[i].serverHandicap) {
					if (players.isSelected(counter++)) {
						game.players[i].handicap = game.players[i].serverHandicap;
						game.players[i].save();
					}
				}
			}

			showRounds(game.startTime);				
		}
	}
	
	/**
	 * Uses the shared Yes and No commands, so commandAction interprets the answer by screenState,
	 * which the caller must set beforehand.
	 */
	public void showConfirmation(String title, String msg, CommandListener listener) {
		Alert alert = new Alert(title, msg, null, null);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener(listener);
		
		if (chooseScreen != null) {
			nextScreen = chooseScreen;	
		}
		else if (nextScreen == null) {
			nextScreen = display.getCurrent();
		}			
		// Showing the return screen first makes the alert fall back to it when dismissed.
		display.setCurrent(nextScreen);
		display.setCurrent(alert);
	}
	
	/**
	 * Handles the reply of the request in httpPoster; on HTTP 200 the first line is a code that
	 * selects the handler, and most codes carry the server's latest version in the next two
	 * fields.
	 */
	public void receiveHttpResponse(String response, int responseCode) {
		// The finished request is marked cancelled and released, and the progress alert is
		// cleared, before any handler runs.
		httpPoster.cancelled = true;
		ScoreUploader poster = httpPoster;
		httpPoster = null;
		progressForm = null;
		if (responseCode == 503) showAlert(6, null);
		else if (responseCode == 200) {
			try {
				// Code 100 means the login failed or credentials are missing; the login form is
				// shown and the request is kept for a retry.
				if (response.startsWith("100")) {
					Form form = new Form("Server Login");
					if (email.length() > 0 && password.length() > 0) {
						form.append("Invalid email address or password.");
					}
					else form.append("");
					form.append(new TextField("E-mail address:", email, 80, TextField.ANY));
					form.append(new TextField("Password:", password, 20, TextField.ANY | TextField.PASSWORD));
					ChoiceGroup cg = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
					cg.append("Save Password", null);
					cg.setSelectedIndex(0, savePassword==1);
					form.append(cg);
					form.append("Register for free at www.golfrounds.example to get a password. In case you have forgotten your password, please click the Forgot Password link on the website.");
					addFormCommand(form, okCommand, this);
					addFormCommand(form, cancelCommand, this);
					
					// Negating screenState routes the form's commands to the login branch of
					// commandAction, which negates it back.
					screenState = -1 * screenState;								
					display.setCurrent(form);
					httpPoster = poster;
				}
				else if (response.startsWith("101")) {
					showAlert(5,null);
				}
				else if (response.startsWith("102")) {
					// Code 102 marks the license expired and returns to a fresh splash screen.
					expiryDate = -1;
					saveSettings();
					splashScreen = new SplashCanvas(this, false);
	                splashScreen.enableCommands();
					display.setCurrent(splashScreen);	
				}
				else if (response.startsWith("11")) {
					// Code 11 carries a registered key: version becomes 1, settings are saved and
					// the main menu is shown with alert 23.
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Byte.parseByte(reader.readField());
					key = reader.readField();
					version = 1;
					saveSettings();
					nextScreen = showMainMenu(0);
					showAlert(23, null);
				}
				else if (response.startsWith("12")) {
					showAlert(24, response.substring(3));
				}									
				else if (response.startsWith("13\n")) {								
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Integer.parseInt(reader.readField());								
					short newVersion = Short.parseShort(reader.readField());
					String newVersionStr = reader.readField();
					// Only a higher reported version replaces and saves the stored latest version.
					if (newVersion > latestVersionNumber) {
						latestVersionNumber = newVersion;
						latestVersionStr = newVersionStr;
						saveSettings();
					}
					nextScreen = chooseScreen;		

					// A newer build prompts on screen 40, where No returns to the settings list.
					if (newVersion > versionNumber) {
						upgradeAsked = true;
						screenState = 40;
						showConfirmation("Update Found", "There is a new version " + newVersionStr + " on the server. Do you want to download and install it? \n\n" +
						"Please ensure that you have stored all the data you want to preserve to the server before installing.", this);
					} else {
						showAlert(0, "You are using the latest version");
					}
				}
				else if (response.startsWith("1\n")) {	
					// Code 1 answers a sent round: the course's server id, its status and stamp,
					// then one server handicap per player, read until the reply ends.
					RecordReader reader = new RecordReader(null, -1);
					reader.text = response;
					Byte.parseByte(reader.readField());								
					short newVersion = Short.parseShort(reader.readField());
					String newVersionStr = reader.readField();
					if (newVersion > latestVersionNumber) {
						latestVersionNumber = newVersion;
						latestVersionStr = newVersionStr;
						saveSettings();
					}
					long courseServerId = Long.parseLong(reader.readField());
					byte courseStatus = Byte.parseByte(reader.readField());
					long courseServerStamp = Long.parseLong(reader.readField());
					//Remove all highlights
					boolean highlighted = false;
					// Hazard highlights are cleared, and it is noted whether any were set so the
					// course is saved only when something changed.
					for (int i = 0; i < game.courseData.entries.size(); i++) {
						if (((HazardInfo) game.courseData.entries.elementAt(i)).highlighted == true) {
							highlighted = true;
						}
						((HazardInfo) game.courseData.entries.elementAt(i)).highlighted = false;
					}
					//Save changes
					if (courseStatus == 2) {
						// Status 2 stores both the server id and stamp; a different id resets the
						// stamp to 0.
						game.courseData.serverId = courseServerId;
						game.courseData.serverStamp = courseServerStamp;
						game.courseData.save();
					}
					else if (courseServerId != game.courseData.serverId) {
						game.courseData.serverId = courseServerId;
						game.courseData.serverStamp = 0;
						game.courseData.save();
					}
					else if (highlighted) {
						game.courseData.save();
					}
					
					//Show handicap calculations					
					ChoiceGroup cg = new ChoiceGroup("", ChoiceGroup.MULTIPLE);						
					// Seats are filled in order from 0, one field per player.
					for (int i = 0; (!reader.atEnd()); i++) {					
						game.players[i].serverHandicap = Short.parseShort(reader.readField());
						if (game.players[i].serverHandicap != game.players[i].handicap) {
							// Handicaps are in tenths, so 154 is shown as 15.4.
							int hcp = (game.players[i].serverHandicap / 10);
							int index = cg.append(game.players[i].shortName +" -> " + Integer.toString(hcp)+'.'+Integer.toString(game.players[i].serverHandicap - hcp * 10), null);									
							cg.setSelectedIndex(index, true);
						}											
					}

					// Differing handicaps open the update form, preselected, with alert 9 shown
					// over it; otherwise status 1 asks whether to download the updated course.
					if (cg.size() > 0) {
						Form form = new Form("Update Hcps?");
						form.append(cg);
						addFormCommand(form, okCommand, this);
						SetFormLayout(form);		
						display.setCurrent(form);								
						nextScreen = form;	
						showAlert(9, null);									
					}
					else {			
						nextScreen = chooseScreen;	
						if (courseStatus == 1) {
							screenState = 42;
							showConfirmation("Download course?", "The course information has been updated on the server. Do you want to download the updated course.?", this);		
						}
						else showAlert(9, null);		
					}
				}			
				else if (response.startsWith("2\n")) {	
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Byte.parseByte(reader.readField());								
					short newVersion = Short.parseShort(reader.readField());
					String newVersionStr = reader.readField();
					if (newVersion > latestVersionNumber) {
						latestVersionNumber = newVersion;
						latestVersionStr = newVersionStr;
						saveSettings();
					}								
					// Code 2 answers a course upload and is forwarded to the CourseScreen saved as
					// nextScreen.
					CourseScreen courseScreen = (CourseScreen) nextScreen;
					courseScreen.onServerReply(Long.parseLong(reader.readField()), Byte.parseByte(reader.readField()), Long.parseLong(reader.readField()));
				}												
				else if (response.startsWith("9\n")) {	
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Byte.parseByte(reader.readField());								
					short newVersion = Short.parseShort(reader.readField());
					String newVersionStr = reader.readField();
					if (newVersion > latestVersionNumber) {
						latestVersionNumber = newVersion;
						latestVersionStr = newVersionStr;
						saveSettings();
					}								
					showAlert(22, null);		
				} else if (response.startsWith("4\n")) {
					// Code 4 carries a full course, which is parsed as a new local course and
					// saved.
					Course libCourse = new Course(this, 0);									
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Byte.parseByte(reader.readField());
					libCourse.parseRecord(reader, 0, versionNumber);
					libCourse.save();
					if (screenState == 32) {
						// Refresh the course screen
						try {
							((CourseScreen) nextScreen).course = libCourse;
							((CourseScreen) nextScreen).showDefaultTitle();
						} catch (Exception e) { }
					
					}
					showAlert(12, null);		
				} else if (response.startsWith("6\n")) {
					// Code 6 carries a full round: header, course, and then for each player a flag
					// and the player's record.
					game = new GameRound(this);
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Byte.parseByte(reader.readField());
					// Header part
					game.parseFrom(reader);					
					
					// Course part
					game.courseData.parseRecord(reader, game.roundDate, versionNumber);
							
					byte flag;
					for (int i = 1; i <= game.playerCount; i++) {
						flag = Byte.parseByte(reader.readField());							
						game.players[i-1].readFrom(reader);
						game.players[i-1].claimMatch(true);								
						game.players[i-1].save();
						// Flag 1 marks the user's own profile, so its id is saved as myPlayerId.
						if (flag == 1) {	
							//Update profile id
							myPlayerId = game.players[i-1].lastModified;
							saveSettings();
						}
					}										
								
					game.courseData.save();									
					game.save(true, true);					
					showAlert(14, null);
				} 								
				else if (response.startsWith("8\n")) {
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					Byte.parseByte(reader.readField());
					// Code 8 carries one player with the same own-profile flag.
					byte flag = Byte.parseByte(reader.readField());									
					Player player = new Player("", this);
					player.readFrom(reader);
					player.claimMatch(true);								
					player.save();
					if (flag == 1) {	
						//Update profile id
						myPlayerId = player.lastModified;
						saveSettings();
					}
					showAlert(21, null);
				}
				// If round, player or course
				else if (response.startsWith("3\n") || response.startsWith("5\n") || response.startsWith("7\n")) {
					RecordReader reader = new RecordReader(null, -1);	
					reader.text = response;
					// Codes 3, 5 and 7 are course, round and player lists; the total count follows
					// the version fields.
					int recType = Integer.parseInt(reader.readField());
					int newVersion = Short.parseShort(reader.readField());
					String newVersionStr = reader.readField();
					if (newVersion > latestVersionNumber) {
						latestVersionNumber = (short) newVersion;
						latestVersionStr = newVersionStr;
						saveSettings();
					}								
					// A count of 0 or less gives the matching "none found" alert.
					int recCount = Short.parseShort(reader.readField());				
					if (recCount <= 0) {
						switch (recType) {
						//Show alerts 
						case 3: 
							showAlert(11, null);
							break;
						case 5: 
							showAlert(13, null);
							break;
						case 7: 
							showAlert(20, null);
							break;
						}						
					}
					else {	
						Image itemImage = null;
						Image courseImage = null;
						Image gpsImage = null;
						switch (recType) {
						//Show record lists
						case 3: //courses
							newChooseScreen(15, "Courses on Server", this);
							chooseScreen.setFitPolicy(List.TEXT_WRAP_ON);
							courseImage = loadImage("courses.png", true);
                                                        gpsImage = loadImage("coursesgps.png", true);
							if (gpsImage == null) gpsImage = courseImage;
							break;
						case 5: //rounds
							newChooseScreen(16, "Rounds on Server", this);
							chooseScreen.setFitPolicy(List.TEXT_WRAP_ON);
							itemImage = loadImage("rounds.png", true);							
							break;
						case 7: 
							newChooseScreen(17, "Players on Server", this);
							itemImage = loadImage("players.png", true);							
							break;								
						}
						// Paging example: 120 records at offset 50 give a Prev row, 50 rows and a
						// Next row, while offset 100 gives a Prev row and 20 rows.
						if (recCount > 50 && pageOffset > 0) {						
							chooseScreen.append("<Prev 50>", null);
							chooseScreen.entries.addElement(new Long(-2));
						}
						// At most 50 rows are read because of the break; course rows also carry a
						// GPS flag and two text fields shown on two lines.
						for (int i = 0; i < recCount - pageOffset; i++) {
							if (recType == 3) {
                                                                int hasGps = Integer.parseInt(reader.readField());
                                                                if (hasGps == 1) {
                                                                    itemImage = gpsImage;
                                                                } else {
                                                                    itemImage = courseImage;
                                                                }
                                                                String course = reader.readField();
                                                                chooseScreen.append(reader.readField() + "\n" + course, itemImage);
                                                        }                                       
							else chooseScreen.append(reader.readField(), itemImage);
							// Each row stores its server id as a Long, the form screens 15 to 17
							// read back.
							chooseScreen.entries.addElement(new Long(Long.parseLong(reader.readField())));
							if (i >= 49) break;
						}							
						if (recCount - pageOffset > 50) {
							chooseScreen.append("<Next 50>", null);
							chooseScreen.entries.addElement(new Long(-1));
						}
						chooseScreen.addCommand(downloadCommand);				
						chooseScreen.removeCommand(selectCommand);							
						showChooseScreen(nextScreen);	
						// Round lists keep themselves as the return screen for the round download
						// alert.
						if (recType == 5) nextScreen = chooseScreen;					
					}					
				}
				else {
					showAlert(19, response);
				}
			}
			catch (Exception err) {
				// Any parse failure or unexpected reply format ends in the generic alert 19.
				showAlert(19, "");			
			}
		}	
		else {
			// Any status other than 200 or 503 shows the response text.
			showAlert(0, response);
		}
		progressForm = null;
	}	
	
	/**
	 * Lists the course tees so that the row index equals the tee index; the fifth tee appears only
	 * when it has a name.
	 */
	public void selectTee(int currentPlayerIdx) {
		currentPlayer = currentPlayerIdx;
		String title;
		if (currentPlayerIdx == 1) title = "";
		else title = "Player " + currentPlayerIdx + "";
		newChooseScreen(11, title, this);
		for (int i = 0; i < 5; i++) {					
			if (i < 4 || game.courseData.tees[i].name.length() > 0) {
				chooseScreen.append(game.courseData.tees[i].name, listImage);
			}
		}
		showChooseScreen(nextScreen);
	}	

	/**
	 * Touch devices that are not Nokia load the variant whose name has the "2" prefix; a missing
	 * resource returns null, so the list row simply has no icon.
	 */
	public Image loadImage(String filename, boolean gfxName) {
		Image image = null;
		if (gfxName && isTouchDevice && !isNokiaDevice) {
		    filename = "2" + filename;
		}		
		try {
			image = Image.createImage("/" + filename);						
		} catch (Exception e) { }
		return image;
	}
	
	/**
	 * Posts the course's server id; the reply arrives in receiveHttpResponse as code 4.
	 */
	public void downloadCourse(long courseId) {
		StringBuffer postData = new StringBuffer(50);
		postData.append(courseId).append('\n');
		httpPoster = new ScoreUploader(this,"Downloading Course", "getcourse60.php", postData.toString());
		Thread t = new Thread(httpPoster);
		t.start();
	}
	
	/**
	 * Maps an alert code to its text, timeout and the screen to return to; when disp stays null
	 * the alert returns to whatever screen was showing.
	 */
	public void showAlert(int alertType, String text) {		
		String alert = text;
		String title = "";
		int timeout = Alert.FOREVER;
		Displayable disp = null;
		switch (alertType)  {
			default:
			break;
			
			case 0:
				// Code 0 shows the given text over the list, except during user settings (screen
				// 22), where it returns to nextScreen.
				if (chooseScreen != null && screenState != 22) disp =	chooseScreen;
				else disp =	nextScreen;
				break;

			case 1:
				alert = "This feature is available only in the full version. " +
					"Please purchase a license from the same place that you downloaded the trial version and enter your license key on the Settings screen.";
				break;
				
			case 2:
				alert = "Please fill all the required fields marked by *.";
				break;
				
			case 3:
				alert = "The storage memory of your device is full.";
				break;
				
			case 4:
				alert = "Cannot delete the player because it has rounds.";
				disp =	chooseScreen;
				break;
				
			case 5:
				alert = "Invalid license key.";
				disp =	nextScreen;
				break;								
				
			case 6:
				alert = "Gateway timeout, please try again.";
				disp =	nextScreen;
				break;
				
			case 8:			
				alert = "Invalid license key.";
				disp =	nextScreen;
				break;
				
			case 9:			
				alert = "Round was sent successfully.";
				timeout = 2000;
				disp =	nextScreen;
				break;

			case 10:
				disp =	nextScreen;
				break;
		
			case 11:
				alert = "No courses were found that matched your search criteria.";		
				disp =	nextScreen;
				break;
				
			case 12:
				alert = "Course was downloaded.";		
				timeout = 2000;
				disp =	nextScreen;
				break;
								
			case 13:
				alert = "There were no rounds on the server.";		
				disp =	chooseScreen;
				break;
				
			case 14:
				alert = "Round was downloaded.";		
				timeout = 2000;
				disp =	chooseScreen;
				break;				
				
			// On Nokia devices the lock notice stays until dismissed; elsewhere it closes after
			// one second.
			case 15:			
				alert = "Press Unlock to activate keypad.";
				title = "Keypad Locked";
                                if (isNokiaDevice)
                                    timeout = Alert.FOREVER;
                                else
                                    timeout = 1000;
				break;
				
			case 16:			
				alert = "Keypad locked.";
				timeout = 1000;
				break;
				
			case 17:			
				alert = "In Nassau the number of players can be 2 or 4.";				
				break;
				
			case 18:			
				alert = "Player with the same name already exists.";				
				break;
				
			case 19:
				alert = "" + text;
				disp =	nextScreen;
				break;
				
			case 20:
				alert = "There were no players on the server.";		
				disp =	chooseScreen;
				break;
								
			case 21:
				alert = "Player was downloaded.";		
				timeout = 2000;
				disp =	chooseScreen;
				break;
								
			case 22:
				alert = "Player was sent successfully.";		
				timeout = 2000;
				disp =	chooseScreen;
				break;

			case 23:			
				alert = "License key registered.";
				timeout = 2000;
				disp =	nextScreen;
				break;			
			
			case 24:
				disp =	nextScreen;
				break;	

			case 25:
				alert = "Backup was successfully created on the server.";
				timeout = Alert.FOREVER;
				disp =	nextScreen;
				break;
				
			case 30:			
				alert = "Cannot remove yourself from the round.";				
				timeout = 2000;
				break;
				
			case 100:
				// Code 100 opens the delete confirmation for the selected row instead of an alert.
				showConfirmation("Delete Item?", "Are you sure you want to delete " + chooseScreen.getString(chooseScreen.getSelectedIndex()) + "?", this);
				return;
		}
		Alert msg = new Alert(title, alert, null, null);			
		msg.setTimeout(timeout);
		// Setting disp first makes the alert return to it after its timeout or dismissal.
		if (disp != null) {					
			display.setCurrent(disp);
			display.setCurrent(msg);
		}
		else display.setCurrent(msg);
	}
	
	public String getMeasureUnitStr(boolean metric) {
		if (displayOptions[0] == 1) { 
			return "";
		}
		else if (metric) {
			return "";
		}
		else {		
			return "";
		}
	}
	
	/**
	 * A positive format id reads timeStamp as the 12-digit number year, month, day, hour, minute;
	 * a negative id reads epoch milliseconds, and the id's absolute value picks the output layout.
	 */
	public String getDateStr (long timeStamp, int dateFormatId) {
		final String months[] = { "", "", "",
			"", "", "",
			"", "", "",
			"", "", "" };
		Calendar now = Calendar.getInstance();
		int year;
		int month;
		int day;
		int hours;
		int minutes;
		// Digits 0-3 are the year, 4-5 the month, 6-7 the day, 8-9 the hour and 10-11 the minute.
		if (dateFormatId > 0) {
            String timeStr = Long.toString(timeStamp);
            year = Integer.parseInt(timeStr.substring(0, 4));
            month = Integer.parseInt(timeStr.substring(4, 6));
            day = Integer.parseInt(timeStr.substring(6, 8));
            hours = Integer.parseInt(timeStr.substring(8, 10));
            minutes = Integer.parseInt(timeStr.substring(10, 12));
		}
		else {
			dateFormatId = -dateFormatId;
			if (timeStamp > 0) {
				now.setTime(new Date(timeStamp));
			}
			else {
				// A timestamp of 0 or less uses the current time shifted by the clock offset, in
				// units of 360000 ms.
				now.setTime(new Date(System.currentTimeMillis() + timeZoneDiff * 360000));
			}
			year = now.get(Calendar.YEAR);
			month = 1 + now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			hours = now.get(Calendar.HOUR_OF_DAY);
			minutes = now.get(Calendar.MINUTE);
		}
		StringBuffer dateStr = new StringBuffer(15);
		// Layouts 1 and 2 start with the day, month name and two-digit year; layout 1 then adds a
		// space and the time.
		if (dateFormatId < 3) {
			if (day < 10) dateStr.append(0);
			dateStr.append(day).append('-').append(months[month - 1]);
			dateStr.append('-').append(Integer.toString(year).substring(2));
			if (dateFormatId == 1) dateStr.append(' ');
		}
		if (dateFormatId == 1 || dateFormatId == 3) {
			if (hours < 10) dateStr.append(0);
			dateStr.append(hours).append(':');
			if (minutes < 10) dateStr.append(0);
			dateStr.append(minutes);
		}
		else if (dateFormatId == 4) {
			// Layout 4 writes all five parts zero-padded with no separators, the 12-digit form the
			// upgrade in startApp stores.
			dateStr.append(year);
			if (month < 10) dateStr.append(0);
			dateStr.append(month);
			if (day < 10) dateStr.append(0);
			dateStr.append(day);
			if (hours < 10) dateStr.append(0);
			dateStr.append(hours);
			if (minutes < 10) dateStr.append(0);
			dateStr.append(minutes);
		}

		return dateStr.toString();
	}
	
	/**
	 * The filter fields from the search form are posted one per line with the offset; the offset
	 * is also kept as pageOffset for paging.
	 */
	public void downloadCourseList(int beginOffset) {
		StringBuffer postData = new StringBuffer(50);
		postData.append(searchCourseName).append('\n');
		postData.append(searchCountry).append('\n');
		postData.append(searchState).append('\n');
		postData.append(searchCity).append('\n');
		postData.append(beginOffset).append('\n');
		pageOffset = (short) beginOffset;
		httpPoster = new ScoreUploader(this,"Downloading Courses", "getcourses55.php", postData.toString());
		Thread t = new Thread(httpPoster);
		t.start();
	}

	/**
	 * Calls destroyApp before notifyDestroyed, as MIDP requires when the MIDlet ends itself.
	 */
	public void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Replaces line breaks with spaces and trims each text field; items that are not text fields
	 * fail the cast and are skipped.
	 */
	public void checkFormFields(Form form) {
		for (int i = 0; i < form.size(); i++) {
			try {
				TextField tf = (TextField)form.get(i);
				String str = tf.getString().replace('\n', ' ').trim();
				if (!str.equals(tf.getString())) {
					tf.setString(str);
				}					
			} catch (Exception e) { }
		}
	}

	/**
	 * Records are compared up to their first newline. In implicit-list mode the larger accumulated
	 * number comes first; otherwise the text is compared ignoring case.
	 */
	public int compare(byte[] rs1,byte[] rs2) {		
		int off1 = 0;
		int off2 = 0;
		
		//Numeric comparison
		if (chooseScreen != null && chooseScreen.listMode == List.IMPLICIT) {
			long num1 = 0;
			long num2 = 0;
			// Adds each byte before the first newline into a running value, times 10 at each step,
			// for both records.
			while (rs1[off1] != '\n') {
				num1 = num1 * 10 + rs1[off1++];
			}
			while (rs2[off2] != '\n'){
				num2 = num2 * 10 + rs2[off2++];
			}
			if (num1 < num2) return RecordComparator.FOLLOWS;
			else if (num1 > num2) return RecordComparator.PRECEDES;
			else return RecordComparator.EQUIVALENT;
		}
		
		//Alphabetic comparison
		off1 = 2;
		// Alphabetic ordering skips the first two bytes, or eleven when a record begins with
		// "ver.".
		off2 = 2;
		if (rs1[0] == 'v' && rs1[1] == 'e' && rs1[2] == 'r' && rs1[3] == '.') {
			off1 = 11;
		}
		if (rs2[0] == 'v' && rs2[1] == 'e' && rs2[2] == 'r' && rs2[3] == '.') {
			off2 = 11;
		}
		// Compares characters in lower case until they differ or both end; a record whose text
		// ends first comes before the other.
		while (true) {				
			char b1 = Character.toLowerCase((char) rs1[off1++]);
			char b2 = Character.toLowerCase((char) rs2[off2++]);
			if (b1 == b2) {
				if (b1 == '\n' || b2 == '\n') return RecordComparator.EQUIVALENT;
				continue;
			}
			else if (b1 == '\n') return RecordComparator.PRECEDES;
			else if (b2 == '\n') return RecordComparator.FOLLOWS;
			if (b1 < b2) return RecordComparator.PRECEDES;
			else return RecordComparator.FOLLOWS;
		}
	}	

	/**
	 * Writes every setting as one newline-separated record, in the same order startApp reads them
	 * back; the record is replaced when rsId is known and added otherwise.
	 */
	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			StringBuffer buf = new StringBuffer(100);
			buf.append(version).append('\n');
			buf.append(email).append('\n');
			if (key == "3") buf.append('\n');
			else buf.append(key).append('\n');
			buf.append(expiryDate).append('\n');
			// Without Save Password only an empty password field is stored, but the newline keeps
			// later fields in place.
			if (savePassword == 1) buf.append(password);
			buf.append('\n');
			// The current format version written here decides on the next start which upgrades
			// still apply.
			buf.append(versionNumber).append('\n');
			for (int i = 0; i < displayOptions.length; i++) {
				buf.append(displayOptions[i]).append('\n');
			}
			buf.append(WAPGatewayIP).append('\n');	
			buf.append(WAPGatewayAPN).append('\n');	
			buf.append(bbInternetConnection).append('\n');
			buf.append(chunk).append('\n');
			buf.append(deviceType).append('\n');
			buf.append(savePassword).append('\n');
			buf.append(myPlayerId).append('\n');
			buf.append(timeZoneDiff).append('\n');
			buf.append(defaultScreen).append('\n');
			buf.append(holeViewNavigation).append('\n');
			buf.append(showLockMenu).append('\n');
			buf.append(WAPGatewayPort).append('\n');
			buf.append(ComPort).append('\n');
			buf.append(keyMapping.length).append('\n');
			for (int i = 0; i < keyMapping.length; i++) {
				buf.append((int)keyMapping[i]).append('\n');
			}
			buf.append(GpsType).append('\n');
			buf.append(latestVersionNumber).append('\n');
			buf.append(latestVersionStr).append('\n');
			byte[] record = buf.toString().getBytes();
			// The first save records the new id so later saves replace the same record.
			if (rsId < 0) {
				rsId = rs.addRecord(record, 0, record.length);
			}
			else {
				rs.setRecord(rsId, record, 0, record.length);
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException rse) {}
	}
	
	/**
	 * An empty entry keeps the current version while an unlicensed trial is still valid, or for a
	 * registered user whose key is "100"; any other key must be exactly ten characters.
	 */
	public byte checkLicense(String enteredKey) {		
		if (enteredKey.length() == 0 && version != 1 && expiryDate >= 0) {
			return version;
		}
		// Registered users whose key is "100" may leave the field empty.
		if (enteredKey.length() == 0 && key.equals("100") && version == 1) {
			return version;
		}
		else if (enteredKey.length() != 10) {			
			return -1;
		}

		// The key is reversed; digits 2-7 form the body, and digits 8-9 followed by 0-1 form the
		// check value.
		StringBuffer buf = new StringBuffer(enteredKey);
		buf.reverse();
		long body;
		long check;
		try {
			body = Long.parseLong(buf.toString().substring(2, 8));		
			check = Long.parseLong(buf.toString().substring(8, 10) + buf.toString().substring(0, 2));
		} catch (NumberFormatException e) {
			// Keys with non-digit characters are invalid
			return -1;
		}
		// Valid when the check equals (body - check) * 17 mod 8999 plus 1000.
		if (check == (body - check) * 17 % 8999 + 1000) return 1;
		else return -1; 
	}	
	
	/******************************* 
	 * Builds and shows the settings form with the given id
	 ******************************/
	public void settingsForm (int formId, Displayable nextScr) {		
		// Every form shares currentForm, Save and Cancel; screenState tells commandAction which
		// fields to read.
		nextScreen = nextScr;		
		String title = "";
		currentForm = new Form("");
		if (formId == 0) { //User account
			screenState = 22;
			title = "User Settings";			
			currentForm.append(new TextField("E-mail address:", email, 80, TextField.ANY));
			currentForm.append(new TextField("Password:", password, 20, TextField.ANY | TextField.PASSWORD));
			// The special keys "3" and "100" are shown as an empty field.
			if (!key.equals("3") && !key.equals("100")) {
				currentForm.append(new TextField("License Key:", key, 11, TextField.ANY));
			}
			else currentForm.append(new TextField("License Key:", "", 11, TextField.ANY));
			
			if (key.length() == 0) {
				currentForm.append("If you are using a trial version, you can leave the license key empty");
			}
		}		
		else if (formId == 1) {  
			screenState = 23;								
			title = "Internet Settings";
			ChoiceGroup cg = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			cg.append("Chunk Data", null);
			cg.setSelectedIndex(0, chunk == 1);
			currentForm.append(cg);
		}	
		else if (formId == 2) { //User Interface
			screenState = 24;
			title = "User Interface Settings";	

			// choiceGroupType decides the style of the single-choice groups; it defaults to POPUP.
			ChoiceGroup cg = new ChoiceGroup("Measure:", choiceGroupType);
			cg.append("yards", null);
			cg.append("meters", null);
			if (displayOptions[0] == 1) cg.setSelectedIndex(1, true);
			else cg.setSelectedIndex(0, true);
			currentForm.append(cg);			

			cg = new ChoiceGroup("Default Screen:", choiceGroupType);
			cg.append("HoleView", null);
			cg.append("Scorecard", null);
			if (defaultScreen == 0) cg.setSelectedIndex(0, true);
			else cg.setSelectedIndex(1, true);
			currentForm.append(cg);		

			cg = new ChoiceGroup("HoleView Navigation:", choiceGroupType);
			cg.append("Left to right", null);
			cg.append("Up to down", null);
			if (holeViewNavigation == 0) cg.setSelectedIndex(0, true);
			else cg.setSelectedIndex(1, true);
			currentForm.append(cg);	

			cg = new ChoiceGroup("Menu Commands:", ChoiceGroup.MULTIPLE);
			cg.append("Select", null);
			// Checked means displayOptions[20] is 0, matching the inverted value saved in
			// commandAction.
			cg.setSelectedIndex(0, displayOptions[20] == 0);			
			cg.append("Lock Screen", null);	
			cg.setSelectedIndex(1, showLockMenu == 1);			
			currentForm.append(cg);	
			
			cg = new ChoiceGroup("Font:", choiceGroupType);
			cg.append("Default", null);
                        cg.append("Smallest", null);
			cg.append("Small", null);
			cg.append("Medium", null);
			cg.append("Medium Large", null);
			cg.append("Large", null);
			cg.append("Largest", null);
			// The stored font index selects the row directly, so the seven rows must keep their
			// order.
			cg.setSelectedIndex(displayOptions[1], true);		
			currentForm.append(cg);

                        //Add text field for extra row height
                        TextField extraRowHeightTextField = new TextField("Extra Row Height:", ""+ScoreEntryCanvas.lineSpacing, 2, TextField.NUMERIC);
                        // Allows two numeric digits; values above 30 are capped when saved.
                        currentForm.append(extraRowHeightTextField);
			
			cg = new ChoiceGroup("Visible Fields", ChoiceGroup.MULTIPLE);
			cg.append("Tee Lengths", null);
			cg.append("Putts", null);
			cg.append("Fairways", null);
			cg.append("Saves", null);
			cg.append("Penalties", null);
			cg.append("Points", null);
			cg.append("Net", null);
			cg.append("", null);
			cg.append("Total Score", null);
			cg.append("Total Points", null);
			cg.append("Total Net", null);
			cg.append("Total +/-Par", null);
			cg.append("Club", null);
			currentForm.append(cg);
			// Checkbox i reflects displayOptions[i+5].
			for (int i = 0; i < cg.size(); i++) {
				if (displayOptions[i+5]==1)
					cg.setSelectedIndex(i, true);
			}	
		}
		else if (formId == 4) { //GPS
			screenState = 27;
			title = "GPS Settings";	
			ChoiceGroup cg = new ChoiceGroup("GPS connection:", choiceGroupType);
			cg.append("Auto Select", null);
			try {
				cg.append("Location API", null);
				if (GpsType == 1) {
					cg.setSelectedIndex(cg.size()-1, true);
				}
			} catch (Exception e) { }
			try {
				cg.append("Bluetooth", null);
				if (GpsType == 2) {
					cg.setSelectedIndex(cg.size()-1, true);
				}
			} catch (Exception e) { }
			// The last option stands for GpsType 3; Auto Select stands for 0.
			cg.append("", null);
			if (GpsType == 3) {
				cg.setSelectedIndex(cg.size()-1, true);
			} else if (GpsType == 0) {
				cg.setSelectedIndex(0, true);
			}
			currentForm.append(cg);	
		}
		else if (formId == 5) {  //Club List
			screenState = 28;
			ClubRepository clubList = ClubRepository.getInstance();
			title = "Club List";	
			ChoiceGroup cg = new ChoiceGroup("Wedges", ChoiceGroup.MULTIPLE);
			// Clubs are grouped by number (1 wedges, 2 woods, 3 irons, 4 hybrids), each in its own
			// group in that order; clubs with other numbers do not appear.
			for (int i = 1; i <= clubList.clubCount; i++) {
				if (clubList.getClub(i).number == 1) {
					int index = cg.append(clubList.getClub(i).title + " - " +clubList.getClub(i).value, listImage);
					if (clubList.getClub(i).selected)
						cg.setSelectedIndex(index, true);
				}
			}
			currentForm.append(cg);
			cg = new ChoiceGroup("Woods", ChoiceGroup.MULTIPLE);
			for (int i = 1; i <= clubList.clubCount; i++) {
				if (clubList.getClub(i).number == 2) {
					int index = cg.append(clubList.getClub(i).title + " - " +clubList.getClub(i).value, listImage);
					if (clubList.getClub(i).selected)
						cg.setSelectedIndex(index, true);
				}
			}
			currentForm.append(cg);
			cg = new ChoiceGroup("Irons", ChoiceGroup.MULTIPLE);
			for (int i = 1; i <= clubList.clubCount; i++) {
				if (clubList.getClub(i).number == 3) {
					int index = cg.append(clubList.getClub(i).title + " - " +clubList.getClub(i).value, listImage);
					if (clubList.getClub(i).selected)
						cg.setSelectedIndex(index, true);
				}
			}
			currentForm.append(cg);
			cg = new ChoiceGroup("Hybrids", ChoiceGroup.MULTIPLE);
			for (int i = 1; i <= clubList.clubCount; i++) {
				if (clubList.getClub(i).number == 4) {
					int index = cg.append(clubList.getClub(i).title + " - " +clubList.getClub(i).value, listImage);
					if (clubList.getClub(i).selected)
						cg.setSelectedIndex(index, true);
				}
			}
			currentForm.append(cg);			
		}
		currentForm.setTitle(title);

		// Both commands route to commandAction, which reads the form only on Save.
		addFormCommand(currentForm,saveCommand,this);
		addFormCommand(currentForm,cancelCommand,this);		
		SetFormLayout(currentForm);		
		display.setCurrent(currentForm);		
	}

	/**
	 * Creates the tracker on first use and reuses it until stopGPS; it runs on its own thread.
	 */
	public void startGPS(ScoreEntryCanvas canvas, Course course){
		GPSCanvas = canvas;
		if (gpsReceiver == null) {
			gpsReceiver = LocationTracker.create(this, course);
		} 
		         
		// A null from create means no GPS source is available, so only a message is shown.
		if (gpsReceiver == null) {
			showAlert(-1,"This device does not support the GPS feature");
			return;
		}

		new Thread(gpsReceiver).start();
	}

	/**
	 * Stops and releases the tracker, asks for garbage collection, and repaints the canvas once
	 * more before detaching it.
	 */
	public void stopGPS(){
		if (gpsReceiver != null) {
			gpsReceiver.stop();
                        gpsReceiver = null;
			Runtime.getRuntime().gc();
		}
		if (GPSCanvas != null) {
			GPSCanvas.repaint();
			GPSCanvas = null;	
		}
	}

	/**
	 * Repaints only while the GPS canvas is the displayed screen.
	 */
	public void updateGPSScreen() {
		if ( GPSCanvas == display.getCurrent() ) {
			GPSCanvas.repaint();
		} 
	}	
	
}
