/*
 * Stand-in for the serial port server that ComPortTcpIp talks to (switches -h<host> -n<port>,
 * and -a). Not part of the plotter; it listens on this machine only.
 *
 * Each port it serves is a name and a path (a file, or a FIFO fed by the GpsDevice stand-in).
 * To each client it sends the server id line, reads the password line and answers "."; then it
 * answers "n" with one ":<name>" line a port and "."; "l <what>" with ":" lines and ".";
 * "p <name> <baud>" with "." for a port it serves, and from then on forwards what it reads from
 * that port's path to the client; an unknown port or command gets an error line.
 *
 * Usage: java stubs/SerialPortServer.java <tcp port> <name>=<path> [<name>=<path> ...]
 * Example: java stubs/SerialPortServer.java 5555 gps1=/tmp/gps
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class SerialPortServer {

    /** The line ComPortTcpIp.login expects first. */
    static final String ID = "www.plotter.example/hcpips";

    static Map<String, String> ports = new LinkedHashMap<>();

    static void error(String s) { System.err.println("SerialPortServer: " + s); }
    static void println(String s) { System.out.println("SerialPortServer: " + s); }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            PrintStream out = new PrintStream(s.getOutputStream(), true, "ISO-8859-1");
            out.print(ID + "\n");
            if (in.readLine() == null) return;   // the password is not checked
            out.print(".\n");
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                println("client says " + line);
                if (w[0].equals("n")) {
                    for (String name : ports.keySet()) out.print(":" + name + "\n");
                    out.print(".\n");
                } else if (w[0].equals("l")) {
                    for (Map.Entry<String, String> p : ports.entrySet())
                        out.print(":" + p.getKey() + " " + p.getValue() + "\n");
                    out.print(".\n");
                } else if (w[0].equals("p") && w.length > 1 && ports.containsKey(w[1])) {
                    out.print(".\n");
                    forward(ports.get(w[1]), s.getOutputStream());
                    return;
                } else if (w[0].equals("p")) {
                    out.print("error: no port " + (w.length > 1 ? w[1] : "") + "\n");
                } else {
                    out.print("error: unknown command " + line + "\n");
                }
            }
        } catch (IOException e) {
            error("" + e);
        }
    }

    /** Copies the port's data to the client until the port ends or the client leaves. */
    static void forward(String path, OutputStream out) throws IOException {
        println("forwarding " + path);
        try (InputStream port = new FileInputStream(path)) {
            byte[] buf = new byte[512];
            for (int n; (n = port.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        }
        println("end of " + path);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            error("usage: java stubs/SerialPortServer.java <tcp port> <name>=<path> ...");
            System.exit(1);
        }
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            ports.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        println("listening on " + server.getLocalSocketAddress() + " serving " + ports);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }
}
