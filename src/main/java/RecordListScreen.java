/*
 * Fills a list screen from the record store named by listname and keeps track of what each row
 * stands for. populate picks a mode from the name. Courses show names and keep each course id in
 * entries. Players show names, with the user's own entry placed ahead of this call's other rows.
 * Rounds show a date and a course name and keep the round's record id. Any other store shows the
 * first field of each record. For rounds the whole courses store is read first to map course ids
 * to names. Every record is read through the shared MScoreCard.dataBuffer by a RecordReader, field
 * by field in a fixed order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordListScreen extends List {

  /**
   * Holds course ids as Long in mode 1 and round record ids as Integer in mode 3, one per shown
   * row; the other modes add nothing.
   */
  public Vector entries;

  private MScoreCard card;
  /**
   * 1 for courses, 2 for players, 3 for rounds; any other store leaves the value as it was.
   */
  public byte listMode;

  public RecordListScreen(MScoreCard card, String title, int type) {
    super(title, List.IMPLICIT);

    this.card = card;

    entries = new Vector();

    // Select is added only when deviceType is 0 or less.
    if (card.deviceType <= 0) {
      addCommand(card.selectCommand);
    }
    addCommand(card.backCommand);
  }

  public final void populate(String listname, long defaultId){

    Image arrowImage = null;
    Image arrowImageGPS = null;
    Image rmsImg = null;
    String[] courseNames = null;
    long[] courseIds = null;
    RecordStore rs;
    RecordEnumeration re;
    RecordReader recordReader;
    String extra;
    int recordId;
    int recordLength;
    int version;
    int courseIndex;
    int index;
    int count = 0;
    int listIndex = 0;
    long timestamp;
    long startTime;
    long courseKey;

    // Row icons are loaded only on screens at least 200 pixels wide; otherwise the rows have no
    // image.
    if (card.screenWidth > 199) {
      rmsImg = card.loadImage(listname + ".png", true);
    }

    if (listname.equals("courses")){

      listMode = 1;
      arrowImageGPS = card.loadImage(listname + "gps.png", true);

    } else if (listname.equals("players")) {

      listMode = 2;

    } else if (listname.equals("rounds")){
      listMode = 3;

      try {
        // Get names of all the courses to go with the rounds...
        rs = RecordStore.openRecordStore("courses", false);
        // count keeps the number of courses for the lookup in the rounds branch; if the store
        // cannot be opened it stays 0 and no round is shown.
        courseNames = new String[count = rs.getNumRecords()];
        courseIds = new long[courseNames.length];
        for (courseIndex = 0, re = rs.enumerateRecords(null, null, false); re.hasNextElement(); ++courseIndex){
          recordId = re.nextRecordId();
          recordLength = rs.getRecordSize(recordId);
          // The shared buffer grows to fit the record, as in the main loop below.
          if (MScoreCard.dataBuffer.length < recordLength){
            MScoreCard.dataBuffer = new byte[recordLength + 1];
          }
          rs.getRecord(recordId, MScoreCard.dataBuffer, 0);
          recordReader = new RecordReader(MScoreCard.dataBuffer, recordLength);
          // Versioned records carry "ver.", a version number and a flag byte; in older records the
          // field just read is that flag byte, so the name comes next either way.
          if (recordReader.readField().startsWith("ver.")){
            version = Integer.parseInt(recordReader.readField());
            Byte.parseByte(recordReader.readField()); // unused
          } else {
            version = 0;
          }
          courseNames[courseIndex] = recordReader.readField();

          extra = "";
          // Version 550 and later add a field shown in brackets, so the name "Lakes" with "North"
          // becomes "Lakes (North)".
          if (version >= 550) extra = recordReader.readField();
          if (extra.length() > 0){
            courseNames[courseIndex] = courseNames[courseIndex] + " (" + extra + ")";
          }

          if (version >= 600) Integer.parseInt(recordReader.readField()); // unused
          courseIds[courseIndex] = Long.parseLong(recordReader.readField());

        }
        rs.closeRecordStore();
      } catch (RecordStoreException rsex) {
        // No need to do anything.
      }

    }

    try {

      // Rows may exist before this call; listIndex is where this call's rows begin, and it is used
      // to put the user's own player entry at the top of them.
      listIndex = size();

      // A RecordStoreException ends the listing and keeps the rows added so far; number parse
      // errors are not caught here and propagate to the caller.
      rs = RecordStore.openRecordStore(listname, false);

      // card serves as the comparator, so records come in its order rather than by record id.
      re = rs.enumerateRecords(null, card, false);
      while(re.hasNextElement()) {
        recordId = re.nextRecordId();

        recordLength = rs.getRecordSize(recordId);
        // The buffer only grows, to the largest record seen plus one byte, and it is shared across
        // calls.
        if (MScoreCard.dataBuffer.length < recordLength){
          MScoreCard.dataBuffer = new byte[recordLength + 1];
        }

        rs.getRecord(recordId, MScoreCard.dataBuffer, 0);

        recordReader = new RecordReader(MScoreCard.dataBuffer, recordLength);

        // Courses
        if (listMode == 1) {
          if (recordReader.readField().startsWith("ver.")){
            version = Integer.parseInt(recordReader.readField());
          } else {
            version = 0;
            // Records without a "ver." header are version 0 and are read again from the start.
            recordReader.position = 0;
          }

          // Only courses whose flag field is 0 are listed.
          if (Byte.parseByte(recordReader.readField()) == 0) {
            String courseName = recordReader.readField();

            extra = "";
            if (version >= 550) extra = recordReader.readField();

            arrowImage = rmsImg;
            // Version 600 and later carry a number; a value above 0 gives the course the GPS icon.
            if (version >= 600){
              if (Integer.parseInt(recordReader.readField()) > 0) arrowImage = arrowImageGPS;
            }
            long courseId = Long.parseLong(recordReader.readField());

            if (extra.length() > 0){
              index = this.append(courseName + " (" + extra + ")", arrowImage);
            } else {
              index = this.append(courseName, arrowImage);
            }

            entries.addElement(new Long(courseId));

            // Preselects the row of the default course.
            if (courseId == defaultId) this.setSelectedIndex(index, true);
          }

        // Players
        } else if (listMode == 2) {
          // unused
          Byte.parseByte(recordReader.readField());

          String name = recordReader.readField();
          long id = Long.parseLong(recordReader.readField());

          // The user's own entry is inserted at listIndex, which pushes the rows below it down by
          // one; previousIndex adds one so the earlier selection follows its row, for example row
          // 2 becomes row 3.
          if (id == card.myPlayerId) {
            int previousIndex = this.getSelectedIndex();
            ++previousIndex;
            this.insert(listIndex, name + " (you)", rmsImg);
            index = listIndex;
            if (id != defaultId) this.setSelectedIndex(previousIndex, true);
          } else {
            index = this.append(name, rmsImg);
          }

          // Selecting the default player comes last, so it overrides the shifted selection above.
          if (id == defaultId) this.setSelectedIndex(index, true);

        // Rounds
        } else if (listMode == 3) {

          // Round fields in order: a timestamp shown as the date, a start time matched against
          // defaultId, a flag, then the course id.
          timestamp = Long.parseLong(recordReader.readField());

          startTime = Long.parseLong(recordReader.readField());

          // unused
          Byte.parseByte(recordReader.readField());

          courseKey = Long.parseLong(recordReader.readField());

          // A round is shown only when its linked course id matches a known course; the first
          // match is used. Its record id is stored with its row, so entries and rows stay aligned.
          for (courseIndex = 0; courseIndex < count; ++courseIndex){
            if (courseKey == courseIds[courseIndex]){
              index = this.append(card.getDateStr(timestamp, 2) + " " + courseNames[courseIndex], rmsImg);
              entries.addElement(new Integer(recordId));
              if (startTime == defaultId) this.setSelectedIndex(index, true);
              break;
            }
          }

        // Other
        } else {
          // Shows only the first field of each record.
          this.append(recordReader.readField(), null);
        }

      }

      rs.closeRecordStore();

    } catch (RecordStoreException ex) {
    }

  }

}
