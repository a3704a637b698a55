// Stand-in for a serial port with a GPS receiver on it ("comm:" connections, CommConnection).
// MicroEmulator 2.0.4 has no comm: scheme; it opens scheme X through org.microemu.cldc.X.Connection.
// Only the port named by -Dgps.comm.port (e.g. COM7) has a device: it sends the recorded track
// (-Dgps.track, see stubs.GpsTrack) as NMEA 0183 sentences, one fix a second. Other ports fail.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import stubs.GpsTrack;

public class Connection implements CommConnection, ConnectionImplementation {
    private int baudRate = 4800;
    private GpsTrack track;
    private InputStream in;
    private boolean closed;

    /** name: comm:PORT[;baudrate=N][;other=...] */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        if (!parts[0].equals(System.getProperty("gps.comm.port")))
            throw new IOException("no device on serial port " + parts[0]);
        for (int i = 1; i < parts.length; i++)
            if (parts[i].startsWith("baudrate="))
                baudRate = Integer.parseInt(parts[i].substring(9));
        track = GpsTrack.open();
        return this;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /** Returns the previous rate; the GPS sends at any rate. */
    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public synchronized InputStream openInputStream() throws IOException {
        if (closed || in != null)
            throw new IOException(closed ? "closed" : "input stream already open");
        return in = track.nmeaStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** The GPS ignores whatever is sent to it. */
    public OutputStream openOutputStream() throws IOException {
        if (closed)
            throw new IOException("closed");
        return new OutputStream() {
            public void write(int b) {
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public synchronized void close() throws IOException {
        closed = true;
        if (in != null)
            in.close();
    }
}
