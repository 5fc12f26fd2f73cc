/*
 * Stand-in for the device-control library's SSDP socket. Its group address is the setting
 * "ssdp.address" (a system property, host:port), by default the SSDP multicast group; runs and
 * tests set it to a loopback address.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

public class SsdpClient {
    private final DatagramSocket socket;
    private final InetSocketAddress group = groupAddress();

    public static InetSocketAddress groupAddress() {
        String address = System.getProperty("ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    public SsdpClient(InetAddress source) throws IOException {
        if (group.getAddress().isMulticastAddress()) {
            MulticastSocket multicast = new MulticastSocket(null);
            multicast.setReuseAddress(true);
            multicast.bind(new InetSocketAddress(group.getPort()));
            multicast.joinGroup(group, source == null ? null : NetworkInterface.getByInetAddress(source));
            socket = multicast;
        } else {
            socket = new DatagramSocket(new InetSocketAddress(source, 0));
        }
    }

    public boolean isOpen() { return !socket.isClosed(); }

    public void send(String message) throws IOException {
        sendTo(message, group);
    }

    public void sendTo(String message, SocketAddress target) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, target));
    }

    /** Blocks until a packet comes; fails once the socket is closed. */
    public DatagramPacket receive() throws IOException {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        return packet;
    }

    public void close() { socket.close(); }
}
