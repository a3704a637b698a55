// Not a stand-in itself: the recorded GPS track that feeds the GPS stand-ins (the JSR-179
// LocationProvider, the comm: serial port and the Bluetooth GPS receiver), and its NMEA 0183 form.
// The file is named by -Dgps.track; lines "latitude longitude horizontalAccuracyMetres" or "nofix",
// '#' comments. At the end the walk starts again, or with -Dgps.track.loop=false stays on the last line.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class GpsTrack {
    /** Time between two fixes, in milliseconds. */
    public static final long PERIOD = 1000;

    /** {latitude, longitude, accuracy} per line; null for a line without a fix. */
    private final double[][] fixes;
    private final boolean loop;
    private int next;

    private GpsTrack(double[][] fixes, boolean loop) {
        this.fixes = fixes;
        this.loop = loop;
    }

    /** Reads the track file afresh; the walk starts at its first line. */
    public static GpsTrack open() throws IOException {
        String path = System.getProperty("gps.track");
        if (path == null)
            throw new IOException("no GPS track: set -Dgps.track=FILE");
        if (!Files.isReadable(Paths.get(path)))
            throw new IOException("cannot read GPS track " + path);
        List<double[]> fixes = new ArrayList<double[]>();
        BufferedReader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
        try {
            for (String line; (line = in.readLine()) != null;) {
                int hash = line.indexOf('#');
                line = (hash < 0 ? line : line.substring(0, hash)).trim();
                if (line.isEmpty())
                    continue;
                String[] f = line.split("\\s+");
                if (f.length == 1 && f[0].equals("nofix"))
                    fixes.add(null);
                else if (f.length == 3)
                    fixes.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])});
                else
                    throw new IOException(path + ": not a fix: " + line);
            }
        } catch (NumberFormatException e) {
            throw new IOException(path + ": " + e.getMessage());
        } finally {
            in.close();
        }
        if (fixes.isEmpty())
            throw new IOException(path + ": no fixes");
        return new GpsTrack(fixes.toArray(new double[0][]), !"false".equals(System.getProperty("gps.track.loop")));
    }

    /** The smallest horizontal accuracy (metres) of any fix. */
    public double bestAccuracy() {
        double best = Double.POSITIVE_INFINITY;
        for (double[] f : fixes)
            if (f != null)
                best = Math.min(best, f[2]);
        return best;
    }

    /** The next line of the walk: {latitude, longitude, accuracy}, or null for no fix. */
    public synchronized double[] next() {
        double[] fix = fixes[next];
        if (next + 1 < fixes.length)
            next++;
        else if (loop)
            next = 0;
        return fix;
    }

    /** One fix (null: no fix) taken at time millis as NMEA 0183 GGA and RMC sentences. */
    public static String nmea(double[] fix, long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        c.setTimeInMillis(millis);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.%02d", c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND) / 10);
        String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        if (fix == null)
            return sentence("GPGGA," + time + ",,,,,0,,,,M,,M,,")
                    + sentence("GPRMC," + time + ",V,,,,,,," + date + ",,,N");
        String position = angle(fix[0], 2, 'N', 'S') + "," + angle(fix[1], 3, 'E', 'W');
        // HDOP from the accuracy, taking 5 m as the range error of one satellite.
        String hdop = String.format(Locale.ROOT, "%.1f", fix[2] / 5);
        // Unlike a real receiver, the satellite count, altitude, speed and course fields stay
        // empty; only time, position, fix quality 1, HDOP and date carry values.
        return sentence("GPGGA," + time + "," + position + ",1,," + hdop + ",,M,,M,,")
                + sentence("GPRMC," + time + ",A," + position + ",,," + date + ",,,A");
    }

    /** ddmm.mmmm,N (degDigits 2) or dddmm.mmmm,E (degDigits 3). */
    private static String angle(double degrees, int degDigits, char positive, char negative) {
        long tenThousandthsOfMinute = Math.round(Math.abs(degrees) * 600000);
        return String.format(Locale.ROOT, "%0" + degDigits + "d%07.4f,%c", tenThousandthsOfMinute / 600000,
                (tenThousandthsOfMinute % 600000) / 10000.0, degrees < 0 ? negative : positive);
    }

    /** $body*checksum CR LF; the checksum is the XOR of the body's characters. */
    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
            sum ^= body.charAt(i);
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, sum);
    }

    /**
     * The walk as a serial GPS sends it: one fix's sentences per PERIOD. available() counts the
     * bytes already "received"; read blocks until the next fix is due.
     */
    public InputStream nmeaStream() {
        return new InputStream() {
            private byte[] buf = new byte[0];
            private int pos;
            private long due = System.currentTimeMillis();
            private volatile boolean closed;

            /** True when bytes are waiting, making the next fix's sentences when it is due. */
            private boolean fill() throws IOException {
                if (closed)
                    throw new IOException("closed");
                if (pos < buf.length)
                    return true;
                long now = System.currentTimeMillis();
                if (now < due)
                    return false;
                // Sentences are made only when the stream is read. A receiver keeps sending, but
                // here a reader that pauses for several periods gets one fix on its return, and
                // the walk does not skip ahead.
                buf = nmea(next(), now).getBytes(StandardCharsets.US_ASCII);
                pos = 0;
                due = now + PERIOD;
                return true;
            }

            public int available() throws IOException {
                return fill() ? buf.length - pos : 0;
            }

            public int read() throws IOException {
                while (!fill())
                    try {
                        Thread.sleep(Math.max(1, Math.min(100, due - System.currentTimeMillis())));
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                return buf[pos++] & 0xff;
            }

            /** Blocks for the first byte only, then takes what has arrived. */
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0)
                    return 0;
                b[off] = (byte) read();
                int n = Math.min(len - 1, buf.length - pos);
                System.arraycopy(buf, pos, b, off + 1, n);
                pos += n;
                return n + 1;
            }

            public void close() {
                closed = true;
            }
        };
    }
}
