import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Player data kept in the "players" record store as newline-separated text; recordId links an
 * instance to its stored record.
 */
public final class Player
{
	public String name;
	public byte kind=1;
	public byte hcpSystem=0,sex=1;
	private byte type=0;
	public long lastModified;
	public String shortName;
	public short handicap;
	public String homeClub,memberNumber,email;
	public short serverHandicap;

	// record id in the store, -1 while the player is not stored yet
	private int recordId;

	/**
	 * Per-hole arrays for up to 18 holes; the constructor fills them with -1 (no value yet),
	 * except penalties which start at 0.
	 */
	public byte strokes[]=new byte[18],holeAdjusted[]=new byte[18];
	public byte putts[]=new byte[18],fairways[]=new byte[18];
	public byte penalties[]=new byte[18],saves[]=new byte[18];
	public byte courseHandicap,teeIndex;
	public short roundHandicap;
	public String clubs[]= {"","","","","","","","","","","","","","","","","",""};

	public static String STORE_NAME="players";

	private MScoreCard owner;

	public Player(String pName,MScoreCard pOwner)
	{
		owner=pOwner;
		recordId=-1;
		lastModified=System.currentTimeMillis();
		// -100 serves as the initial handicap of a player that has not been loaded.
		handicap=-100;

		for(int t=0;t<18;t++) {
			strokes[t]=-1;
			holeAdjusted[t]=-1;
			putts[t]=-1;
			fairways[t]=-1;
			penalties[t]=0;
			saves[t]=-1;
		}

		// A null or empty name leaves a fresh, unstored player with recordId -1.
		if ((pName==null) || (pName.length()<=0))
			return;

		// load the stored player
		load(pName,0);
	}

	/**
	 * Writes the player as one record: a new record while recordId is -1, otherwise an overwrite
	 * of the record it came from. recordId is not updated after addRecord, so a second save on the
	 * same instance adds another record.
	 */
	public final void save()
	{
		// store all information to a string
		StringBuffer buffer=new StringBuffer(50);
		appendTo(buffer);

		try {
			RecordStore rs=RecordStore.openRecordStore(STORE_NAME,true);
			try {
				if (recordId==-1) {
					rs.addRecord(buffer.toString().getBytes(),0,buffer.toString().getBytes().length);
				} else {
					rs.setRecord(recordId,buffer.toString().getBytes(),0,buffer.toString().getBytes().length);
				}
			} finally {
				rs.closeRecordStore();
			}
		}
		catch(RecordStoreException e) {
			// SERIOUS error saving player
			owner.showAlert(3,null);
		}
	}

	/**
	 * Field order here is the record layout read back by readFrom and skipped by index in
	 * SendToForm; adding or moving a field breaks both. Null strings are written as the text
	 * "null".
	 */
	public final void appendTo(StringBuffer buffer)
	{
		buffer.append(type);
		buffer.append('\n');
		buffer.append(name);
		buffer.append('\n');
		buffer.append(lastModified);
		buffer.append('\n');
		buffer.append(shortName);
		buffer.append('\n');
		buffer.append(handicap);
		buffer.append('\n');
		buffer.append(homeClub);
		buffer.append('\n');
		buffer.append(memberNumber);
		buffer.append('\n');
		buffer.append(sex);
		buffer.append('\n');
		buffer.append(hcpSystem);
		buffer.append('\n');
		buffer.append(email);
		buffer.append('\n');
	}

	/**
	 * Finds a record by exact name, or by lastModified when playerName is null, and loads it. If
	 * nothing matches, the fields keep their values. A missing store is ignored.
	 */
	public final void load(String playerName,long modifiedOnServer)
	{
		RecordStore rs;
		try {
			rs=RecordStore.openRecordStore(STORE_NAME,false);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			while(re.hasNextElement()) {
				int recordId=re.nextRecordId();
				int recordSize=rs.getRecordSize(recordId);
				rs.getRecord(recordId,MScoreCard.dataBuffer,0);

				RecordReader reader=new RecordReader(MScoreCard.dataBuffer,recordSize);

				// Only the first three fields are parsed to test the match, into locals so a record
				// that does not match sets no field; the reader is rewound before the full read.
				Byte.parseByte(reader.readField());
				String recordName=reader.readField();
				long recordModified=Long.parseLong(reader.readField());

				if (((playerName!=null)&&(playerName.equals(recordName))) || ((playerName==null)&&(recordModified==modifiedOnServer))) {
					this.recordId=recordId;
					// read the rest of the data from the record.
					reader.position=0;
					readFrom(reader);
					break;
				}
			}
			rs.closeRecordStore();
		}
		catch(RecordStoreException e) { }
	}

	/**
	 * Reports whether another record (not this one) has the same name, ignoring case, or the same
	 * lastModified.
	 */
	public final boolean claimMatch(boolean update)
	{
		// return whether or not a match was found.
		try {
			RecordStore rs=RecordStore.openRecordStore(STORE_NAME,false);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			while(re.hasNextElement()) {
				int recordId=re.nextRecordId();
				int recordSize=rs.getRecordSize(recordId);
				rs.getRecord(recordId,MScoreCard.dataBuffer,0);
				RecordReader reader=new RecordReader(MScoreCard.dataBuffer,recordSize);
				// Type field is skipped.
				Byte.parseByte(reader.readField());
				if (name.toLowerCase().equals(reader.readField().toLowerCase()) && (this.recordId!=recordId)) {
					// match found
					if (update) {
						lastModified=Long.parseLong(reader.readField());
						this.recordId=recordId;
					}
					rs.closeRecordStore();
					return true;
				}
				// Read only when the name did not match, so the next field is the lastModified field
				// here.
				if ((lastModified==Long.parseLong(reader.readField())) && (this.recordId!=recordId)) {
					// match found
					if (update) this.recordId=recordId;
					rs.closeRecordStore();
					return true;
				}
			}
			rs.closeRecordStore();
		}
		catch(RecordStoreException e) { }
		return false;
	}

	/**
	 * Reads the fields in appendTo order. email is optional, so records written without it still
	 * load.
	 */
	public final void readFrom(RecordReader reader)
	{
		type=Byte.parseByte(reader.readField());
		name=reader.readField();
		lastModified=Long.parseLong(reader.readField());
		shortName=reader.readField();
		handicap=Short.parseShort(reader.readField());
		homeClub=reader.readField();
		memberNumber=reader.readField();
		sex=Byte.parseByte(reader.readField());
		hcpSystem=Byte.parseByte(reader.readField());
		if (!reader.atEnd())
			email=reader.readField();
	}

	/**
	 * Refuses deletion while any stored round references this player's lastModified; returns true
	 * even if the player was never stored or deletion fails.
	 */
	public final boolean delete()
	{
		// a stored round still refers to this player
		if (GameRound.findRecordId(0,lastModified,0)>=0)
			return false;
		try {
			RecordStore rs=RecordStore.openRecordStore(STORE_NAME,true);
			if (recordId>=0)
				rs.deleteRecord(recordId);
			rs.closeRecordStore();
		} catch(RecordStoreException e) { }
		return true;
	}
}
