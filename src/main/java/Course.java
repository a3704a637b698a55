/*
 * Holds one course in memory: contact fields, five tees with eighteen hole lengths each, dated tee
 * ratings in records, dated hole versions in versions, and hazard entries kept in sorted order.
 * load scans the "courses" record store for a record whose key matches and hands it to
 * parseRecord. parseRecord also picks currentRecord and currentVersion and the nine-hole mode.
 * save finds or creates the stored record and writes a "ver." header followed by the writeFields
 * layout. Field order in writeFields, parseRecord and the key scans in save and load must stay in
 * step, because every reader skips fields by position. holePar, holeHandicap, par and yardage read
 * from the current version and tees.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Course
{

	/**
	 * Stays -1 until the course is tied to a stored record, either by load, by the key scan in
	 * save, or by addRecord.
	 */
	private int recordId;


	public long courseKey;


	public long serverId;


	public long serverStamp;


	public String subtitle = "";


	public String name = "";


	public int currentHole = 1;


	public String state = "";


	public String zip = "";


	public String city = "";


	public String country = "";


	public String address = "";

	public String website = "";

	public String phone = "";

	public String email = "";


	public byte type = 1;

	public byte holeCount = 18;

	/**
	 * Set by parseRecord for nine-hole courses only: 1 doubles the hcps, 2 adds one on the back
	 * nine, 3 subtracts one on the front nine, and 0 leaves them unchanged.
	 */
	private byte nineHoleMode = 0;

	public byte units;

	private byte status = 0;

	public Vector versions;

	public Vector records;

	public CourseVersion currentVersion;

	public ScoreRecord currentRecord;

	public Vector entries;

	public Club tees[] = new Club[5];

	private static String storeName = "courses";

	private MScoreCard midlet;

	/**
	 * Builds a course with one empty hole version and one empty set of tee ratings, then loads
	 * the stored record when courseId is positive.
	 */
	public Course(MScoreCard midlet, long courseId)
	{
		this.midlet = midlet;
		// Units start as the display unit, so yardage does no conversion until a loaded record
		// sets other units.
		units = midlet.displayOptions[0];
		this.recordId = -1;
		// A new course is keyed by the creation time until load or save replaces the key.
		this.courseKey = System.currentTimeMillis();
		this.entries = new Vector(50,1);
		versions = new Vector(1);
		records = new Vector(1);
		currentVersion = new CourseVersion();
		versions.addElement(currentVersion);
		currentRecord = new ScoreRecord();
		records.addElement(currentRecord);
		// Slot 4 gets an empty name, so yardage returns null for it until it is named.
		for(int i = 0; i < 5; i++)
			if(i == 4)
				tees[i] = new Club("", TeeEditScreen.teeColorValues[0]);
			else
				tees[i] = new Club(TeeEditScreen.teeColorNames[i], TeeEditScreen.teeColorValues[i]);
		// Loading with now 0 makes the first listed tee ratings and the first hole version
		// current.
		if(courseId > 0)
			load(courseId, 0);
	}

	public final HazardInfo getEntry(int i)
	{
		if(i >= 0 && i < entries.size())
			return (HazardInfo)entries.elementAt(i);
		else
			return null;
	}

	/**
	 * An entry is found by hole, category, depth and side together, and its position is then
	 * overwritten. Only a new entry is placed in sorted order, before the first entry that is
	 * greater by hole, then category, then side. For example, with entries for holes 1 and 3, a
	 * new hole-2 entry goes in at index 1.
	 */
	public final HazardInfo upsertEntry(int hole, int category, int depth, int side,
	   double lat, double lon, boolean highlighted)
	{
		HazardInfo entry = null;
		for(int i = 0; i < entries.size(); i++)
		{
			HazardInfo current = (HazardInfo) entries.elementAt(i);
			if(current.hole == hole && current.featureType == category &&
			    current.depth == depth && current.side == side)
			{
				entry = current;
				break;
			}
		}
		if(entry == null)
		{
			// keep entries sorted by hole, category and side
			boolean inserted = false;
			entry = new HazardInfo();
			for(int i = 0; i < entries.size(); i++)
			{
				HazardInfo current = getEntry(i);
				// Depth takes no part in ordering, so entries differing only in depth stay in
				// insertion order.
				if(hole < current.hole || (hole == current.hole && category < current.featureType) ||
				    (hole == current.hole && category == current.featureType && side < current.side))
				{
					entries.insertElementAt(entry, i);
					inserted = true;
					break;
				}
			}
			if(!inserted)
				entries.addElement(entry);
		}
		entry.hole = hole;
		entry.featureType = category;
		entry.depth = depth;
		entry.side = side;
		entry.latitude = lat;
		entry.longitude = lon;
		entry.highlighted = true;
		return entry;
	}

	public final int par(int start, int end, int sex)
	{
		int total = 0;
		// Both ends are inclusive, and holes with no par (0 or less) add nothing. On a nine-hole
		// course, par(1, 18, 1) counts the nine stored pars twice, because holePar maps holes 10
		// to 18 onto 1 to 9.
		for(int i = start; i<= end; i++)
		{
			byte p = holePar(i, sex);
			if(p > 0)
				total += p;
		}
		return total;
	}

	public final void save()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration re;
			// Without a known record, each stored record's header is read just far enough to reach
			// its key. The fields skipped here must match the writeFields order for each version.
			if(recordId == -1 || courseKey <= 0)
			{
				// look for an existing record of this course
				re = rs.enumerateRecords(null, null, false);
				while(re.hasNextElement())
				{
					int nextId = re.nextRecordId();
					int rsize = rs.getRecordSize(nextId);
					// The record is read into the shared MScoreCard.dataBuffer, and only its first
					// rsize bytes are parsed.
					rs.getRecord(nextId, MScoreCard.dataBuffer, 0);
					RecordReader fs = new RecordReader(MScoreCard.dataBuffer, rsize);
					String ver = fs.readField();
					int v = 0;
					if(ver.startsWith("ver."))
					{
						v = Integer.parseInt(fs.readField());
						Byte.parseByte(fs.readField());
					}
					fs.readField();
					if(v >= 550)
					{
						fs.readField();
					}
					if(v >= 600)
					{
						Integer.parseInt(fs.readField());
					}
					long key = Long.parseLong(fs.readField());
					if(courseKey == key || serverId == key)
					{
						recordId = nextId;
						courseKey = key;
						break;
					}
					else if(v >= 550 && serverId > 0 && serverId == Long.parseLong(fs.readField()))
					{
						recordId = nextId;
						courseKey = key;
						break;
					}
				}
			}
			if(courseKey <= 0)
				courseKey = serverId;
			StringBuffer sb = new StringBuffer(100);
			// The "ver." header and version number are what load and this scan test for before
			// reading the version-dependent fields.
			sb.append("ver.\n").append(midlet.versionNumber).append('\n');
			writeFields(sb);
			byte[] data = sb.toString().getBytes();
			try
			{
				if(recordId == -1)
					recordId = rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(recordId, data, 0, data.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(RecordStoreException rse)
		{
			// Any record store failure is reported through showAlert, and the course in memory
			// stays as it was.
			midlet.showAlert(3, null);
		}
	}

	public final void load(long courseId, long now)
	{
		try
		{
			// The store is opened without creating it, so a missing store ends in the empty catch
			// and the fields keep their defaults.
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while(re.hasNextElement())
			{
				int nextId = re.nextRecordId();
				int rsize = rs.getRecordSize(nextId);
				int start;
				rs.getRecord(nextId, MScoreCard.dataBuffer, 0);
				RecordReader fs = new RecordReader(MScoreCard.dataBuffer, rsize);
				String ver = fs.readField();
				int v = 0;
				if(ver.startsWith("ver."))
				{
					v = Short.parseShort(fs.readField());
				}
				else
					fs.position = 0;
				// start marks the status field, where parseRecord must begin once the key matches.
				start = fs.position;
				// The header of a record that may not match is skipped, so it sets no field.
				Byte.parseByte(fs.readField());
				fs.readField();
				if(v >= 550)
				{
					fs.readField();
				}
				if(v >= 600)
				{
					Integer.parseInt(fs.readField());
				}
				if(courseId == Long.parseLong(fs.readField()))
				{
					recordId = nextId;
					fs.position = start;
					parseRecord(fs, now, v);
					// The store is closed before save opens it again.
					rs.closeRecordStore();
					// rewrite records of older versions in the current format
					if(v < 600)
						save();
					// Only the first record with a matching key is loaded.
					return;
				}
			}
			rs.closeRecordStore();
		}
		catch(RecordStoreException rse)
		{
		}
	}

	/**
	 * v is the version from the record header, or 0 for a headerless record. It decides which
	 * fields exist.
	 */
	public final void parseRecord(RecordReader fs, long now, int v)
	{
		int i;
		status = Byte.parseByte(fs.readField());
		name = fs.readField();
		if(v >= 550)
		{
			subtitle = fs.readField();
		}
		if(v >= 600)
		{
			// This skips the flag that writeFields sets when hazard entries exist.
			Integer.parseInt(fs.readField());
		}
		if(subtitle.length() == 0)
		{
			// split a name of the form "name (subtitle)"
			int pos = name.indexOf('(');
			// For example, "Pine Hills (North)" becomes name "Pine Hills" and subtitle "North".
			// Requiring pos > 0 leaves a name that starts with "(" unsplit.
			if(pos > 0 && name.indexOf(')') == name.length() - 1)
			{
				subtitle = name.substring(pos + 1, name.length() - 1).trim();
				name = name.substring(0, pos).trim();
			}
		}
		courseKey = Long.parseLong(fs.readField());
		if(v >= 550)
		{
			serverId = Long.parseLong(fs.readField());
			serverStamp = Long.parseLong(fs.readField());
		}
		country = fs.readField();
		state = fs.readField();
		city = fs.readField();
		zip = fs.readField();
		if(v >= 520)
		{
			address = fs.readField();
			website = fs.readField();
			phone = fs.readField();
			email = fs.readField();
		}
		units = Byte.parseByte(fs.readField());
		if(v >= 550)
		{
			type = Byte.parseByte(fs.readField());
			holeCount = Byte.parseByte(fs.readField());
			for(i = 0; i < 5; i++)
			{
				tees[i].name = fs.readField();
				tees[i].color = Integer.parseInt(fs.readField());
				for(int j = 0; j < 18; j++)
					tees[i].holeLengths[j] = Short.parseShort(fs.readField());
			}
			int count = Integer.parseInt(fs.readField());
			// The stored list replaces the default ratings made by the constructor. For example,
			// with validFrom values 2000 and 1000 in that order and now 1500, the second one
			// becomes current.
			currentRecord = null;
			records.removeAllElements();
			for(i = 0; i < count; i++)
			{
				ScoreRecord sr = new ScoreRecord();
				sr.validFrom = Long.parseLong(fs.readField());
				sr.syncedAt = Long.parseLong(fs.readField());
				for(int k = 0; k < 5; k++)
				{
					sr.slopes[k] = Short.parseShort(fs.readField());
					sr.ratings[k] = Short.parseShort(fs.readField());
					sr.ladiesSlopes[k] = Short.parseShort(fs.readField());
					sr.ladiesRatings[k] = Short.parseShort(fs.readField());
				}
				records.addElement(sr);
				// The current tee ratings are the first ones whose validFrom is not after now. If
				// now is 0, it is the first one in the list.
				if(currentRecord == null && (now >= sr.validFrom || now == 0))
					currentRecord = sr;
			}
			// Falls back to the last tee ratings, which requires the record to list at least one.
			if(currentRecord == null)
				currentRecord = (ScoreRecord) records.elementAt(records.size() - 1);

			count = Integer.parseInt(fs.readField());
			// Versions are read the same way as the ratings: each has two times followed by 18
			// groups of par, hcp, ladies par and ladies hcp.
			currentVersion = null;
			versions.removeAllElements();
			for(i = 0; i < count; i++)
			{
				CourseVersion cv = new CourseVersion();
				cv.validFrom = Long.parseLong(fs.readField());
				cv.endTime = Long.parseLong(fs.readField());
				for(int k = 0; k < 18; k++)
				{
					cv.pars[k] = Byte.parseByte(fs.readField());
					cv.hcps[k] = Byte.parseByte(fs.readField());
					cv.ladiesPars[k] = Byte.parseByte(fs.readField());
					cv.ladiesHcps[k] = Byte.parseByte(fs.readField());
				}
				versions.addElement(cv);
				// Same rule as for the tee ratings, using validFrom.
				if(currentVersion == null && (now >= cv.validFrom || now == 0))
				{
					currentVersion = cv;
				}
			}
			if(currentVersion == null)
				currentVersion = (CourseVersion) versions.elementAt(versions.size() - 1);
		}
		else
		{
			// layout of records written before version 550
			int sets = 4;
			for(i = 0; i < sets; i++)
			{
				currentRecord.slopes[i] = Short.parseShort(fs.readField());
				currentRecord.ratings[i] = Short.parseShort(fs.readField());
				currentRecord.ladiesSlopes[i] = Short.parseShort(fs.readField());
				currentRecord.ladiesRatings[i] = Short.parseShort(fs.readField());
				tees[i].name = fs.readField();
				tees[i].color = Integer.parseInt(fs.readField());
			}
			for(i = 0; i < 18; i++)
			{
				currentVersion.pars[i] = Byte.parseByte(fs.readField());
				currentVersion.hcps[i] = Byte.parseByte(fs.readField());
				tees[0].holeLengths[i] = Short.parseShort(fs.readField());
				tees[1].holeLengths[i] = Short.parseShort(fs.readField());
				tees[2].holeLengths[i] = Short.parseShort(fs.readField());
				tees[3].holeLengths[i] = Short.parseShort(fs.readField());
			}
			// Older records may stop before the ladies pars and hcps.
			if(!fs.atEnd())
			{
				for(i = 0; i < 18; i++)
				{
					currentVersion.ladiesPars[i] = Byte.parseByte(fs.readField());
					currentVersion.ladiesHcps[i] = Byte.parseByte(fs.readField());
				}
			}
		}
		// The entry section is optional. If the record ends here, the entries already in memory
		// stay.
		if(!fs.atEnd())
		{
			entries.removeAllElements();
			int count = Integer.parseInt(fs.readField());
			for(i = 0; i < count; i++)
			{
				HazardInfo dist = new HazardInfo();
				dist.hole = Integer.parseInt(fs.readField());
				if(v >= 600)
				{
					dist.featureType = Integer.parseInt(fs.readField());
					dist.depth = Integer.parseInt(fs.readField());
					dist.side = Integer.parseInt(fs.readField());
				}
				else
				{
					// Records before version 600 store only the depth, so the category becomes 1
					// and the side becomes 2.
					dist.featureType = 1;
					dist.depth = Integer.parseInt(fs.readField());
					dist.side = 2;
				}
				dist.latitude = Double.parseDouble(fs.readField());
				dist.longitude = Double.parseDouble(fs.readField());
				if(v >= 550)
				{
					dist.highlighted = Byte.parseByte(fs.readField()) > 0;
				}
				else
					dist.highlighted = true;
				entries.addElement(dist);
			}
	    }
		// A nine-hole course stores nine pars. The mode chosen here controls how holeHandicap
		// extends them to eighteen holes.
		if(holeCount == 9)
		{
			// decide how the nine stored values map onto eighteen holes
			boolean large = false;
			boolean even = false;
			boolean odd = false;
			// Only the men's hcps decide the mode, although holeHandicap also applies it to ladies
			// hcps. A zero hcp counts toward neither odd nor even. For example, hcps 1 to 9 give
			// mode 1. Hcps 1, 3, up to 17 give mode 2. Hcps 2, 4, up to 18 give mode 3. A mix of
			// odd values and values above 9 gives mode 0.
			for(int j = 0; j < 9; j++)
			{
				if(currentVersion.hcps[j] > 9)
					large = true;
				if(currentVersion.hcps[j] > 0)
				{
					if(currentVersion.hcps[j] % 2 == 0)
						even = true;
					else
						odd = true;
				}
			}
			if(!large)
				nineHoleMode = 1;
			else if(odd == true && even == false)
				nineHoleMode = 2;
			else if(even == true && odd == false)
				nineHoleMode = 3;
			else
				nineHoleMode = 0;
	    }
	}

	/**
	 * Writes the version 600 layout that parseRecord reads, including the order slope, rating,
	 * ladies slope, ladies rating for tee ratings and par, hcp, ladies par, ladies hcp for versions.
	 */
	public final void writeFields(StringBuffer sb)
	{
		sb.append(status).append('\n');
		sb.append(name).append('\n');
		sb.append(subtitle).append('\n');
		// parseRecord and the key scans skip this flag, so it only shifts later fields by one.
		if(entries.size() > 0)
			sb.append("1\n");
		else
			sb.append("0\n");
		sb.append(courseKey).append('\n');
		sb.append(serverId).append('\n');
		sb.append(serverStamp).append('\n');
		sb.append(country).append('\n');
		sb.append(state).append('\n');
		sb.append(city).append('\n');
		sb.append(zip).append('\n');
		sb.append(address).append('\n');
		sb.append(website).append('\n');
		sb.append(phone).append('\n');
		sb.append(email).append('\n');
		sb.append(units).append('\n');
		sb.append(type).append('\n');
		sb.append(holeCount).append('\n');
		// All five tees and all 18 lengths are written even on a nine-hole course, because
		// parseRecord always reads that many.
		for(int i = 0; i < 5; i++)
		{
			sb.append(tees[i].name).append('\n');
			sb.append(tees[i].color).append('\n');
			for(int j = 0; j < 18; j++)
				sb.append(tees[i].holeLengths[j]).append('\n');
		}
		ScoreRecord sr;
		int count = records.size();
		sb.append(count).append('\n');
		for(int i = 0; i < count; i++)
		{
			sr = (ScoreRecord) records.elementAt(i);
			sb.append(sr.validFrom).append('\n');
			sb.append(sr.syncedAt).append('\n');
			for(int j = 0; j < 5; j++)
			{
				sb.append(sr.slopes[j]).append('\n');
				sb.append(sr.ratings[j]).append('\n');
				sb.append(sr.ladiesSlopes[j]).append('\n');
				sb.append(sr.ladiesRatings[j]).append('\n');
			}
		}
		CourseVersion cv;
		count = versions.size();
		sb.append(count).append('\n');
		for(int i = 0; i < count; i++)
		{
			cv = (CourseVersion) versions.elementAt(i);
			sb.append(cv.validFrom).append('\n');
			sb.append(cv.endTime).append('\n');
			for(int j = 0; j < 18; j++)
			{
				sb.append(cv.pars[j]).append('\n');
				sb.append(cv.hcps[j]).append('\n');
				sb.append(cv.ladiesPars[j]).append('\n');
				sb.append(cv.ladiesHcps[j]).append('\n');
			}
		}
		// The entry count comes first, then seven fields per entry, in the order parseRecord reads
		// them for version 600.
		sb.append(entries.size()).append('\n');
		for(int i = 0; i < entries.size(); i++)
		{
			HazardInfo dist = (HazardInfo)entries.elementAt(i);
			sb.append(dist.hole).append('\n');
			sb.append(dist.featureType).append('\n');
			sb.append(dist.depth).append('\n');
			sb.append(dist.side).append('\n');
			sb.append(dist.latitude).append('\n');
			sb.append(dist.longitude).append('\n');
			if(dist.highlighted)
				sb.append("1\n");
			else
				sb.append("0\n");
		}
	}

	public final void saveOrDelete()
	{
		// When GameRound.findRecordId returns a non-negative id for this courseKey, the course is
		// kept: its status becomes 1 and it is saved instead of deleted.
		if(GameRound.findRecordId(0, 0, courseKey) >= 0)
		{
			status = 1;
			save();
			return;
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// A course that was never stored has recordId -1, so nothing is deleted.
			if(recordId >= 0)
				rs.deleteRecord(recordId);
			rs.closeRecordStore();
		}
		catch(RecordStoreException rse)
		{
		}
	}

	public final String yardage(int tee, int hole)
	{
		// tee is 0 to 4 and hole is 1 to 18. On a nine-hole course, holes 10 to 18 read the
		// lengths of holes 1 to 9.
		if(holeCount == 9 && hole > 9)
			hole -= 9;
		if(tees[tee].name.length() <= 0)
			return null;
		int dist = tees[tee].holeLengths[hole - 1];
		if(dist <= 0)
			return "-";
		// The length is converted only when the stored units differ from display option 0.
		if(units == 1 && midlet.displayOptions[0] == 0)
			dist = midlet.metersToYards(dist);
		else if(units == 0 && midlet.displayOptions[0] == 1)
			dist = midlet.yardsToMeters(dist);
		return Integer.toString(dist);
	}

	public final String courseName()
	{
		// This reverses the split in parseRecord: "Pine Hills" with subtitle "North" gives "Pine
		// Hills (North)".
		return(subtitle.length() > 0 ? name+ " (" + subtitle + ")" : name);
	}

	/**
	 * Holes are numbered from 1. Unless sex is 1, a positive ladies hcp replaces the hcp. In mode 1 a
	 * stored 4 gives 7 on holes 1 to 9 and 8 on holes 10 to 18.
	 */
	public final byte holeHandicap(int hole, int sex)
	{

		// The hole as asked is kept, because the nine-hole modes depend on front or back nine
		// after the hole has been folded.
		int originalHole = hole;
		if(holeCount == 9 && hole > 9)
			hole -= 9;
		int hcp = currentVersion.hcps[hole - 1];

		if(sex != 1 && currentVersion.ladiesHcps[hole-1] > 0)
			hcp = currentVersion.ladiesHcps[hole-1];

		if(holeCount != 9)
			return (byte)hcp;

		if(nineHoleMode == 1)
		{
			if(originalHole < 10)
				hcp = hcp * 2 - 1;
			else
				hcp = hcp * 2;
		}
		else if(nineHoleMode == 2)
		{
			// In mode 2, a stored 5 stays 5 on the front nine and becomes 6 on the back.
			if(originalHole > 9)
				hcp++;
		}
		else if(nineHoleMode == 3)
		{
			// In mode 3, a stored 6 becomes 5 on the front nine and stays 6 on the back.
			if(originalHole < 10)
				hcp--;
		}

		return (byte)hcp;
	}

	/**
	 * Like holeHandicap but with the pars (ladies pars unless sex is 1), and with no nine-hole
	 * adjustment.
	 */
	public final byte holePar(int hole, int sex)
	{

		if(holeCount == 9 && hole > 9)
			hole -= 9;
		// On a nine-hole course, hole 12 reads the values of hole 3.
		int par = currentVersion.pars[hole - 1];

		if(sex != 1 && currentVersion.ladiesPars[hole-1] > 0)
			par = currentVersion.ladiesPars[hole-1];

		return (byte)par;
	}

}
