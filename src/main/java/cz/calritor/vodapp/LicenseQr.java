/*
 * Reads a QR code from a camera frame, an encoded image or an Android bitmap and returns its text
 * only if it is a well-formed VODAPP1 token. Each entry point reduces its input to a zxing
 * luminance source and hands it to decode, which tries several reader set-ups and runs every
 * decoded text through token. Callers see a ReaderException when no QR code was found and an
 * IllegalArgumentException when the input is too large or the code holds something other than a
 * token.
 */
package cz.calritor.vodapp;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/** Bounded, permissive QR acquisition that accepts only the strict VODAPP1 token format. */
final class LicenseQr {
    /**
     * Caps the raw text at 12,000 characters before any regex work. Null and over-long input get
     * the same error as a malformed token.
     */
    static String token(String raw) {
        if (raw == null || raw.length() > 12_000) { throw new IllegalArgumentException(I18n.t("QR kód neobsahuje licenci VODAPP.")); }
        // All whitespace is removed first, so a token wrapped across lines still matches. For
        // example, "VODAPP1.ab c.d\n" becomes "VODAPP1.abc.d".
        String value = raw.replaceAll("\\s", "");
        if (!value.matches("VODAPP1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException(I18n.t("QR kód neobsahuje licenci VODAPP."));
        }
        return value;
    }

    /**
     * Runs up to four attempts in a fixed order, from cheapest to most lenient. Only a
     * ReaderException moves on to the next attempt. An IllegalArgumentException from token means a
     * code was read but is not a license, so it propagates at once.
     */
    static String decode(LuminanceSource source) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return token(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (ReaderException direct) {
            try {
                return token(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText());
            } catch (ReaderException hybrid) {
                try {
                    return token(new QRCodeReader()
                            .decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints).getText());
                } catch (ReaderException global) {
                    // Last attempt adds PURE_BARCODE to the TRY_HARDER hints. Its ReaderException
                    // is the one the caller sees.
                    hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
                    return token(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText());
                }
            }
        }
    }

    static String bitmap(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The product is computed as a long, so a huge width times height cannot overflow int
        // before the check. For example, 2048×2048 = 4,194,304 passes and 3000×2000 = 6,000,000 is
        // rejected before the pixel array is allocated.
        if (width <= 0 || height <= 0 || (long) width * height > 5_000_000L) {
            throw new IllegalArgumentException(I18n.t("Obrázek je příliš velký."));
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /** Decodes an image, downsampled to at most about 2048 px per side, and releases the bitmap afterwards. */
    static String image(byte[] data) throws Exception {
        // The sample size rounds up, so the longer side ends at or below 2048. For example, a 5000
        // px side gives (5000+2047)/2048 = 3, which yields about 1667 px.
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data)),
                (decoder, info, source) -> {
            int side = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
            if (side > 2048) { decoder.setTargetSampleSize((side + 2047) / 2048); }
            // A software bitmap is requested so that bitmap() can read its pixels back with
            // getPixels.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        // A missing QR code is reported as an IllegalArgumentException with a user-facing message.
        // Other exceptions pass through unchanged.
        try { return bitmap(bitmap); }
        catch (ReaderException missing) {
            throw new IllegalArgumentException(I18n.t("V obrázku nebyl nalezen čitelný QR kód. Vyberte původní obrázek licence."));
        } finally { bitmap.recycle(); }
    }

    static String frame(byte[] gray, int width, int height) throws Exception {
        // The grayscale bytes are used whole, with no crop, and are not mirrored
        // (reverseHorizontal is false).
        return decode(new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false));
    }

    private LicenseQr() {}
}
