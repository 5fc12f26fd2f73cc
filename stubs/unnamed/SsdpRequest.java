/* Stand-in for the device-control library's SSDP packet: its first line, headers and the packet it came in. */
package unnamed;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * First line is the type; later lines with a colon past index 0 become case-insensitive headers.
 */
public class SsdpRequest {
    private final DatagramPacket sender;
    private final String type;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SsdpRequest(DatagramPacket packet) {
        this.sender = packet;
        String[] lines = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
        type = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
    }

    public DatagramPacket getSender() { return sender; }
    public String getType() { return type; }
    public Map<String, String> getHeaders() { return headers; }
}
