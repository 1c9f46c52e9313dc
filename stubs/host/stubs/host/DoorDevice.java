/*
 * Stand-in for a Miaodou door controller (a Bluetooth device): it answers the SDK over Robolectric's
 * classic Bluetooth (RFCOMM socket) shadows. It reads the open packet, checks it with the same rules
 * as the native stand-in (stubs/native/miaodou_key.c) against its own ssid, serial and password and
 * the key's validity, and replies open ('0'), refused ('1') or expired ('2'). It also makes the key
 * strings a server hands out for it: id&#time&#ssid&#enc(serial)&#enc(password)&#MAC.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DoorDevice {

    private static final Map<String, DoorDevice> DOORS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String mac;
    public final String ssid;
    public final String serial;
    public final String password;
    /** What the door did with each request, in order: '0' opened, '1' refused, '2' expired. */
    public final StringBuffer answers = new StringBuffer();

    private DoorDevice(String name) {
        mac = hex(6);
        ssid = "MD_" + name + "_" + hex(2);
        serial = hex(16);
        password = hex(4);
        DOORS.put(mac, this);
    }

    /** A door that is powered on and in range. */
    public static DoorDevice install(String name) {
        return new DoorDevice(name);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** A key string for this door, valid through the day given as yyyyMMdd. */
    public String key(String keyId, String validThrough) {
        return key(keyId, validThrough, password);
    }

    public String key(String keyId, String validThrough, String withPassword) {
        int dbKey = dbKey(keyId);
        return keyId + "&#" + validThrough + "&#" + ssid + "&#" + enc(dbKey, serial) + "&#" + enc(dbKey, withPassword)
                + "&#" + mac;
    }

    static int fnv1a(String s) {
        int h = 0x811c9dc5;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xFF)) * 16777619;
        }
        return h;
    }

    static int dbKey(String id) {
        int h = fnv1a(id);
        return (h ^ (h >>> 16)) & 0xFFFF;
    }

    static String enc(int dbKey, String plain) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int mask = (i % 2 == 0 ? dbKey >> 8 : dbKey) & 0xFF;
            sb.append(String.format("%02X", (bytes[i] ^ mask) & 0xFF));
        }
        return sb.toString();
    }

    private static String toHex(String ascii) {
        StringBuilder sb = new StringBuilder();
        for (byte b : ascii.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private String outerKey() {
        return toHex(String.format("%08X", fnv1a(ssid)));
    }

    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
        return cipher.doFinal(data);
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** The door's answer to one framed open request ("A8D3" + packet + "95B4"). */
    byte[] answer(byte[] request) throws Exception {
        char status = '1';
        byte[] packet = aes(Cipher.DECRYPT_MODE, outerKey(), Arrays.copyOfRange(request, 4, request.length - 4));
        String head = new String(packet, 0, 32, StandardCharsets.US_ASCII);
        if (head.startsWith("B8C122") && head.substring(10, 12).equals("0C")) {
            int length = Integer.parseInt(head.substring(30, 32), 16);
            byte[] content = aes(Cipher.DECRYPT_MODE, head.substring(16, 24) + password,
                    Arrays.copyOfRange(packet, 32, 32 + (length + 15) / 16 * 16));
            String plain = new String(content, 0, length, StandardCharsets.ISO_8859_1);
            String id2 = plain.substring(32, length - 8);
            String validThrough = plain.substring(length - 8);
            if (plain.substring(0, 32).equals(md5(serial + id2))) {
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                status = validThrough.compareTo(today) >= 0 ? '0' : '2';
            }
        }
        answers.append(status);
        return reply(head.substring(6, 10), status);
    }

    private byte[] reply(String id, char status) throws Exception {
        String time = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        byte[] content = aes(Cipher.ENCRYPT_MODE, time.substring(4) + password,
                (status + "000000000000000").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(("B8C122" + id + "1C" + time + "00000001").getBytes(StandardCharsets.US_ASCII));
        packet.write(content);
        packet.write("00000000000076B7".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write("A8D3".getBytes(StandardCharsets.US_ASCII));
        framed.write(aes(Cipher.ENCRYPT_MODE, outerKey(), packet.toByteArray()));
        framed.write("95B4".getBytes(StandardCharsets.US_ASCII));
        return framed.toByteArray();
    }

    /** Serves one RFCOMM connection: reads a request, writes the reply in one burst. */
    void serve(ShadowBluetoothSocket socket) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = socket.getOutputStreamSink();
                OutputStream out = socket.getInputStreamFeeder();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                while (!request.toString("ISO-8859-1").endsWith("95B4")) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    request.write(b);
                }
                out.write(answer(request.toByteArray()));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "door " + ssid);
        thread.setDaemon(true);
        thread.start();
    }

    /** Robolectric shadow that hands each RFCOMM socket the app opens to the door at that address. */
    @Implements(BluetoothDevice.class)
    public static class RfcommShadow extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // a new socket per connection (the default shadow hands out one shared socket)
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            DoorDevice door = DOORS.get(device.getAddress().replace(":", ""));
            if (door == null) {
                // nothing answers at that address: the connect fails
                shadowOf(socket).setConnectException(new IOException("no device at " + device.getAddress()));
                socket.close();
            } else {
                door.serve(shadowOf(socket));
            }
            return socket;
        }
    }
}
