/*
 * Turns a text into a square black-and-white QR bitmap of the given pixel size, then optionally
 * draws a logo scaled into its centre. Any failure is logged and gives null instead of a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** A square QR code of a text, with a logo in its middle when one is given. */
public class QrCodeGenerator {

    public static Bitmap create(String text, int size, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Level H carries the most redundancy, which helps the code still scan with the logo
            // covering its centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
            if (logo != null) {
                // A bitmap built from a pixel array is immutable, so the Canvas needs a mutable
                // copy to draw on.
                Bitmap withLogo = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                int logoSize = size / 5;
                // For size 500, logoSize is 100 and left is 200, so the logo fills 200 to 300 on
                // both axes.
                int left = (size - logoSize) / 2;
                // A null source rectangle scales the whole logo into the square, whatever its
                // aspect ratio.
                new Canvas(withLogo).drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
                bitmap = withLogo;
            }
            return bitmap;
        } catch (Exception e) {
            // Callers must handle null.
            Logger.error(e);
            return null;
        }
    }
}
