// Stand-in for a Bluetooth GPS receiver (a device, not an API). It is an emulated BlueCove device
// with its own stack and address ADDRESS, discoverable (GIAC), named "GPS Receiver" (by
// bluecove.emulator.properties in this jar), offering a Serial Port service (UUID 0x1101) that
// sends the recorded track (-Dgps.track, see GpsTrack) to each client as NMEA 0183, one fix a second.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps {
    public static final String ADDRESS = "0B1000000A00";
    public static final String NAME = "GPS Receiver";

    private static boolean started;

    private BluetoothGps() {
    }

    /**
     * Starts the emulated radio in this JVM (bluecove.stack=emulator unless set otherwise) and the
     * receiver; returns once the receiver's service is up. Later calls do nothing. Every thread
     * that has no stack of its own (the phone's) then shares one default emulated stack.
     */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        if (System.getProperty("bluecove.stack") == null)
            System.setProperty("bluecove.stack", "emulator");
        if (System.getProperty("bluecove.emu.rmiRegistryPort") == null)
            System.setProperty("bluecove.emu.rmiRegistryPort", "0"); // 0: the radio runs in this JVM
        EmulatorTestsHelper.startInProcessServer();
        final Object[] result = new Object[2];
        Thread phone = new Thread(new Runnable() {
            public void run() {
                try {
                    result[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        });
        phone.start();
        phone.join();
        if (result[0] instanceof Exception)
            throw (Exception) result[0];
        BlueCoveImpl.setDefaultThreadBluetoothStackID(result[0]);

        Thread device = new Thread(new Runnable() {
            public void run() {
                serve(result);
            }
        }, "BluetoothGps");
        device.setDaemon(true);
        synchronized (result) {
            device.start();
            while (result[1] == null)
                result.wait();
        }
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        started = true;
    }

    /** The receiver's own thread: sets up its stack and service, then accepts clients. */
    private static void serve(Object[] result) {
        StreamConnectionNotifier server;
        final Object stack;
        try {
            EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
            stack = BlueCoveImpl.getThreadBluetoothStackID();
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            server = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:" + new UUID(0x1101) + ";name=" + NAME);
            report(result, Boolean.TRUE);
        } catch (Exception e) {
            report(result, e);
            return;
        }
        while (true) {
            try {
                final StreamConnection client = server.acceptAndOpen();
                Thread feeder = new Thread(new Runnable() {
                    public void run() {
                        BlueCoveImpl.setThreadBluetoothStackID(stack);
                        feed(client);
                    }
                }, "BluetoothGps client");
                feeder.setDaemon(true);
                feeder.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void report(Object[] result, Object outcome) {
        synchronized (result) {
            result[1] = outcome;
            result.notifyAll();
        }
    }

    /** Sends the walk to one client until it goes away. */
    private static void feed(StreamConnection client) {
        InputStream nmea = null;
        try {
            OutputStream out = client.openOutputStream();
            nmea = GpsTrack.open().nmeaStream();
            byte[] b = new byte[512];
            for (int n; (n = nmea.read(b, 0, b.length)) > 0;) {
                out.write(b, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            // the client closed the link, or there is no track
        } finally {
            try {
                if (nmea != null)
                    nmea.close();
                client.close();
            } catch (Exception e) {
                // already gone
            }
        }
    }
}
