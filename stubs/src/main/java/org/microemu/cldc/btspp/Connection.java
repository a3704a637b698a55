// Stand-in for the "btspp:" scheme in MicroEmulator 2.0.4, which has none: MicroEmulator opens
// scheme X through org.microemu.cldc.X.Connection; this one hands the URL to BlueCove (JSR-82).
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
