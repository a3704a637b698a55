/*
 * Keeps the golfer's club list in memory, loaded from the "clubs" record store or, when that store
 * holds no record, built from a default set of wedges, woods, irons, hybrids and a putter. The
 * shared object comes from getInstance, and saveClubs writes its list back as newline-separated
 * fields in one record. After loading and after each save, rebuildChoiceLists refills slot 4 of
 * ScoreEntryCanvas's static label and value arrays with the selected clubs, each valued by the
 * 1-based index getClub accepts.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ClubRepository {
    /**
     * Fixed capacity of 50: the stored count plus the appended putter must fit, and slots past
     * clubCount stay null, which findClubByKey uses as its end marker.
     */
    private Option[] clubs;
    public int clubCount;
    /**
     * Set only by getInstance; saveClubs does nothing while it is null.
     */
    private static ClubRepository instance = null;

    public ClubRepository() {
        int clubIndex = 0;
        this.clubs = new Option[50];
        this.clubCount = 0;
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("clubs", true);
            if (rs.getNumRecords() > 0) {
                int clubRecordId;
                int clubRecordLen = rs.getRecordSize(clubRecordId = rs.enumerateRecords(null, null, false).nextRecordId());
                rs.getRecord(clubRecordId, MScoreCard.dataBuffer, 0);
                RecordReader clubRecordStream = new RecordReader(MScoreCard.dataBuffer, clubRecordLen);
                // The record holds the club count, then four fields per club (title, value,
                // number, selected as "1" or "0"), the layout saveClubs writes.
                this.clubCount = Integer.parseInt(clubRecordStream.readField());

                for (int i = 0; i < this.clubCount; i++) {
                    this.clubs[i] = new Option();
                    this.clubs[i].title = clubRecordStream.readField();
                    this.clubs[i].value = clubRecordStream.readField();
                    this.clubs[i].number = Integer.parseInt(clubRecordStream.readField());
                    this.clubs[i].selected = Integer.parseInt(clubRecordStream.readField()) == 1;
                }

                // The putter is never stored, so it is re-added after the loaded clubs and stays
                // last.
                this.clubs[this.clubCount] = new Option("", "Putter", 5, true);
                ++this.clubCount;
            } else {
                int j;
                // Default set: five number-1 clubs, nine woods (number 2, 1, 3 and 5 selected),
                // nine irons (number 3, 4 to 9 selected), nine hybrids (number 4, none selected)
                // and the putter (number 5), 33 in all; clubIndex reads 5 when the loops start.
                ++clubIndex;
                this.clubs[0] = new Option("", "Pitching Wedge", 1, true);
                ++clubIndex;
                this.clubs[1] = new Option("", "Gap Wedge", 1, false);
                ++clubIndex;
                this.clubs[2] = new Option("", "Sand Wedge", 1, true);
                ++clubIndex;
                this.clubs[3] = new Option("", "Lob Wedge", 1, false);
                ++clubIndex;
                this.clubs[4] = new Option("", "Chipper", 1, false);

                for (j = 1; j <= 9; ++j) {
                    this.clubs[clubIndex++] = new Option((new StringBuffer()).append("").append(j).toString(), (new StringBuffer()).append("Wood ").append(j).toString(), 2, j == 1 || j == 3 || j == 5);
                }

                for (j = 1; j <= 9; ++j) {
                    this.clubs[clubIndex++] = new Option((new StringBuffer()).append("").append(j).toString(), (new StringBuffer()).append("Iron ").append(j).toString(), 3, j >= 4);
                }

                for (j = 1; j <= 9; ++j) {
                    this.clubs[clubIndex++] = new Option((new StringBuffer()).append("").append(j).toString(), (new StringBuffer()).append("Hybrid ").append(j).toString(), 4, false);
                }

                this.clubs[clubIndex++] = new Option("", "Putter", 5, true);
                this.clubCount = clubIndex;
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.rebuildChoiceLists();
    }

    public final Option getClub(int c) {
        // Indices are 1-based: getClub(1) is slot 0, and 0 or anything above clubCount gives null.
        return c > 0 && c <= this.clubCount ? this.clubs[c - 1] : null;
    }

    public final int findClubByKey(int key) {
        if (key > 0 && key <= 9) {
            // Adding 48 turns keys 1 to 9 into their ASCII digits, so key 3 becomes '3'.
            char keyChar = (char) (key + 48);

            int i;
            // Returns the 1-based index of the first selected club whose title has that digit as
            // its second character; shorter titles never match, and no match gives 0.
            for (i = 0; i < this.clubs.length && this.clubs[i] != null; ++i) {
                if (this.clubs[i].title.length() > 1 && this.clubs[i].title.charAt(1) == keyChar && this.clubs[i].selected) {
                    return i + 1;
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    private int countEnabledClubs() {
        int c = 0;

        for (int i = 1; i <= this.clubCount; ++i) {
            if (this.getClub(i).selected) {
                ++c;
            }
        }

        return c;
    }

    public static ClubRepository getInstance() {
        if (instance == null) {
            instance = new ClubRepository();
        }

        return instance;
    }

    public static void saveClubs() {
        if (instance != null) {
            ClubRepository cs = instance;
            int recordId = -1;

            try {
                StringBuffer s = new StringBuffer(500);
                // The Putter, last in the list, is not stored: reading the list appends it.
                s.append(cs.clubCount - 1).append('\n');

                for (int i = 1; i < cs.clubCount; ++i) {
                    s.append(cs.getClub(i).title).append('\n');
                    s.append(cs.getClub(i).value).append('\n');
                    s.append(cs.getClub(i).number).append('\n');
                    if (cs.getClub(i).selected) {
                        s.append("1\n");
                    } else {
                        s.append("0\n");
                    }
                }

                byte[] data = s.toString().getBytes();
                int len = data.length;
                RecordStore rs = RecordStore.openRecordStore("clubs", true);

                try {
                    // On an empty store nextRecordId throws, recordId stays -1 and a new record is
                    // added instead.
                    recordId = rs.enumerateRecords(null, null, false).nextRecordId();
                } catch (Exception e) {
                    // no record stored yet
                }

                if (recordId == -1) {
                    rs.addRecord(data, 0, len);
                } else {
                    rs.setRecord(recordId, data, 0, len);
                }

                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            cs.rebuildChoiceLists();
        }

    }

    private void rebuildChoiceLists() {
        // One slot per selected club plus slot 0, a blank label with value 0.
        ScoreEntryCanvas.optionLabels[4] = new String[this.countEnabledClubs() + 1];
        ScoreEntryCanvas.optionValues[4] = new int[this.countEnabledClubs() + 1];
        ScoreEntryCanvas.touchOptionLabels[4] = new String[this.countEnabledClubs() + 1];
        ScoreEntryCanvas.touchOptionValues[4] = new int[this.countEnabledClubs() + 1];
        int ix = 0;
        ScoreEntryCanvas.optionLabels[4][0] = "";
        ScoreEntryCanvas.optionValues[4][0] = 0;
        ScoreEntryCanvas.touchOptionLabels[4][0] = "";
        ScoreEntryCanvas.touchOptionValues[4][0] = 0;
        ++ix;

        int i;
        // Two passes order the list: selected clubs whose number is neither 1 nor 5, then those
        // with 1 or 5. The defaults give 13 entries: the blank, Wood 1, 3, 5, Iron 4 to 9, the two
        // selected number-1 clubs and the putter; Wood 1 gets value 6 as it sits in slot 5.
        for (i = 1; i <= this.clubCount; ++i) {
            if (this.getClub(i).number != 1 && this.getClub(i).number != 5 && this.getClub(i).selected) {
                ScoreEntryCanvas.optionLabels[4][ix] = this.getClub(i).title;
                ScoreEntryCanvas.optionValues[4][ix] = i;
                ScoreEntryCanvas.touchOptionLabels[4][ix] = this.getClub(i).title;
                ScoreEntryCanvas.touchOptionValues[4][ix] = i;
                ++ix;
            }
        }

        for (i = 1; i <= this.clubCount; ++i) {
            if ((this.getClub(i).number == 1 || this.getClub(i).number == 5) && this.getClub(i).selected) {
                ScoreEntryCanvas.optionLabels[4][ix] = this.getClub(i).title;
                ScoreEntryCanvas.optionValues[4][ix] = i;
                ScoreEntryCanvas.touchOptionLabels[4][ix] = this.getClub(i).title;
                ScoreEntryCanvas.touchOptionValues[4][ix] = i;
                ++ix;
            }
        }

    }

}
