import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Grid editor for a course's tees: column 0 holds the row labels and one column per tee follows;
 * row 0 holds the tee names, rows 1-4 hold slopes and course ratings and later rows hold hole
 * lengths.
 */
public final class TeeEditScreen extends ScoreEntryCanvas
implements CommandListener {
    private Course course;
    
    private String slopeLabel = "Slope ";
    /**
     * These four arrays keep the values shown when the screen opened, so that a save can tell
     * whether any value changed.
     */
    private short[] originalMenSlopes = new short[5];
    private short[] originalLadiesSlopes = new short[5];
    private short[] originalMenRatings = new short[5];
    private short[] originalLadiesRatings = new short[5];
    
    public static String[] teeColorNames =
        {"White", "Yellow", "Blue", "Red", "Green", "Black", "Gold", "Silver"};
    
    public static int[] teeColorValues =
        {0x00ffffff, 0x00ffff00, 0x0000ccff, 0x00ff5050, 0x0066ff66, 0x00999999,
            0x00cccc00, 0x00c0c0c0};
    
    private boolean hasPriorRecord = false;

    private Displayable returnScreen;

    
    public TeeEditScreen(MScoreCard card, Course course, Displayable returnScreen) {
        super(card);
        
        wrapRows = false;
        
        this.course = course;
        
        //If the current record has been synced, edit a copy of its ratings
        //placed at the start of the record list.
        //Keep a note of the original ratings so changes can be detected on save.
        if(course.currentRecord.syncedAt > 0) {
          hasPriorRecord = true;

          ScoreRecord newRecord = new ScoreRecord();
          for(int i=0; i<5; i++) {
              newRecord.slopes[i] = course.currentRecord.slopes[i];
              newRecord.ladiesSlopes[i] = course.currentRecord.ladiesSlopes[i];
              newRecord.ratings[i] = course.currentRecord.ratings[i];
              newRecord.ladiesRatings[i] = course.currentRecord.ladiesRatings[i];
          }
          // Inserting at index 0 moves the synced record to index 1, which is the record the
          // valid-from date is compared with later.
          course.records.insertElementAt(newRecord, 0);
          course.currentRecord = (ScoreRecord)course.records.elementAt(0);
        }
        // This snapshot runs after any copy is made, so it matches whichever record is being
        // edited.
        for(int i=0; i<5; i++) {
            originalMenSlopes[i] = course.currentRecord.slopes[i];
            originalLadiesSlopes[i] = course.currentRecord.ladiesSlopes[i];
            originalMenRatings[i] = course.currentRecord.ratings[i];
            originalLadiesRatings[i] = course.currentRecord.ladiesRatings[i];
        }
        
        this.returnScreen = returnScreen;
        
        setCommandListener(this);
        
        // The screen starts outside edit mode, so Save is offered along with Cancel.
        onEditModeChanged(false);
        
        showDefaultTitle();
    }
    
    public final void showDefaultTitle() {
        super.showDefaultTitle();
        
        // The rows are rebuilt on every call, which keeps repeated calls from stacking up tables.
        rows.removeAllElements();
        ScoreTable table = new ScoreTable(6, course.holeCount+5, this);
        addRow(table);
        
        // A sample header followed by five rating-sized values checks whether the long "Slope "
        // label fits; if it does not, the shorter "SR" is used.
        if(baseFont.stringWidth("Slope M88.888.888.888.888.8") + 12> contentWidth)
            slopeLabel = "SR";
        
        //Set the column widths.
        table.widths[0] = baseFont.stringWidth(slopeLabel + "M");
        for(int h = 1; h <= 5; h++)
            table.widths[h] = baseFont.stringWidth("88.8");
        
        setScroll(1, 0);
        if(card.isTouchDevice) {
            for(int c = 0; c <= table.rowCount - 1; c++)
                table.flags[c] = 0x2c;
        }
        updateColumnWidths();
    }
    
    public final void commandAction(Command cmd, Displayable d) {
        // A null displayable goes to the base handler unchanged.
        if(d == null) {
            super.commandAction(cmd, d);
            return;
        }
        else if(d == this) {
            if(cmd == card.selectItemCommand) {
                if(inEditMode) {
                    confirmEdit(); //Edit the selected cell.
                }
                else {
                    // Row 0 opens the name and colour form for the tee in the selected column,
                    // which is one-based, hence selectedCol-1.
                    if(selectedRow == 0) {
                        //Tee settings (name and colour).
                        Form form = new Form("Tee" + selectedCol + " Settings");
                        form.append(new TextField("Tee Name:",
                            course.tees[selectedCol-1].name, 20, TextField.ANY));

                        ChoiceGroup group = new ChoiceGroup("Tee Color:",
                            card.choiceGroupType);
                        for(int i=0; i<teeColorNames.length; i++) {
                            group.append(teeColorNames[i], null);
                            // A colour is preselected only when the tee's stored number exactly
                            // matches an entry in teeColorValues, so a custom colour leaves the
                            // group with its default selection.
                            if(teeColorValues[i] == course.tees[selectedCol-1].color)
                                group.setSelectedIndex(i, true);
                        }
                        form.append(group);
                        
                        card.addFormCommand(form, card.okCommand, this);
                        card.addFormCommand(form, card.cancelCommand, this);
                        
                        card.SetFormLayout(form);
                        
                        card.display.setCurrent(form);
                    }
                    else {
                        //Show a dialog for entering the value of the selected cell.
                        String title;
                        switch(selectedRow) {
                            case 1:
                                title = "Tee " + selectedCol + " Slope:";
                                break;
                            case 2:
                                title = "Tee " + selectedCol + " CR:";
                                break;
                            case 3:
                                title = "Tee " + selectedCol + " Ladies Slope:";
                                break;
                            case 4:
                                title = "Tee " + selectedCol + " Ladies CR:";
                                break;
                            default:
                                // The default branch labels the hole as selectedRow - 4, so row 5
                                // is shown as hole 1.
                                title = "Tee " + selectedCol + " Hole " +
                                    (selectedRow - 4) + ":";
                                break;
                        }
                                
                        openInput(title, -1);
                    }
                }
                        
                return;
            }
            else if(cmd == card.saveCommand){
                //Check if the ratings have been changed. If they have, show
                //an option to choose 'valid from' date.
                for(int i=0; i<5; i++) {
                    // A value counts as changed when it differs from the snapshot, so clearing
                    // a value to 0 brings up the date prompt too.
                    if(originalMenSlopes[i] != course.currentRecord.slopes[i] ||
                        originalLadiesSlopes[i] != course.currentRecord.ladiesSlopes[i] ||
                        originalMenRatings[i] != course.currentRecord.ratings[i] ||
                        originalLadiesRatings[i] != course.currentRecord.ladiesRatings[i]) {
                        
                        // The date is asked for only when a synced record was copied; otherwise
                        // the changes stay on the record that was being edited.
                        if(hasPriorRecord) {
                            Form form = new Form("Valid From");
                            form.append("Enter the date from which the new slopes " +
                                    "and course ratings are valid");
                            DateField date = new DateField("Valid From",
                                    DateField.DATE);
                            date.setDate(new Date());
                            form.append(date);
                            form.addCommand(card.saveCommand);
                            form.addCommand(card.cancelCommand);
                            form.setCommandListener(this);
                            card.display.setCurrent(form);

                            return;
                        }
                    }
                }

                //Delete the record if the user didn't choose a new date.
                if(course.records.size() > 1 && course.currentRecord.validFrom <= 0) {
                    course.records.removeElementAt(0);
                    course.currentRecord = (ScoreRecord)course.records.elementAt(0);
                }
                
                //Save the course and navigate back.
                course.save();                
                if(returnScreen != null) {
                    card.display.setCurrent(returnScreen);
                }
                else
                    card.showCourses(course.courseKey); //Return to the course list.
                
                return;
            }
            else if(cmd == card.cancelCommand) {
                if(inEditMode) {         
                    cancelEdit();
                }
                else {
                    if(returnScreen != null) {
                        // On cancel, record 0 is selected again before leaving; this path never
                        // removes the copy that was inserted.
                        course.load(course.courseKey, 0);
                        card.display.setCurrent(returnScreen);
                    }
                    else
                        card.showCourses(course.courseKey); //Return to the course list.
                }

                return;
            }
        }
        else {
            // Any displayable other than this screen is a form. Save can only come from the
            // valid-from form, and OK only from the tee-settings form.
            if(cmd == card.saveCommand) {
                //Add the valid from to the score card. Then return.
                DateField date = (DateField)((Form)d).get(1);
                course.currentRecord.validFrom = Long.parseLong(card.getDateStr(
                        date.getDate().getTime(), -4));
                
                //Keep the date later than that of the next record.
                if(course.records.size() > 1) {
                    long nextRecordCreatedAt =
                            ((ScoreRecord)course.records.elementAt(1)).validFrom;
                    // The new ratings must sort after the synced record at index 1. A date chosen
                    // earlier than that record becomes its validFrom + 1.
                    if(course.currentRecord.validFrom < nextRecordCreatedAt)
                        course.currentRecord.validFrom = nextRecordCreatedAt + 1;
                }
                
                course.save();
                if(returnScreen != null)
                    card.display.setCurrent(returnScreen);
                else
                    card.showCourses(course.courseKey); //Return to the course list.
                return;
            }
            else if(cmd == card.cancelCommand) {
                card.display.setCurrent(this);
                return;
            }
            else if(d != this) {
                // This test is always true in this branch; only OK applies the form, and every
                // other command just returns to the grid.
                if(cmd == card.okCommand) {
                    card.checkFormFields((Form)d);

                    course.tees[selectedCol-1].name =
                        ((TextField)((Form)d).get(0)).getString();
                    course.tees[selectedCol-1].color =
                        teeColorValues[((ChoiceGroup)((Form)d).get(1))
                            .getSelectedIndex()];
                }
                
                card.display.setCurrent(this);
                return;
            }
        }
    }
    
    /**
     * This method only prepares how a cell looks (text, fill, type and alignment); it changes no
     * data.
     */
    protected final void onCellAction(int col, int row, int action) {
        // hole is only meaningful for rows above 4, and row 5 is hole 1. tee is meaningful
        // only for col > 0.
        int hole = row - 4;
        int tee = col - 1;
        Club teeInfo = null;
            
        if(col > 0)
            teeInfo = course.tees[tee];
            
        if(col == 0) {
            textAlign = 4;
            fillColor = colorBackground;
                
            if(row == 0) {
                cellText = "Tee";
            }
            else if(row == 1) {
                cellText = slopeLabel + 'M';
            }
            else if(row == 2) {
                cellText = "CRM";
            }
            else if(row == 3) {
                cellText = slopeLabel + 'L';
            }
            else if(row == 4) {
                cellText = "CRL";
            }
            else if(hole > 0)
                cellText = String.valueOf(hole);
        }
        else {
            cellEnabled = true;
            // The whole column is filled with the tee's colour value, the same number that was
            // picked in the settings form.
            fillColor = teeInfo.color;
            cellText = "";
                
            if(row == 0) {
                if(teeInfo.name.length() > 0)
                    cellText = teeInfo.name.substring(0, 1); //Display the first character.
            }
            else if(row == 1) {
                cellType = 10;
                if(course.currentRecord.slopes[tee] > 0)
                    cellText = String.valueOf(
                        course.currentRecord.slopes[tee]);
            }
            else if(row == 2) {
                cellType = 12;
                if(course.currentRecord.ratings[tee] > 0) {
                    // Course ratings are stored as tenths, so 725 is shown as "72.5". Integer
                    // division splits off the whole part.
                    int whole = course.currentRecord.ratings[tee] / 10;
                    cellText = String.valueOf(whole) + '.' +
                            String.valueOf(
                                course.currentRecord.ratings[tee] - whole * 10);
                }
            }
            else if(row == 3) {
                cellType = 10;
                if(course.currentRecord.ladiesSlopes[tee] > 0)
                    cellText = String.valueOf(
                        course.currentRecord.ladiesSlopes[tee]);
            }
            else if(row == 4) {
                cellType = 12;
                if(course.currentRecord.ladiesRatings[tee] > 0) {
                    int whole = course.currentRecord.ladiesRatings[tee] / 10;
                    cellText = String.valueOf(whole) + '.' +
                            String.valueOf(
                                course.currentRecord.ladiesRatings[tee] - whole * 10);
                }
            }
            else {
                cellType = 11;
                // Zero means no length has been set, so the cell is left blank.
                if(teeInfo.holeLengths[hole-1] > 0)
                    cellText = String.valueOf(
                        teeInfo.holeLengths[hole-1]);
            }
        }
    }
    
    //Stores the value entered in a cell.
    //Returns 0 if the base check gave -1 or 0, otherwise 2.
    protected final int setCellValue(int col, int row, int value, boolean noAction) {
        // A result of -1 means the base check rejected the input, and nothing is stored in that
        // case.
        int result = super.setCellValue(col, row, value, noAction);
        if(result == -1)
            return 0;

        int hole = row - 4;
        int tee = col - 1;
        Club teeInfo = null;
        if(col > 0)
            teeInfo = course.tees[tee];
        
        // Row order on screen is men's slope, men's CR, ladies' slope, ladies' CR, but the
        // arrays go A, C, B, D in that same order.
        if(row == 1)
            course.currentRecord.slopes[tee] = (short)pendingShot;
        else if(row == 2)
            course.currentRecord.ratings[tee] = (short)pendingShot;
        else if(row == 3)
            course.currentRecord.ladiesSlopes[tee] = (short)pendingShot;
        else if(row == 4)
            course.currentRecord.ladiesRatings[tee] = (short)pendingShot;
        else
            teeInfo.holeLengths[hole-1] = (short)pendingShot;
        
        if(result == 0)
            return 0;
        else
            return 2;
    }
    
    protected final void onEditModeChanged(boolean inEditMode) {
        removeCommand(card.cancelCommand);
        removeCommand(card.saveCommand);
        removeCommand(card.selectItemCommand);
        
        addCommand(card.cancelCommand);
        
        if(inEditMode == false)
            addCommand(card.saveCommand);
        
        // Select is shown outside edit mode only when display option 20 is 0; in edit mode it is
        // always shown.
        if(card.displayOptions[20] == 0 || inEditMode)
            addCommand(card.selectItemCommand);
    }
}
