/*
 * Builds and parses MBWBLUE frames. Each frame is SOH, STX, a total-length byte, a command byte,
 * the arguments and a big-endian CRC-16 over all the bytes before it. `exchange` writes a frame
 * from `command` and then blocks in `response` until the reply with the same command byte arrives.
 * `radio` pulls the payload out of a reply to command 64.
 */
package cz.calritor.vodapp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** Pure MBWBLUE byte framing and CRC-16 (polynomial 0x3D65) calculation. */
public final class BlueProtocol {
    static final int SOH = 1;
    static final int STX = 254;

    /**
     * MSB-first CRC-16 with initial value 0 and no final XOR. Each byte is shifted into the high
     * half and processed bit by bit; masking to 16 bits after every shift keeps the value in
     * range.
     */
    public static int crc(byte[] TheData, int TheSize) {
        int Crc = 0;
        for (int i = 0; i < TheSize; i++) {
            Crc ^= (TheData[i] & 0xff) << 8;
            for (int j = 0; j < 8; j++) {
                Crc = (Crc & 0x8000) != 0 ? (Crc << 1) ^ 0x3D65 : (Crc << 1);
                Crc &= 0xFFFF;
            }
        }
        return Crc;
    }

    /**
     * The length byte counts the whole frame, header and CRC included. For example, `command(9)`
     * gives six bytes: 01 FE 06 09 plus two CRC bytes. Each argument is cut to its low byte.
     */
    public static byte[] command(int Command, int... Args) {
        byte[] Frame = new byte[6 + Args.length];
        Frame[0] = SOH;
        Frame[1] = (byte) STX;
        Frame[2] = (byte) Frame.length;
        Frame[3] = (byte) Command;
        for (int i = 0; i < Args.length; i++) Frame[4 + i] = (byte) Args[i];
        int Crc = crc(Frame, Frame.length - 2);
        Frame[Frame.length - 2] = (byte) (Crc >> 8);
        Frame[Frame.length - 1] = (byte) Crc;
        return Frame;
    }

    public static byte[] exchange(InputStream In, OutputStream Out, int Command, int... Args) throws IOException {
        Out.write(command(Command, Args));
        Out.flush();
        return response(In, Command);
    }

    public static byte[] response(InputStream In, int Command) throws IOException {
        int b;
        // Drops bytes until SOH appears, which lets the reader resync after stray data. End of
        // stream ends the wait with the disconnect message.
        do {
            b = In.read();
            if (b == -1) throw new EOFException("Přijímač byl odpojen");
        } while (b != SOH);
        if (In.read() != STX) throw new IOException("Nesprávná hlavička přijímače");
        int Size = In.read();
        int Got = In.read();
        if (Got != Command) throw new IOException("Neočekávaná odpověď přijímače");
        // Command 64 reports a truncated size byte for its fixed 296-byte frame
        int Len = Got == 64 && Size == 0x28 ? 0x128 : Size;
        if (Len < 6 || Len > 512) throw new IOException("Nesprávná délka odpovědi");
        byte[] Frame = new byte[Len];
        // The header is rebuilt in the buffer so the CRC check covers it, as it does on the
        // sending side.
        Frame[0] = SOH;
        Frame[1] = (byte) STX;
        Frame[2] = (byte) Size;
        Frame[3] = (byte) Got;
        int offset = 4;
        // `read` may return fewer bytes than asked for, so it loops until the whole declared
        // length is in.
        while (offset < Len) {
            int n = In.read(Frame, offset, Len - offset);
            if (n < 0) throw new EOFException("Přijímač byl odpojen");
            offset += n;
        }
        int Expected = ((Frame[Len - 2] & 0xff) << 8) | (Frame[Len - 1] & 0xff);
        if (crc(Frame, Len - 2) != Expected) throw new IOException("Chyba CRC přijímače");
        return Frame;
    }

    /**
     * Byte 4 of the 296-byte reply is a status byte, and byte 5 is the payload length. The
     * returned array starts with that length byte. For example, Size 20 returns bytes 5–25, which
     * is 21 bytes. A zero size returns null, meaning no payload.
     */
    public static byte[] radio(byte[] Response) {
        if (Response.length != 0x128 || Response[4] != 0) throw new IllegalArgumentException("Přijímač vrátil chybu");
        int Size = Response[5] & 0xff;
        return Size == 0 ? null : Arrays.copyOfRange(Response, 5, Size + 6);
    }
}
