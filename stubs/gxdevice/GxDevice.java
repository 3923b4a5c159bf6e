/*
 * Stand-in for the GX device, a host that these machines lack: not the device's firmware, only enough of it to
 * take MainActivity's setup packet on a loopback port and answer it.
 *
 * A packet is "GX", a length byte (data + 1), a command, the data and a checksum (the inverted low 8 bits of the
 * data bytes' sum). The reply has the same form, with the command echoed at byte 3 and one data byte at byte 4:
 * 0 when the head, the command (1) and the checksum check out, 1 when they do not.
 *
 * Run it on its own with: java stubs/gxdevice/GxDevice.java <port>
 */
package gxdevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GxDevice implements Runnable {
    public final ServerSocket server;
    /** The data of the last packet received, or null. */
    public volatile String received;

    public GxDevice(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        GxDevice device = new GxDevice(Integer.parseInt(args[0]));
        System.out.println("GX device stand-in on " + device.server.getLocalSocketAddress());
        device.run();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10 * 1000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] data = new byte[(head[2] - 1) & 0xFF];
                in.readFully(data);
                int sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                boolean ok = head[0] == 'G' && head[1] == 'X' && head[3] == 1 && in.readByte() == (byte) ~sum;
                received = new String(data, StandardCharsets.UTF_8);
                System.out.println((ok ? "received: " : "refused: ") + received);
                byte status = (byte) (ok ? 0 : 1);
                socket.getOutputStream().write(new byte[]{'G', 'X', 2, head[3], status, (byte) ~status});
                // Drain what is left of the packet: closing on unread bytes resets the connection.
                socket.shutdownOutput();
                in.transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }
}
