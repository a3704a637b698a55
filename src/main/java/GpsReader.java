import java.io.InputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Gps reader implements a generic gps reader for communication via serial port
*/

public class GpsReader extends LocationTracker implements Runnable, CommandListener
{
	private double  latitude=0, longitude=0;
	private boolean connectRequested=false;
	private long    lastFixTime=0;
	private Form connectForm;
	private ChoiceGroup portGroup;

	/** The stop method will set the 'running' flag which will exit the run loop.
	*/
	public final void stop()
	{
		// set running to true to tell the gps tread that is time to go home
		running=true;
	}

	/** The run method is the reading loop for the GPS. The loop will open the COM port and start reading GPS data,
	* taking the latitude and longitude from the GGA or RMC records.
	*/

	public void run ()
	{
		CommConnection link = null;

		// show connect form
		connectForm = new Form("Connect to GPS");
		portGroup = new ChoiceGroup("Connect via COM Port:", Choice.POPUP);
		for(int i=0; i < 10; i++) {
			portGroup.append("COM"+i,null);
			if (card.ComPort == i) 
				portGroup.setSelectedIndex(i,true);
		}
		connectForm.append(portGroup);
		connectForm.addCommand(card.cancelCommand);
		connectForm.addCommand(new Command("Connect",Command.OK,1));
		connectForm.setCommandListener(this);
		card.display.setCurrent(connectForm);

		// connect to the GPS or failure
		while (!running) {
			try { Thread.sleep(250); } catch(Exception ex) {};
			if (connectRequested) {
				try {
					link = (CommConnection)Connector.open("comm:COM"+portGroup.getSelectedIndex());
				} catch (Exception ex) {
					// connect failed
					link=null;
				};
				if (link != null) {
					break;
				}
				else {
					// failure
					connectRequested=false;
					card.display.setCurrent(card.GPSCanvas);
					card.stopGPS();
					card.showAlert(-1,"Cannot connect to the GPS device");
					return;
				}
			}
		}

		// connection cancelled
		if (running) return;

		// save settings if changed
		if (card.ComPort != portGroup.getSelectedIndex()) {
			card.ComPort = portGroup.getSelectedIndex();
			card.saveSettings();
		}

		// display GPS screen
		card.display.setCurrent(card.GPSCanvas);

		InputStream iStream=null;
		int ch=0;
		while (!running) {

			try
			{
				if (link==null)
					link = (CommConnection)Connector.open("comm:COM"+card.ComPort);
				// A fresh stream per connection; both are closed and reopened after any exception.
				iStream = link.openInputStream();

				String line;
				int avail=2;
				line = "";
				do
				{
					double latitude  = 0;
					double longitude = 0;

					// chech for timeout
					if ((status == 1) && ((System.currentTimeMillis()-lastFixTime) > 4000)) {
						status = 2;
						card.updateGPSScreen();
					}
					if ((status == 2) && ((System.currentTimeMillis()-lastFixTime) > 9000)) {
						status=0;
						throw new Exception("Reconnect");
					}

					// Sleeps only when the last poll found at most one byte, so bursts are read
					// without delay.
					if (avail <=1)
						Thread.sleep(1000);

					avail = iStream.available();
					if (avail > 0) {
						ch=iStream.read();
						line=line+(char)ch;
						// A sentence is handled when the next '$' arrives. The buffer then still
						// starts with the type name and ends with '$', so substring(0,5) is the
						// type, e.g. "GPGGA".
						if ((char)ch=='$') {
							if (line.length() > 5)  {
								// data is according to NMEA format
								String fields = line.substring(5,line.length());
								if (line.substring(0,5).compareTo("GPGGA")==0) {
									try {
										String tokens[] = splitFields(fields);
										// A GGA fix-quality field of "0" means no fix.
										if (tokens[5].equals("0")) {
											latitude = 0;
											longitude = 0;
										}
										else {
											// NMEA gives ddmm.mmmm and dddmm.mmmm; e.g. "4807.038"
											// becomes 48 + 7.038/60 = 48.1173 degrees.
											latitude=Double.parseDouble(tokens[1].substring(0,2))+Double.parseDouble(tokens[1].substring(2))/60;
											if (tokens[2].equalsIgnoreCase("S"))
												latitude=-latitude;
											longitude=Double.parseDouble(tokens[3].substring(0,3))+Double.parseDouble(tokens[3].substring(3))/60;
											if (tokens[4].equalsIgnoreCase("W"))
												longitude=-longitude;
										}
									} catch (Exception e) {
										latitude = 0;
										longitude = 0;
									}
								} 
								else if (line.substring(0,5).compareTo("GPRMC")==0) {
									try {
										String tokens[] = splitFields(fields);
										// In RMC "A" marks a valid position; anything else counts
										// as no fix.
										if (tokens[1].equals("A")) {
											latitude=Double.parseDouble(tokens[2].substring(0,2))+Double.parseDouble(tokens[2].substring(2))/60;
											if (tokens[3].equalsIgnoreCase("S"))
												latitude=-latitude;
											longitude=Double.parseDouble(tokens[4].substring(0,3))+Double.parseDouble(tokens[4].substring(3))/60;
											if (tokens[5].equalsIgnoreCase("W"))
												longitude=-longitude;
										}
										else {
											latitude = 0;
											longitude = 0;
										}
									} catch (Exception e) {
										latitude = 0;
										longitude = 0;
									}
								}

								// A position of exactly 0,0 is treated as no fix.
								if ((longitude != 0) || (latitude != 0)) {
									status=1;
									this.latitude  = latitude;
									this.longitude = longitude;
									lastFixTime   = System.currentTimeMillis();

									// recalculate distances
									if (filterValue != course.currentHole)
										selectByGroup(course.currentHole);

									// calculate distance between green center and current position
									for(int i=0; i < distances.length; i++) {
										if (nearbyPoints[i]==null)
											distances[i]=-1;
										else {
											distances[i] = distanceMeters(nearbyPoints[i].latitude,nearbyPoints[i].longitude,this.latitude,this.longitude);
											if (card.displayOptions[0]==0)
												distances[i]=card.metersToYards(distances[i]);
											// Distances are stored as positive values.
											if (distances[i]<0) distances[i]=-distances[i];
										}
									}
								}
							}
							// refresh screen
							card.updateGPSScreen();
							line = "";
						}
					}
					// End of stream leaves the inner loop, closes, and reconnects.
					if (ch == -1) break;

				} while (!running);
			}
			catch (Exception e)
			{
			}

			// close all streams if we get here because a exception occurred

			status=0;	// GPS lost
			try {iStream.close();} catch (Exception e) {}
			try {link.close();}    catch (Exception e) {}

			try { Thread.sleep(1000); } catch (Exception ex) {}
			link = null;
		}

		// close all streams
		try {iStream.close();} catch (Exception e) {};
		try {link.close();} catch (Exception e) {};

		// stop the GPS
		card.stopGPS();
	}

	public void commandAction(Command command,Displayable screen) {
		if (command==card.cancelCommand) {
			running=true;
			card.display.setCurrent(card.GPSCanvas);
			card.stopGPS();
			return;
		}
		connectRequested=true;
	}

	/**
	* getLatitude gets the latitude obtained from the GPS device. A call to this method will return the latitude as read
	* from the GPS device on the serial port.
	* @return the latitude of the GPS fix
	*/
	public final double getLatitude()
	{
		// Coordinates are reported only while a fix is current; otherwise 0.
		if (status==1)
			return latitude;
		return 0;
	}

	/**
	* getLongitude gets the longitude obtained from the GPS device. A call to this method will return the longitude as
	* read from the GPS device on the serial port.
	* @return the longitude of the GPS fix
	*/
	public final double getLongitude()
	{
		if (status==1)
			return longitude;
		return 0;
	}
}
