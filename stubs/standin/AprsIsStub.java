// Stand-in for the APRS-IS server rotate.aprs2.net:14580, which can't be had here (not the real
// network). It takes each client's login line ("user CALL pass N vers ... filter F") and answers
// with a comment line, then relays every line a client sends, other than "#" commands, to each
// other connected client whose filter matches it: b/CALL/... by source callsign, g/NAME/... by
// message addressee, r/lat/lon/km by the distance of a position packet. A later "#filter F" line
// replaces the client's filter. Run: java stubs/standin/AprsIsStub.java [port]

package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsIsStub {
    private final ServerSocket server = new ServerSocket();
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    public AprsIsStub(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        daemon(this::acceptLoop);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        new AprsIsStub(port);
        System.out.println("APRS-IS stand-in listening on port " + port);
        Thread.currentThread().join();
    }

    /** The login line of the logged-in client with this callsign, or null. */
    public String loginOf(String call) {
        for (Client c : clients) if (call.equalsIgnoreCase(c.call)) return c.login;
        return null;
    }

    /** The filter now in force for the logged-in client with this callsign, or null. */
    public String filterOf(String call) {
        for (Client c : clients) if (call.equalsIgnoreCase(c.call)) return c.filter;
        return null;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Client c = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1))) {
            c = new Client(s);
            c.send("# APRS-IS stand-in");
            String line;
            while ((line = in.readLine()) != null) {
                if (c.call == null) {
                    if (line.startsWith("user ")) login(c, line);
                } else if (line.startsWith("#filter")) {
                    c.filter = line.substring(7).trim();
                } else if (!line.startsWith("#")) {
                    // Each line is relayed at once and unchanged, duplicates included. A real
                    // APRS-IS server adds a q construct to the path and drops a packet that
                    // repeats one it has recently seen.
                    for (Client o : clients) if (o != c && o.matches(line)) o.send(line);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(c);
        }
    }

    private void login(Client c, String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length < 2) return;
        int f = line.indexOf(" filter ");
        c.filter = f >= 0 ? line.substring(f + 8).trim() : "";
        c.login = line;
        c.call = words[1].toUpperCase(Locale.US);
        clients.add(c);
        // This stub accepts any passcode, -1 included, and relays that client's lines. A real
        // APRS-IS server checks the passcode against the callsign, answers verified or unverified,
        // and does not pass on packets from an unverified login.
        c.send("# logresp " + c.call + " accepted, server STANDIN");
    }

    private static final class Client {
        final Socket socket;
        final Writer out;
        volatile String call;
        volatile String login;
        volatile String filter = "";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        boolean matches(String line) {
            int gt = line.indexOf('>');
            int colon = line.indexOf(':');
            if (gt <= 0 || colon < gt) return false;
            String src = line.substring(0, gt).trim();
            String dest = line.substring(gt + 1, colon).split(",")[0].trim().toUpperCase(Locale.US);
            String info = line.substring(colon + 1);
            // This stub understands only the b/, g/ and r/ filter parts, and any other part
            // matches nothing. A real server supports further filter types, such as prefix and
            // packet-type filters.
            for (String part : filter.trim().split("\\s+")) {
                String[] a = part.split("/");
                if (a[0].equals("b") && anyCall(a, src)) return true;
                if (a[0].equals("g") && info.length() >= 11 && info.charAt(0) == ':' && info.charAt(10) == ':'
                        && anyCall(a, info.substring(1, 10).trim())) return true;
                if (a[0].equals("r") && a.length == 4) {
                    double[] p = position(dest, info);
                    try {
                        if (p != null && distanceKm(Double.parseDouble(a[1]), Double.parseDouble(a[2]), p[0], p[1])
                                <= Double.parseDouble(a[3])) return true;
                    } catch (NumberFormatException e) {
                        // a malformed range matches nothing
                    }
                }
            }
            return false;
        }
    }

    /** True when one of the patterns after a[0] names the call; a trailing '*' matches a prefix. */
    private static boolean anyCall(String[] a, String call) {
        for (int i = 1; i < a.length; i++) {
            String p = a[i].toUpperCase(Locale.US);
            String c = call.toUpperCase(Locale.US);
            if (p.endsWith("*") ? c.startsWith(p.substring(0, p.length() - 1)) : c.equals(p)) return true;
        }
        return false;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Latitude and longitude of a plain, timestamped, compressed or Mic-E position, or null. */
    static double[] position(String dest, String info) {
        if (info.isEmpty()) return null;
        char type = info.charAt(0);
        if (type == '\'' || type == '`') return micE(dest, info);
        String body;
        if (type == '!' || type == '=') body = info.substring(1);
        else if ((type == '/' || type == '@') && info.length() > 8) body = info.substring(8);
        else return null;
        double[] p = plain(body);
        return p != null ? p : compressed(body);
    }

    private static double[] plain(String b) {
        if (b.length() < 19 || b.charAt(4) != '.' || b.charAt(14) != '.') return null;
        char ns = Character.toUpperCase(b.charAt(7));
        char ew = Character.toUpperCase(b.charAt(17));
        if ((ns != 'N' && ns != 'S') || (ew != 'E' && ew != 'W')) return null;
        try {
            double lat = Integer.parseInt(b.substring(0, 2)) + Double.parseDouble(b.substring(2, 7).replace(' ', '0')) / 60;
            double lon = Integer.parseInt(b.substring(9, 12)) + Double.parseDouble(b.substring(12, 17).replace(' ', '0')) / 60;
            return new double[] {ns == 'S' ? -lat : lat, ew == 'W' ? -lon : lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] compressed(String b) {
        if (b.length() < 13) return null;
        long y = 0;
        long x = 0;
        for (int i = 1; i <= 8; i++) {
            int v = b.charAt(i) - 33;
            if (v < 0 || v > 91) return null;
            if (i <= 4) y = y * 91 + v;
            else x = x * 91 + v;
        }
        return new double[] {90 - y / 380926.0, -180 + x / 190463.0};
    }

    /** Mic-E: latitude digits and flags in the destination, longitude in info bytes 1 to 3. */
    private static double[] micE(String dest, String info) {
        if (dest.length() < 6 || info.length() < 9) return null;
        int[] d = new int[6];
        for (int i = 0; i < 6; i++) {
            char c = dest.charAt(i);
            if (c >= '0' && c <= '9') d[i] = c - '0';
            else if (c >= 'A' && c <= 'J') d[i] = c - 'A';
            else if (c >= 'P' && c <= 'Y') d[i] = c - 'P';
            else if (c != 'K' && c != 'L' && c != 'Z') return null;
        }
        double lat = d[0] * 10 + d[1] + (d[2] * 10 + d[3] + (d[4] * 10 + d[5]) / 100.0) / 60;
        int deg = info.charAt(1) - 28 + (dest.charAt(4) >= 'P' ? 100 : 0);
        if (deg >= 180 && deg <= 189) deg -= 80;
        else if (deg >= 190 && deg <= 199) deg -= 190;
        int min = info.charAt(2) - 28;
        if (min >= 60) min -= 60;
        double lon = deg + (min + (info.charAt(3) - 28) / 100.0) / 60;
        return new double[] {dest.charAt(3) >= 'P' ? lat : -lat, dest.charAt(5) >= 'P' ? -lon : lon};
    }
}
