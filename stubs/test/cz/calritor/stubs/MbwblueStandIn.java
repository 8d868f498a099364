/*
 * STAND-IN for the MBWBLUE Bluetooth receiver (a device these machines lack). It speaks the
 * receiver's framing (SOH, 0xFE, length, command, arguments, CRC-16 of BlueProtocol) on the RFCOMM
 * socket that Robolectric's Bluetooth shadows give the bonded device "MBWBLUE ...": each request
 * is answered at once on the socket's input, as the receiver would. It answers the version (9),
 * mode (21), radio (64, and the older 16), ROM (0, sent as MBWBLUE's ROM read), clear buffer
 * (0x45), switch off (0x7F) and firmware write (0x7E) commands; telegrams come from offer().
 */
package cz.calritor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import cz.calritor.vodapp.BlueProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class MbwblueStandIn extends PipedOutputStream {
    private final PipedOutputStream replies;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final Deque<Object[]> telegrams = new ArrayDeque<>();
    private final long started = System.currentTimeMillis();
    /** Four version bytes (ASCII digits: "3042" reads 3.042) and the device type byte. */
    public volatile byte[] version = {'3', '0', '4', '2'};
    public volatile int deviceType = 88;
    public volatile String serial = "MB000001";
    public volatile int mode = -1;
    public volatile boolean switchedOff;
    /** Answers firmware writes (0x7E) with status 0xFF, as a receiver that cannot take them. */
    public volatile boolean refuseWrites;
    /** What firmware writes put at each address, and the addresses in the order written. */
    public final Map<Long, byte[]> flash = new TreeMap<>();
    public final List<Long> writes = new ArrayList<>();
    private int delivered;

    private MbwblueStandIn(PipedOutputStream replies) {
        this.replies = replies;
    }

    /** Bonds a device of that name and serves the RFCOMM socket its connections get. */
    public static MbwblueStandIn pair(Context context, String name, String address) throws IOException {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        MbwblueStandIn receiver = new MbwblueStandIn(shadowOf(socket).getInputStreamFeeder());
        shadowOf(socket).setOutputStream(receiver);
        return receiver;
    }

    /** A telegram (L-field first) that the next radio request delivers, with its RSSI byte. */
    public synchronized void offer(byte[] telegram, int rssi) {
        telegrams.add(new Object[]{telegram.clone(), rssi, LocalDateTime.now()});
    }

    public synchronized int waiting() {
        return telegrams.size();
    }

    /** Ends the connection: the app reads the end of the stream. */
    public void disconnect() throws IOException {
        replies.close();
    }

    @Override public synchronized void write(int b) throws IOException {
        request.write(b);
        handle();
    }

    @Override public synchronized void write(byte[] b, int off, int len) throws IOException {
        request.write(b, off, len);
        handle();
    }

    @Override public void flush() {}

    @Override public void close() {}

    private void handle() throws IOException {
        byte[] data = request.toByteArray();
        int start = 0;
        while (data.length - start >= 4) {
            if (data[start] != 1 || (data[start + 1] & 0xFF) != 0xFE) { start++; continue; }
            int length = data[start + 2] & 0xFF;
            if (data.length - start < length) break;
            byte[] frame = Arrays.copyOfRange(data, start, start + length);
            start += length;
            int crc = ((frame[length - 2] & 0xFF) << 8) | (frame[length - 1] & 0xFF);
            // A damaged request stays unanswered, as on the radio link.
            if (length >= 6 && BlueProtocol.crc(frame, length - 2) == crc) answer(frame);
        }
        request.reset();
        request.write(data, start, data.length - start);
    }

    private void answer(byte[] frame) throws IOException {
        int command = frame[3] & 0xFF;
        switch (command) {
            case 9:
                reply(11, command, version[0], version[1], version[2], version[3], (byte) deviceType);
                break;
            case 21:
                mode = frame[4];
                reply(7, command, 0);
                break;
            case 0: {
                byte[] text = Arrays.copyOf(serial.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 8);
                reply(70, command, text);
                break;
            }
            case 64:
                radio();
                break;
            case 16:
                legacyRadio();
                break;
            case 0x45:
                synchronized (this) { telegrams.clear(); }
                reply(7, command, 0);
                break;
            case 0x7F:
                switchedOff = true;
                reply(7, command, 0);
                break;
            case 0x7E: {
                long address = (frame[4] & 0xFFL) | (frame[5] & 0xFFL) << 8 | (frame[6] & 0xFFL) << 16 | (frame[7] & 0xFFL) << 24;
                flash.put(address, Arrays.copyOfRange(frame, 8, frame.length - 2));
                writes.add(address);
                reply(7, command, refuseWrites ? 0xFF : 0);
                break;
            }
            default:
                reply(7, command, 0xFF);
        }
    }

    /** 296 bytes: status, the telegram from byte 5, then RSSI, time and counters at 261..293. */
    private void radio() throws IOException {
        byte[] answer = new byte[296];
        Object[] next;
        synchronized (this) { next = telegrams.poll(); if (next != null) delivered++; }
        if (next != null) {
            byte[] telegram = (byte[]) next[0];
            System.arraycopy(telegram, 0, answer, 5, telegram.length);
            LocalDateTime time = (LocalDateTime) next[2];
            answer[261] = (byte) (int) (Integer) next[1];
            answer[262] = 1;
            answer[263] = (byte) (time.getYear() % 100);
            answer[264] = (byte) time.getMonthValue();
            answer[265] = (byte) time.getDayOfMonth();
            little(answer, 266, time.toLocalTime().toSecondOfDay());
            little(answer, 270, time.getNano() / 1000);
        }
        little(answer, 274, delivered);
        send(answer, 64, 0x28);
    }

    /** The older 255-byte radio reply: RSSI at 11, receiver time at 6..9, the telegram from 12. */
    private void legacyRadio() throws IOException {
        byte[] answer = new byte[255];
        Object[] next;
        synchronized (this) { next = telegrams.poll(); }
        answer[4] = (byte) (next == null ? 0xFF : 0);
        if (next != null) {
            byte[] telegram = (byte[]) next[0];
            System.arraycopy(telegram, 0, answer, 12, Math.min(telegram.length, 241));
            answer[11] = (byte) (int) (Integer) next[1];
        }
        little(answer, 6, (int) (System.currentTimeMillis() - started));
        send(answer, 16, 255);
    }

    private static void little(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) target[offset + i] = (byte) (value >> (8 * i));
    }

    private void reply(int size, int command, Object... payload) throws IOException {
        byte[] answer = new byte[size];
        int at = 4;
        for (Object part : payload) {
            if (part instanceof byte[]) for (byte b : (byte[]) part) answer[at++] = b;
            else answer[at++] = part instanceof Byte ? (Byte) part : (byte) (int) (Integer) part;
        }
        send(answer, command, size);
    }

    private void send(byte[] answer, int command, int lengthByte) throws IOException {
        answer[0] = 1;
        answer[1] = (byte) 0xFE;
        answer[2] = (byte) lengthByte;
        answer[3] = (byte) command;
        int crc = BlueProtocol.crc(answer, answer.length - 2);
        answer[answer.length - 2] = (byte) (crc >> 8);
        answer[answer.length - 1] = (byte) crc;
        replies.write(answer);
        replies.flush();
    }
}
