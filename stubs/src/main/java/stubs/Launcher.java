// Not a stand-in: starts the emulated phone with the stand-ins. Sets their defaults when unset
// (gps.track=stubs/track.txt, gps.comm.port=COM7, bluecove.stack=emulator, and
// microedition.location.version=1.0, which a phone with the Location API reports), starts the emulated
// Bluetooth radio and GPS receiver (BluetoothGps) when bluecove.stack is "emulator", then runs
// MicroEmulator: org.microemu.app.Main with the arguments, or org.microemu.app.Headless with the
// rest when the first argument is --headless.
package stubs;

import java.util.Arrays;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        setDefault("gps.track", "stubs/track.txt");
        setDefault("gps.comm.port", "COM7");
        setDefault("bluecove.stack", "emulator");
        setDefault("microedition.location.version", "1.0");
        if ("emulator".equals(System.getProperty("bluecove.stack")))
            BluetoothGps.start();
        if (args.length > 0 && args[0].equals("--headless"))
            org.microemu.app.Headless.main(Arrays.copyOfRange(args, 1, args.length));
        else
            org.microemu.app.Main.main(args);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null)
            System.setProperty(key, value);
    }
}
