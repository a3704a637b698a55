/*
 * Finds a Bluetooth GPS receiver, connects to its serial port service and turns the NMEA sentences
 * it sends into a position and into distances to nearby course points. run works in two phases
 * chosen by inquiryDone. First a device inquiry fills the device list. Then, after commandAction
 * marks the inquiry done and starts a new thread, a service search yields connectionUrl and a read
 * loop parses the stream. The discovery callbacks run on other threads and hand their results to
 * run through devices, inquiryDone, serviceSearchDone and connectionUrl, which run polls every 500
 * ms. Setting the running flag, through stop or Cancel, asks each of the four loops in run to end.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class GpsReceiver extends LocationTracker implements Runnable, 
                                                            DiscoveryListener, 
                                                            CommandListener {

  /**
   * Remote devices in discovery order; element i matches row i of deviceList once the placeholder
   * row is cleared on the first discovery.
   */
  private Vector devices = new Vector();
  /**
   * Last accepted fix in decimal degrees; the getters return it only while status is 1.
   */
  private double latitude = 0;
  private double longitude = 0;
  /**
   * Keeps the Cancel command from being added again when run restarts the search.
   */
  private boolean commandsAdded = false;
  private int serviceSearchId = 0;
  private long lastFixTime = 0;
  private boolean inquiryDone = false;
  private boolean serviceSearchDone = false;
  /**
   * 0x1101 is the Bluetooth Serial Port Profile UUID, the only service searched for.
   */
  private UUID[] serviceUuids = {new UUID(0x1101)};
  /**
   * Set by servicesDiscovered from the first matching record; it stays null if no record arrived.
   */
  private String connectionUrl;
  private List deviceList = null;
  private DiscoveryAgent discoveryAgent = null;

  public GpsReceiver(){
    this.deviceList = new List("Devices", List.IMPLICIT);
    deviceList.setCommandListener(this);
  }

  /**
   * Only raises the running flag; each loop in run notices it on its next check, which can take
   * about 2 seconds while no data arrives.
   */
  public final void stop(){
    this.running = true;
  }

  public void run(){

    // Phase one is the device inquiry; the else branch, phase two, connects to the device chosen
    // in the list.
    if (inquiryDone == false){
      if (this.commandsAdded == false){
        deviceList.addCommand(card.cancelCommand);
        card.chooseScreen = null;
        card.nextScreen = deviceList;
        this.commandsAdded = true;
      }

      // Placeholder row; deviceDiscovered clears it when the first device arrives, and
      // commandAction ignores a selection of it.
      deviceList.append("<Searching...>", null);

      // Show list screen...
      card.display.setCurrent(deviceList);

      try {

        discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        // GIAC finds all discoverable devices; results come back through deviceDiscovered and
        // inquiryCompleted on another thread.
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);

        // Animate the title until the inquiry completes or is cancelled...
        int count = 0;
        while (!inquiryDone){
          if (this.running == true) break;

          // count cycles through 0, 1, 2 and 3, so with the 500 ms sleep the dots repeat every 2
          // seconds; setting it to -1 at 3 lets the increment bring it back to 0.
          if (count == 0) {
            deviceList.setTitle("Searching");
          } else if (count == 1) {
            deviceList.setTitle("Searching.");
          } else if (count == 2) {
            deviceList.setTitle("Searching..");
          } else if (count == 3) {
            deviceList.setTitle("Searching...");
            count = -1;
          }
          ++count;

          Thread.sleep(500);
        }

        if (devices.size() == 0){
          deviceList.setTitle("No Devices Found");
        } else {
          deviceList.setTitle("Devices Found");
        }

      } catch (Exception ex){

        // Only an inquiry still running is cancelled; a null agent means LocalDevice failed before
        // any inquiry started.
        if (!(inquiryDone) && discoveryAgent != null){
          discoveryAgent.cancelInquiry(this);
        }

        deviceList.setTitle("Error");

        card.showAlert(0, "Error when searching GPS devices: " + ex.getMessage());
      }

      // With no devices the list holds only the placeholder, so it is emptied and Select is added
      // here, because deviceDiscovered never ran to add it.
      if (devices.size() == 0){
        deviceList.deleteAll();
        deviceList.addCommand(card.selectCommand);
      }
      // Always the last row, after the devices, so its index lies past the end of devices.
      deviceList.append("<Search Again>", null);

    } else if (inquiryDone == true) {
      StreamConnection conn = null;
      InputStream is = null;

      card.display.setCurrent(card.GPSCanvas);

      // Reset so that the flag and URL from an earlier session are not reused.
      this.serviceSearchDone = false;
      connectionUrl = null;

      try {
        // The selected row index picks the device, which relies on rows and devices sharing the
        // same order.
        this.serviceSearchId = discoveryAgent.searchServices(null,
                                                             serviceUuids,
                                                             (RemoteDevice)devices.elementAt(deviceList.getSelectedIndex()),
                                                             this);

        // Waits for servicesDiscovered or serviceSearchCompleted, or for Cancel.
        while(!this.running && !this.serviceSearchDone){
          Thread.sleep(500);
        }

      } catch (Exception ex){
        // Any failure while starting or waiting on the search ends the GPS session, and running is
        // set so that no other loop continues.
        card.nextScreen = card.GPSCanvas;
        discoveryAgent.cancelServiceSearch(serviceSearchId);
        card.stopGPS();
        this.running = true;
        card.showAlert(0, "Cannot connect to the GPS device");
        return;
      }

      int data = 0;
      char ch;
      String fields;
      String serial = "";

      // Reconnect loop: each pass opens the stream, reads until the stream ends or fails, marks
      // the fix stale, closes, and waits 2 seconds before trying again.
      while (!this.running) {
        try {
          conn = (StreamConnection)Connector.open(connectionUrl);
          is = conn.openInputStream();

          int available;


          serial = "";
          Thread.sleep(500);

          do {
            // A byte is read only when one is available, so read does not block and the loop still
            // sees the running flag.
            if ((available = is.available()) > 0){

              data = is.read();
              ch = (char)data;
              serial += ch;

              // A '$' ends the sentence collected so far; serial then holds that sentence without
              // its leading '$', such as GPGGA followed by its comma fields and the closing '$'.
              if (ch == '$'){
                if (serial.length() > 5){

                  double latitude = 0;
                  double longitude = 0;
                  // fields drops the five-character sentence type; the comma fields that
                  // splitFields returns are read below by position.
                  fields = serial.substring(5, serial.length());

                  if (serial.substring(0, 5).compareTo("GPGGA") == 0){
                    try {
                      String tokens[] = splitFields(fields);
                      // A "0" in tokens[5], the GGA fix quality, means no fix, so the position
                      // stays 0,0 and is not used.
                      if (!tokens[5].equals("0")){
                        // Latitude is ddmm.mmm, two degree digits followed by minutes: "4807.038"
                        // gives 48 + 7.038 / 60 = 48.1173 degrees, and S makes it negative.
                        latitude = Double.parseDouble(tokens[1].substring(0, 2)) + (Double.parseDouble(tokens[1].substring(2)) / 60);
                        if (tokens[2].equalsIgnoreCase("S")){
                          latitude = -latitude;
                        }

                        // Longitude has three degree digits: "01131.000" gives 11 + 31 / 60 =
                        // 11.5167, and W makes it negative.
                        longitude = Double.parseDouble(tokens[3].substring(0, 3)) + (Double.parseDouble(tokens[3].substring(3)) / 60);
                        if (tokens[4].equalsIgnoreCase("W")){
                          longitude = -longitude;
                        }
                      }
                    } catch (Exception ex) {
                      // A short or malformed sentence falls back to 0,0, which the check below
                      // treats as no fix.
                      latitude = 0;
                      longitude = 0;
                    }
                  } else if (serial.substring(0, 5).compareTo("GPRMC") == 0){
                    try {
                      String tokens[] = splitFields(fields);
                      // In RMC, tokens[1] is the status field and only "A" (valid) is used; the
                      // position fields then sit one place later than in GGA.
                      if (tokens[1].equals("A")){
                        latitude = Double.parseDouble(tokens[2].substring(0, 2)) + (Double.parseDouble(tokens[2].substring(2)) / 60);
                        if (tokens[3].equalsIgnoreCase("S")){
                          latitude = -latitude;
                        }

                        longitude = Double.parseDouble(tokens[4].substring(0, 3)) + (Double.parseDouble(tokens[4].substring(3)) / 60);
                        if (tokens[5].equalsIgnoreCase("W")){
                          longitude = -longitude;
                        }
                      }
                    } catch (Exception ex) {
                      latitude = 0;
                      longitude = 0;
                    }
                  }

                  // A position of exactly 0,0 counts as no fix, so it changes neither the stored
                  // fix nor lastFixTime.
                  if (longitude != 0 || latitude != 0) {
                    // Status 1 marks a current fix, which the getters require; status 2 marks a
                    // stale or lost one.
                    this.status = 1;

                    this.latitude = latitude;
                    this.longitude = longitude;

                    // Reruns selectByGroup whenever filterValue differs from the current hole,
                    // before distances are taken from nearbyPoints.
                    if (this.filterValue != this.course.currentHole) {
                      this.selectByGroup(this.course.currentHole);
                    }

                    // distances holds the distances to the nearby points; -1 marks an
                    // empty slot, and when displayOptions[0] is 0 the distance is converted to
                    // yards.
                    for (int i = 0; i < this.distances.length; ++i){
                      if (this.nearbyPoints[i] == null){
                        this.distances[i] = -1;
                      } else {
                        this.distances[i] = distanceMeters(this.nearbyPoints[i].latitude, this.nearbyPoints[i].longitude, this.latitude, this.longitude);
                        if (card.displayOptions[0] == 0) {
                          this.distances[i] = card.metersToYards(this.distances[i]);
                        }
                        // Distances are kept non-negative.
                        if (this.distances[i] < 0) {
                          this.distances[i] = -this.distances[i];
                        }
                      }
                    }

                    lastFixTime = System.currentTimeMillis();
                  }
                }

                // Checked at the end of each sentence: if no fix has been accepted for more than 3
                // seconds the status becomes stale, even while other sentences keep arriving.
                if (System.currentTimeMillis() - lastFixTime > 3000){
                  this.status = 2;
                }

                card.updateGPSScreen();

                serial = "";
              }

              // When more bytes are waiting, the thread only yields so that a burst is drained
              // quickly; otherwise it pauses 100 ms.
              if (available > 1){
                Thread.yield();
              } else {
                Thread.sleep(100);
              }

            } else {
              // With no data, a fix older than 1 second becomes stale and the screen is refreshed
              // once, since status is then no longer 1.
              if (this.status == 1) {
                if (System.currentTimeMillis() - lastFixTime > 1000){
                  this.status = 2;
                  card.updateGPSScreen();
                }
              }

              Thread.sleep(2000);
            }
          } while (data != -1 && !this.running);

        } catch (Exception ex){
        }

        // Reached when the stream ends or when any open, read or parse step throws; the exception
        // itself is dropped.
        this.status = 2;
        card.updateGPSScreen();

        // is or conn is still null if the open failed; the resulting exception is swallowed like
        // any other close error.
        try {
          is.close();
        } catch (Exception ex){
        }

        try {
          conn.close();
        } catch (Exception ex){
        }
        try {
          Thread.sleep(2000);
        } catch (Exception ex){
        }
      }

      // Final close of the last opened stream after Cancel or stop; any error is ignored.
      try {
        is.close();
      } catch (Exception ex){
      }

      try {
        conn.close();
      } catch (Exception ex){
      }

      card.stopGPS();
    }

  }

  /**
   * Called by the inquiry, on a Bluetooth thread, for each device found.
   */
  public void deviceDiscovered(RemoteDevice remote, DeviceClass deviceClass){
    try {
      // The first device replaces the placeholder row and enables Select.
      if (devices.size() == 0){
        deviceList.deleteAll();
        deviceList.addCommand(card.selectCommand);
      }
      // The name first: a device whose name lookup fails gets neither a row nor a place in devices.
      deviceList.append(remote.getFriendlyName(false), null);
      devices.addElement(remote);
    } catch (Exception ex){
    }

  }

  /**
   * Ends the polling loop in run, whether the inquiry finished, was cancelled or failed.
   */
  public void inquiryCompleted(int discType){
    this.inquiryDone = true;
  }

  public void servicesDiscovered(int transId, ServiceRecord[] records){
    // Uses only the first record, asking for no authentication or encryption and no master role.
    connectionUrl = records[0].getConnectionURL(0, false);
    serviceSearchDone = true;
  }

  /**
   * Also ends the wait when no record was found, in which case connectionUrl stays null.
   */
  public void serviceSearchCompleted(int transID, int respCode){
    serviceSearchDone = true;
  }

  public void commandAction(Command command, Displayable displayable) {

    // Cancel stops whichever Bluetooth operation is active: the inquiry while inquiryDone is
    // false, otherwise the service search.
    if (command == card.cancelCommand) {
      this.running = true;

      if (this.inquiryDone == false){
        // No agent when getting the local device failed (Bluetooth off).
        if (discoveryAgent != null){
          discoveryAgent.cancelInquiry(this);
        }
      } else {
        discoveryAgent.cancelServiceSearch(this.serviceSearchId);
      }

      card.display.setCurrent(card.GPSCanvas);

      card.stopGPS();
      return;
    }

    // Any other command, or selecting a row, arrives here.
    int index = deviceList.getSelectedIndex();

    if (index >= 0 && deviceList.getString(index).equals("<Searching...>")){
      return;
    }

    // The inquiry is marked done first, so the searching loop in run stops and the new thread
    // takes the connect branch.
    this.inquiryDone = true;
    if (discoveryAgent != null){
      discoveryAgent.cancelInquiry(this);
    }

    // "<Search Again>" instead clears the rows, the devices and Select, so the new thread runs a
    // fresh inquiry.
    if (index >= 0 && deviceList.getString(index).equals("<Search Again>")){
      this.inquiryDone = false;
      deviceList.deleteAll();
      devices.removeAllElements();
      deviceList.removeCommand(card.selectCommand);
    }

    // Each selection starts a new thread; the earlier one ends on its own once inquiryDone is set.
    new Thread(this).start();
  }

  /**
   * Returns 0 unless the last fix is current, so callers get 0,0 when there is no fix.
   */
  public final double getLatitude(){
    if (this.status == 1) {
      return this.latitude;
    } else {
      return 0;
    }
  }

  public final double getLongitude(){
    if (this.status == 1) {
      return this.longitude;
    } else {
      return 0;
    }
  }

}
