/*
 * Stand-in for the other vessels' position server that TcpClient talks to (switches -m<host>
 * -i<port>). Not part of the plotter; it listens on this machine only.
 *
 * Each client gets a slot number from 1 to 63. A line "<target> <rest>" from the client in slot k
 * goes out as "k <rest>": to every other client when the target is -1, else to the client in
 * that slot. So the iam, riam and pos lines travel between plotters.
 *
 * Usage: java stubs/PositionServer.java <tcp port>
 * Example: java stubs/PositionServer.java 6789
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PositionServer {

    static PrintStream[] slots = new PrintStream[64];

    static void error(String s) { System.err.println("PositionServer: " + s); }
    static void println(String s) { System.out.println("PositionServer: " + s); }

    static synchronized int takeSlot(PrintStream out) {
        for (int k = 1; k < slots.length; k++) {
            if (slots[k] == null) {
                slots[k] = out;
                return k;
            }
        }
        return -1;
    }

    static synchronized void send(int from, String line) {
        int sp = line.indexOf(' ');
        if (sp < 0) return;
        int target;
        try {
            target = Integer.parseInt(line.substring(0, sp).trim());
        } catch (NumberFormatException e) {
            error("ignored " + line);
            return;
        }
        String out = from + line.substring(sp);
        for (int k = 1; k < slots.length; k++) {
            if (slots[k] != null && k != from && (target == -1 || target == k)) {
                slots[k].print(out + "\n");
                slots[k].flush();
            }
        }
    }

    static void serve(Socket socket) {
        int slot = -1;
        try (Socket s = socket) {
            PrintStream out = new PrintStream(s.getOutputStream(), true, "ISO-8859-1");
            slot = takeSlot(out);
            if (slot < 0) {
                error("no free slot");
                return;
            }
            println("slot " + slot + " " + s.getRemoteSocketAddress());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            for (String line; (line = in.readLine()) != null; ) {
                println(slot + ": " + line);
                send(slot, line);
            }
        } catch (IOException e) {
            error("" + e);
        } finally {
            if (slot > 0) {
                synchronized (PositionServer.class) { slots[slot] = null; }
                println("slot " + slot + " left");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            error("usage: java stubs/PositionServer.java <tcp port>");
            System.exit(1);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        println("listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }
}
