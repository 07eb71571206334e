// Stand-in for the IP geolocation service http://ip-api.com/json/, which can't be had here (not
// the real service). It answers a GET with JSON status, lat, lon and city, found by looking up the
// caller's IPv4 address in a table of address ranges (stubs/ip-ranges.txt, read on each request,
// so it can be edited), or status "fail" with a message when the address is in none.
// Run: java stubs/standin/IpApiStub.java [port] [table]

package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class IpApiStub {
    private final HttpServer server;
    private final Path table;

    public IpApiStub(int port, Path table) throws IOException {
        this.table = table;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/json", exchange -> {
            byte[] body = lookup(exchange.getRemoteAddress().getAddress().getHostAddress())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path table = Paths.get(args.length > 1 ? args[1] : "stubs/ip-ranges.txt");
        new IpApiStub(port, table);
        System.out.println("IP-location stand-in listening on port " + port + ", table " + table);
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON answer for a caller at this address. */
    String lookup(String ip) throws IOException {
        long addr = ipv4(ip);
        for (String line : Files.readAllLines(table)) {
            String[] f = line.trim().split("\\s+", 5);
            if (addr < 0 || f.length < 4 || f[0].startsWith("#")) continue;
            if (addr >= ipv4(f[0]) && addr <= ipv4(f[1])) {
                String city = f.length > 4 ? f[4].replace("\"", "") : "";
                return "{\"status\":\"success\",\"lat\":" + Double.parseDouble(f[2]) + ",\"lon\":"
                        + Double.parseDouble(f[3]) + ",\"city\":\"" + city + "\",\"query\":\"" + ip + "\"}";
            }
        }
        return "{\"status\":\"fail\",\"message\":\"address not in table\",\"query\":\"" + ip + "\"}";
    }

    /** The IPv4 address as a number, or -1 for anything else. */
    private static long ipv4(String s) {
        String[] parts = s.split("\\.");
        if (parts.length != 4) return -1;
        long v = 0;
        for (String p : parts) {
            try {
                int b = Integer.parseInt(p);
                if (b < 0 || b > 255) return -1;
                v = v * 256 + b;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return v;
    }
}
