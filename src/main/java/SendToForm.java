/*
 * Lets the user pick who gets a round: the server, players with an email, and other saved
 * addresses. The constructor fills three multiple-choice groups. The first holds the current
 * round's players with an email, preselected, followed by stored players not in the round. The
 * last holds the addresses kept in the "emails" record store, each with its saved selection. New
 * Recipient and Delete Recipient open a TextBox or a List whose commands come back to this same
 * listener, and each change rewrites the emails store. Send joins the selected addresses with
 * commas and passes them, with the server flag, to submitRound.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SendToForm extends Form implements CommandListener
{
	private MScoreCard app;
	private ChoiceGroup emailsGroup,playersGroup,serverGroup;
	private Command deleteCommand,newCommand;
	private Displayable returnScreen;
	/**
	 * Holds the email for each playersGroup entry at the same index. Every append to playersGroup
	 * must be paired with an addElement here, or Send picks the wrong address.
	 */
	private Vector addresses=new Vector();

	public SendToForm(MScoreCard pApp)
	{
		super("Send To:");
		app=pApp;
		// The screen shown before this form; after Send it becomes app.nextScreen.
		returnScreen=app.display.getCurrent();

		serverGroup=new ChoiceGroup("",Choice.MULTIPLE);
		// The server is preselected as a recipient.
		serverGroup.setSelectedIndex(serverGroup.append("Server",null),true);
		append(serverGroup);

		addresses.removeAllElements();
		playersGroup=new ChoiceGroup("",Choice.MULTIPLE);
		for(int t=0;t<app.game.playerCount;t++) {
			// Current round players that have an email are listed and preselected.
			if ((app.game.players[t].email!=null) && (app.game.players[t].email.length()>0)) {
				playersGroup.setSelectedIndex(playersGroup.append(app.game.players[t].name,null),true);
				addresses.addElement(app.game.players[t].email);
			}
		}

		// the app is used as the record comparator below
		app.chooseScreen.listMode=4;
		// Any failure, such as a missing "players" store (opened without create), ends this scan
		// silently and keeps the entries already added.
		try {
			RecordStore rs=RecordStore.openRecordStore("players",false);
			RecordEnumeration re=rs.enumerateRecords(null,app,false);
			while(re.hasNextElement()) {
				int recordId=re.nextRecordId();
				rs.getRecord(recordId,MScoreCard.dataBuffer,0);
				RecordReader rReader=new RecordReader(MScoreCard.dataBuffer,rs.getRecordSize(recordId));
				// skip records of type 1
				if (Byte.parseByte(rReader.readField())==1) continue;
				// Round players were already added with their own email, so a stored player is
				// listed only when no round player has exactly this name.
				String name=rReader.readField();
				// Moves past the fields after name up to email, the tenth field in appendTo order;
				// changing the layout shifts this count.
				for(int t=0;t<7;t++)	// skip to the email field
					rReader.readField();
				String email=rReader.readField();
				if ((email!=null) && (email.length()>0)) {
					boolean exists=false;
					for(int t=0;t<app.game.playerCount;t++)
						if (app.game.players[t].name.equals(name))
							exists=true;
					if (!exists) {
						playersGroup.append(name,null);
						addresses.addElement(email);
					}
				}
			}
			rs.closeRecordStore();
		} catch(Exception e) { }
		// The "Players:" label and group are added only when there is at least one entry.
		if (playersGroup.size()>0) {
			append("Players:");
			append(playersGroup);
		}


		emailsGroup=new ChoiceGroup("",Choice.MULTIPLE);
		try {
			RecordStore rs=RecordStore.openRecordStore("emails",false);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			while(re.hasNextElement()) {
				int recordId=re.nextRecordId();
				rs.getRecord(recordId,MScoreCard.dataBuffer,0);
				RecordReader rReader=new RecordReader(MScoreCard.dataBuffer,rs.getRecordSize(recordId));
				String name=rReader.readField();
				// Each emails record is a name line followed by "1" or "0", as saveEmails writes
				// it; the flag restores the last selection.
				byte selected=Byte.parseByte(rReader.readField());
				if (name.length()>0)
					emailsGroup.setSelectedIndex(emailsGroup.append(name,null),selected==1);
			}
			rs.closeRecordStore();
		} catch(Exception e) { }

		if (emailsGroup.size()>0) {
			append("Others:");
			append(emailsGroup);
		}

		app.addFormCommand(this,app.sendCommand,this);
		app.addFormCommand(this,app.cancelCommand,this);
		app.addFormCommand(this,newCommand=new Command("New Recipient",Command.SCREEN, 30),this);
		app.addFormCommand(this,deleteCommand=new Command("Delete Recipient",Command.SCREEN, 31),this);
		app.SetFormLayout(this);
	}

	public final void commandAction(Command cmd,Displayable screen)
	{
		// Tells this form apart from the TextBox and List that share this listener.
		if (screen==this) {
			if (cmd==newCommand) {
				TextBox textBox=new TextBox("Email","",80,TextField.ANY);
				textBox.addCommand(app.okCommand);
				textBox.addCommand(app.cancelCommand);
				textBox.setCommandListener(this);
				app.display.setCurrent(textBox);
				return;
			}

			// With no saved addresses, Delete Recipient matches nothing below and does nothing.
			if ((cmd==deleteCommand) && (emailsGroup.size()>0)) {
				List list=new List("Delete Recipient",List.IMPLICIT);
				for(int t=0;t<emailsGroup.size();t++)
					list.append(emailsGroup.getString(t),null);
				list.setCommandListener(this);
				list.addCommand(app.deleteCommand);
				list.addCommand(app.cancelCommand);
				app.display.setCurrent(list);
				return;
			}

			// Cancel drops the current game and shows the rounds list.
			if (cmd==app.cancelCommand) {
				app.game=null;
				app.showRounds(0);
				return;
			}

			if (cmd==app.sendCommand) {

				app.showProgress("Sending Round",0);
				app.nextScreen=returnScreen;

				// Stores the current selections first, so the next form preselects the same
				// addresses.
				saveEmails();

				StringBuffer recipients=new StringBuffer(100);
				for(int t=0;t<playersGroup.size();t++) {
					if (playersGroup.isSelected(t)) {
						recipients.append(',');
						recipients.append(addresses.elementAt(t));
					}
				}

				for(int t=0;t<emailsGroup.size();t++) {
					if (emailsGroup.isSelected(t)) {
						recipients.append(',');
						recipients.append(emailsGroup.getString(t));
					}
				}
				// Each address is prefixed with a comma, so the leading one is dropped. For
				// example ",a@x,b@y" becomes "a@x,b@y"; with nothing selected the result is "".
				if (recipients.length()>0) recipients.deleteCharAt(0);

				app.game.submitRound(serverGroup.isSelected(0),recipients.toString());
			}
		} else {
			// Picking an item in the implicit List deletes it too. The List was built in
			// emailsGroup order, so its index matches.
			if ((cmd==app.deleteCommand)|| (cmd==List.SELECT_COMMAND)) {
				emailsGroup.delete(((List) screen).getSelectedIndex());
				saveEmails();
			} else if (cmd==app.okCommand) {
				// Newlines become spaces and the ends are trimmed, so the entry stays a single
				// line in its record.
				emailsGroup.setSelectedIndex(emailsGroup.append(((TextBox) screen).getString().replace('\n',' ').trim(),null),true);
				// The "Others" group is added to the form only once, when its first entry appears; a
				// group emptied by Delete Recipient is still on the form, as its last item.
				if (emailsGroup.size()==1 && get(size()-1)!=emailsGroup) {
					append("Others:");
					append(emailsGroup);
				}
				saveEmails();
			}
			// Every TextBox or List command, Cancel included, returns to this form.
			app.display.setCurrent(this);
		}
	}

	private void saveEmails()
	{
		StringBuffer buffer=new StringBuffer(100);
		try {
			// The whole store is deleted and rebuilt on each save, so record order follows group
			// order. Deleting a store that does not exist throws, and that is ignored.
			RecordStore.deleteRecordStore("emails");
		} catch(RecordStoreException exception) {
		}
		try {
			byte record[];
			// If a write fails, the loop stops silently and the store keeps only the entries
			// written so far.
			RecordStore rs=RecordStore.openRecordStore("emails",true);
			for(int t=0;t<emailsGroup.size();t++) {
				buffer.delete(0,buffer.length());
				buffer.append(emailsGroup.getString(t));
				buffer.append('\n');
				if (emailsGroup.isSelected(t))
					buffer.append("1\n");
				else buffer.append("0\n");
				record=buffer.toString().getBytes();
				rs.addRecord(record,0,record.length);
			}
			rs.closeRecordStore();
		} catch(RecordStoreException e) {}
	}
}
