/*
 * Stand-in for one embedded module on the network (a device, which can't be had here); not a
 * module's firmware. It binds <address>:20034 (default 127.0.0.2) and speaks to the app as a
 * module would: it answers discovery with one record per interface, keeps the settings written
 * to it, and takes an application upload, holding the image it was sent.
 *
 * Run on its own:  java stubs/standin/StandInModule.java [address]
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInModule implements Runnable {
    static final int PORT = 20034;
    static final int RECORD_LENGTH = 153;
    static final int KEY_NETB = 0x4E455442;
    static final int KEY_BURN = 0x4255524E;
    // update protocol: key 1112887886 and type 'A'; actions and acknowledgements
    static final int UPDATE_KEY = 1112887886;
    static final int START = 1, DATA = 2, EXECUTE = 3, REBOOT = 4;
    static final int AUTO_ACK = 0, AUTO_CSUM_FAILED = 6, AUTO_OUT_OF_SEQ = 7;

    /** One network interface: configured addresses (all zero for DHCP) and those in use. */
    public static class Interface {
        public final int typeOf_if;
        public final byte[] mac;
        public byte[] ip, mask, gateway, dns;
        public byte[] ipUsed, maskUsed, gatewayUsed, dnsUsed;
        /** The file name field; the wireless interface keeps "SSID:...,WEP:..." in it. */
        public String fileName;

        Interface(int typeOf_if, byte[] mac, byte[] ip, byte[] mask, byte[] gateway, byte[] dns, String fileName) {
            this.typeOf_if = typeOf_if;
            this.mac = mac;
            this.ip = ip; this.mask = mask; this.gateway = gateway; this.dns = dns;
            this.fileName = fileName;
        }
    }

    public final String moduleName = "MOD5441X";
    public final String appName = "Stand-in Application 1.0";
    public final byte[] coreMac = {0x00, 0x03, (byte) 0xF4, 0x0A, 0x0B, 0x0C};
    public int baudRate = 115200;
    public int bootDelay = 2;
    public int monitorPort = 0;
    /** m_q_boot: 1 is a silent boot */
    public int bootMessage = 0;
    /** m_Flags: bit 0 watchdog, bit 1 dual wired Ethernet switched */
    public int flags = 0;
    public final Interface wired, wireless;

    /** The application image being uploaded, from imageStart; next is the address expected next. */
    public long imageStart;
    public byte[] image;
    long next;

    private final DatagramSocket socket;

    public StandInModule(String address) throws IOException {
        InetAddress own = InetAddress.getByName(address);
        byte[] a = own.getAddress();
        byte[] none = new byte[4];
        wired = new Interface(0, new byte[] {0x00, 0x03, (byte) 0xF4, 0x0A, 0x0B, 0x0C}, a,
                new byte[] {(byte) 255, (byte) 255, (byte) 255, 0}, new byte[] {a[0], a[1], a[2], 1},
                new byte[] {a[0], a[1], a[2], 53}, "");
        wired.ipUsed = wired.ip; wired.maskUsed = wired.mask; wired.gatewayUsed = wired.gateway; wired.dnsUsed = wired.dns;
        wireless = new Interface(1, new byte[] {0x00, 0x03, (byte) 0xF4, 0x0A, 0x0B, 0x0D}, none, none, none, none,
                "SSID:StandInNet,WEP:standin-key");
        wireless.ipUsed = new byte[] {(byte) 169, (byte) 254, 12, 34};
        wireless.maskUsed = new byte[] {(byte) 255, (byte) 255, 0, 0};
        wireless.gatewayUsed = none;
        wireless.dnsUsed = none;

        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(own, PORT));
    }

    /** Answers on a thread of its own until close(). */
    public StandInModule start() {
        Thread thread = new Thread(this, "stand-in module");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    synchronized void handle(byte[] d, SocketAddress sender) throws IOException {
        String text = new String(d, StandardCharsets.ISO_8859_1);
        ByteBuffer b = ByteBuffer.wrap(d);
        if (text.equals("BURNR") || text.equals("BUR2V")) {
            send(record(wired), sender);
            send(record(wireless), sender);
        } else if (d.length >= 20 && b.getInt(0) == UPDATE_KEY && d[4] == 'A') {
            update(d, b, sender);
        } else if (d.length == RECORD_LENGTH && b.getInt(0) == KEY_BURN && d[4] == 'W'
                && Arrays.equals(Arrays.copyOfRange(d, 123, 129), coreMac)) {
            configure(d, b);
        }
    }

    /** The 153-byte big-endian record of one interface, then the module and application names. */
    byte[] record(Interface f) {
        byte[] name = moduleName.getBytes(StandardCharsets.ISO_8859_1);
        byte[] app = appName.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer b = ByteBuffer.allocate(RECORD_LENGTH + name.length + app.length + 2);
        b.putInt(KEY_NETB).put((byte) 'R').putInt(b.capacity());
        b.put(f.ip).put(f.mask).put(f.gateway).put(new byte[4]);           // TFTP server unused
        b.putInt(baudRate).put((byte) bootDelay).put((byte) 1).put((byte) 0); // boot to application
        b.put(Arrays.copyOf(f.fileName.getBytes(StandardCharsets.ISO_8859_1), 80));
        b.put(f.mac).put((byte) monitorPort).put(f.dns).put(coreMac).put((byte) f.typeOf_if).put((byte) 0);
        b.put(f.ipUsed).put(f.maskUsed).put(f.gatewayUsed).put(f.dnsUsed).put(new byte[2]);
        b.put((byte) flags).put((byte) bootMessage).putShort((short) 0);
        b.put(name).put((byte) 0).put(app).put((byte) 0);
        return b.array();
    }

    /** A written record: the interface it names keeps its addresses, the module its settings. */
    void configure(byte[] d, ByteBuffer b) {
        Interface f = d[129] == 0 ? wired : d[129] == 1 ? wireless : null;
        if (f == null) return;
        f.ip = Arrays.copyOfRange(d, 9, 13);
        f.mask = Arrays.copyOfRange(d, 13, 17);
        f.gateway = Arrays.copyOfRange(d, 17, 21);
        f.dns = Arrays.copyOfRange(d, 119, 123);
        int end = 32;
        while (end < 112 && d[end] != 0) end++;
        f.fileName = new String(d, 32, end - 32, StandardCharsets.ISO_8859_1);
        if (!Arrays.equals(f.ip, new byte[4])) {
            // a static address is the one in use
            f.ipUsed = f.ip; f.maskUsed = f.mask; f.gatewayUsed = f.gateway; f.dnsUsed = f.dns;
        }
        baudRate = b.getInt(25);
        bootDelay = d[29];
        monitorPort = d[118];
        flags = d[149];
        bootMessage = d[150];
        System.out.println("stand-in: interface " + f.typeOf_if + " configured, module settings kept");
    }

    void update(byte[] d, ByteBuffer b, SocketAddress sender) throws IOException {
        int record = b.getInt(8);
        long address = b.getInt(12) & 0xFFFFFFFFL;
        long length = b.getInt(16) & 0xFFFFFFFFL;
        switch (d[5]) {
        case START:
            imageStart = address;
            image = new byte[(int) length];
            next = address;
            byte[] name = moduleName.getBytes(StandardCharsets.ISO_8859_1);
            // the module name, zero-terminated, from offset 4 of the data
            reply(AUTO_ACK, record, address, ByteBuffer.allocate(4 + name.length + 1).put(new byte[4]).put(name).array(), sender);
            break;
        case DATA:
            int n = d.length - 20;
            if (image != null && address == next && address + n <= imageStart + image.length) {
                System.arraycopy(d, 20, image, (int) (address - imageStart), n);
                next += n;
                reply(AUTO_ACK, record, next, new byte[4], sender);
            } else {
                reply(AUTO_OUT_OF_SEQ, record, next, new byte[4], sender);
            }
            break;
        case EXECUTE:
        case REBOOT:
            long sum = 0;
            for (byte x : image == null ? new byte[0] : image) sum += x & 0xFF;
            sum &= 0xFFFFFFFFL;
            System.out.printf("stand-in: image start 0x%X, length %d, sum 0x%X%n",
                    imageStart, image == null ? 0 : image.length, sum);
            reply(sum == length ? AUTO_ACK : AUTO_CSUM_FAILED, record, address, new byte[4], sender);
            break;
        default:
            break;
        }
    }

    /** Sends an update reply to the sender, echoing its record number. */
    void reply(int ack, int record, long address, byte[] data, SocketAddress to) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(20 + data.length);
        b.putInt(UPDATE_KEY).put((byte) 'A').put((byte) ack).put((byte) 0).put((byte) 0);
        b.putInt(record).putInt((int) address).putInt(0).put(data);
        send(b.array(), to);
    }

    void send(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.2";
        StandInModule module = new StandInModule(address);
        System.out.println("stand-in module " + module.moduleName + " listening on " + address + ":" + PORT);
        module.run();
    }
}
