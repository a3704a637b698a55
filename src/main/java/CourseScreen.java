/*
 * Shows one stored course as a single-column table: the name row, the address and contact lines, a
 * one-pixel spacer, and then a column of action buttons from Back to Delete Course.
 * showDefaultTitle builds the table and hides empty lines, onCellAction supplies each row's text
 * and look, and commandAction turns the selected row or a confirmation answer into navigation,
 * editing, deleting or a server sync. pendingAction records which question is open, so the shared
 * yes command knows whether to delete or to download. onServerReply applies the sync result and
 * can open the download question.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class CourseScreen
  extends ScoreEntryCanvas
  implements CommandListener
{
  /**
   * Loaded by id in the constructor; all rendering and every action read it.
   */
  public Course course;
  private Font font;
  /**
   * Stays 0 until a question is asked: 1 after the delete question, 2 once a sync starts, so that
   * a later yes either deletes or downloads.
   */
  private byte pendingAction = 0;
  
  public CourseScreen(MScoreCard card, long courseId)
  {
    super(card);
    
    this.sideBarWidth = 0;
    
    addCommand(card.backCommand);
    addCommand(card.selectItemCommand);
    setCommandListener(this);
    
    // Must exist before showDefaultTitle, which measures the course name and reads the course
    // fields.
    this.course = new Course(card, courseId);
    this.wrapRows = false;
    showDefaultTitle();
  }
  
  public final void showDefaultTitle()
  {
    super.showDefaultTitle();
    this.card.screenState = 32;
    this.cellFont = this.baseFont;
    this.rows.removeAllElements();
    // One column of 14 rows: row 0 is the name, rows 1 to 6 are info lines, row 7 is a spacer and
    // rows 8 to 13 are the buttons that commandAction matches by row.
    ScoreTable table = new ScoreTable(1, 14, this);
    // pick the largest font in which the course name fits
    int i = 5;
    // Stops at fonts[0] even when the name is still too wide there; if fonts[5] and fonts[4] are
    // too wide and fonts[3] fits, i ends at 3.
    while ((fonts[i].stringWidth(this.course.name) + 4 > this.contentWidth) && (--i != 0)) {}
    this.font = fonts[i];
    addRow(table);
    updateColumnWidths();
    // flags holds row heights here: the title row gets the chosen font's baseline plus 6, and a
    // zero hides a row.
    table.flags[0] = fontBaseline(this.font) + 6;
    // empty info lines are hidden
    if (this.course.zip.length() == 0) {
      table.flags[1] = 0;
    }
    // Row 2 shows email and city together, so it is hidden only when both are empty.
    if ((this.course.email.length() == 0) && (this.course.city.length() == 0)) {
      table.flags[2] = 0;
    }
    if (this.course.country.length() == 0) {
      table.flags[3] = 0;
    }
    if (this.course.address.length() == 0) {
      table.flags[4] = 0;
    }
    if (this.course.phone.length() == 0) {
      table.flags[5] = 0;
    }
    if (this.course.website.length() == 0) {
      table.flags[6] = 0;
    }
    // The spacer row is one pixel high.
    table.flags[7] = 1;
    for (int row = 8; row < table.rowCount; row++) {
      if (this.card.isTouchDevice) {
        // Buttons get a height of 44 on touch devices; on other devices their height is not set
        // here.
        table.flags[row] = 44;
      }
    }
    this.selectedCol = 0;
    // Row 8 is the Back button, so the screen opens with Back selected.
    this.selectedRow = 8;
    setScroll(1, 0);
  }
  
  /**
   * Back, or select while row 8 is chosen, fails the loop test at once, so control ends at
   * showCourses with this course's key.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    // the "Delete Course" row runs the loop again as the delete command
    for (; (command != this.card.backCommand) && ((command != this.card.selectItemCommand) || (this.selectedRow != 8)); command = this.card.deleteCommand)
    {
      if ((command == this.card.yesCommand) && (this.pendingAction == 1))
      {
        // Yes after the delete question calls saveOrDelete, then reopens the course list with key
        // 0.
        this.course.saveOrDelete();
        this.card.showCourses(0L);
        return;
      }
      if ((command == this.card.yesCommand) && (this.pendingAction == 2))
      {
        // Yes after the download question raised by onServerReply; nextScreen points back to this
        // screen for the download.
        this.card.nextScreen = this;
        this.card.downloadCourse(this.course.serverId);
        this.card.display.setCurrent(this);
        return;
      }
      if (command == this.card.noCommand)
      {
        this.card.display.setCurrent(this);
        return;
      }
      if (command == this.card.deleteCommand)
      {
        this.pendingAction = 1;
        // This screen is the listener, so the answer returns here as yesCommand or noCommand.
        this.card.showConfirmation("Delete Course?", "Are you sure you want to delete " + this.course.courseName() + "?", this);
        return;
      }
      if (command != this.card.selectItemCommand) {
        return;
      }
      try {
      if (this.selectedRow == 5)
      {
        if (!this.card.platformRequest("")) {
          // Row 5 is the phone row; its number is passed on as a tel: request.
          this.card.platformRequest("tel:" + this.course.phone);
        }
        return;
      }
      if (this.selectedRow == 6)
      {
        if (!this.card.platformRequest(""))
        {
          String url;
          if (!this.course.website.startsWith("http")) {
            url = "http://" + this.course.website;
          } else {
            url = this.course.website;
          }
          this.card.platformRequest(url);
        }
        return;
      }
      } catch (ConnectionNotFoundException e) {
        // A refused request is only printed; the row checks below match neither row 5 nor row 6,
        // so the method then returns.
        e.printStackTrace();
      }
      if (this.selectedRow == 9)
      {
        // Set before the upload so that a yes on the download question from onServerReply is read
        // as a download.
        this.pendingAction = 2;
        this.card.nextScreen = this;
        StringBuffer buffer = new StringBuffer(100);
        // The course fields are written into the request body, and the post runs on its own thread
        // so commandAction returns at once.
        this.course.writeFields(buffer);
        this.card.httpPoster = new ScoreUploader(this.card, "Synchronizing the Course", "sendcourse60.php", buffer.toString());
        new Thread(this.card.httpPoster).start();
        return;
      }
      if (this.selectedRow == 10)
      {
        // Each editor receives this screen as the one to return to.
        this.card.display.setCurrent(new CourseEditForm(this.card, this.course, this));
        return;
      }
      if (this.selectedRow == 11)
      {
        this.card.display.setCurrent(new CourseEditForm2(this.card, this.course, false, this));
        return;
      }
      if (this.selectedRow == 12)
      {
        this.card.display.setCurrent(new TeeEditScreen(this.card, this.course, this));
        return;
      }
      // Any row other than 13 stops here; row 13 goes round the loop again as deleteCommand.
      if (this.selectedRow != 13) {
        return;
      }
    }
    this.card.showCourses(this.course.courseKey);
  }
  
  /**
   * Sets the drawing state for one cell before it is painted: row 0 uses the fitted font, row 7 is
   * disabled, rows 5 and up are selectable, and rows 8 and up are bordered buttons with centred
   * text (textAlign 1 is Graphics.HCENTER, 4 is Graphics.LEFT).
   */
  protected final void onCellAction(int column, int row, int state)
  {
    this.drawBorder = false;this.textAlign = 4;
    if (row == 0)
    {
      this.cellFont = this.font;this.cellText = this.course.name;
      if (this.course.subtitle.length() > 0) {
        // A subtitle is appended in parentheses, giving "Name (Sub)".
        this.cellText = (this.cellText + " (" + this.course.subtitle + ")");
      }
    }
    if (row == 7)
    {
      this.cellEnabled = false;this.drawBorder = false;
    }
    else if (row >= 5)
    {
      this.cellEnabled = true;
      if (row >= 8)
      {
        this.drawBorder = true;this.textAlign = 1;this.borderColor = colorGrayDark;this.fillColor = colorGrayLight;this.cornerRadius = 1;
      }
    }
    switch (row)
    {
    case 1: 
      this.cellText = this.course.zip;
      return;
    case 2: 
      this.cellText = (this.course.email + " " + this.course.city);
      return;
    case 3: 
      if (this.course.state.length() > 0) {
        // With a state the line reads "state, country"; without one it shows the country alone.
        this.cellText = (this.course.state + ", " + this.course.country);
        return;
      }
      this.cellText = this.course.country;
      return;
    case 4: 
      this.cellText = this.course.address;
      return;
    case 5: 
      this.cellText = this.course.phone;
      return;
    case 6: 
      this.cellText = this.course.website;
      return;
    case 8: 
      this.cellText = "< Back";
      return;
    case 9: 
      this.cellText = "Sync with Server";
      return;
    case 10: 
      this.cellText = "Edit Course";
      return;
    case 11: 
      this.cellText = "Edit Holes";
      return;
    case 12: 
      this.cellText = "Edit Tees";
      return;
    case 13: 
      this.cellText = "Delete Course";
      break;
    default: 
      break;
    }
  }
  
  /**
   * Handles the sync result. It first clears the highlighted flag on every entry, and holesChanged
   * records whether any flag was set so the cleared flags can be saved.
   */
  public final void onServerReply(long serverId, byte status, long serverStamp)
  {
    int holesChanged = 0;
    for (int j = 0; j < this.course.entries.size(); j++)
    {
      if (this.course.getEntry(j).highlighted) {
        holesChanged = 1;
      }
      this.course.getEntry(j).highlighted = false;
    }
    if ((status == 2) || (status == 3))
    {
      // Statuses 2 and 3 mean the server stored the course: the returned id and stamp are kept and
      // saved, and status 2 also tells the user to verify and publish it.
      this.course.serverId = serverId;this.course.serverStamp = serverStamp;this.course.save();
      if (status == 2) {
        this.card.showAlert(10, "The course was stored on the server. To verify the course and publish it, please go to www.coursehub.example.");
      } else {
        this.card.showAlert(10, "The course was stored on the server.");
      }
    }
    else
    {
      if (serverId != this.course.serverId)
      {
        // A different server id replaces the local one and resets the stamp to 0 before saving.
        this.course.serverId = serverId;
        this.course.serverStamp = 0L;
        this.course.save();
      }
      else if (holesChanged == 1)
      {
        // Same id: the course is saved only to persist the cleared highlight flags.
        this.course.save();
      }
      if (status == 1) {
        // Status 1 asks whether to download; pendingAction is still 2 from the sync, so yes
        // downloads the course.
        this.card.showConfirmation("Download course?", "The course information has been updated on the server. Do you want to download the updated course.?", this);
      } else {
        this.card.showAlert(10, "You have the latest version of the course on your phone already.");
      }
    }
  }
}
