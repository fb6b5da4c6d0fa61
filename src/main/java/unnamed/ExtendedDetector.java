/*
 * Wraps ZXing's QR code Detector, passing the matrix straight through.
 */
package unnamed;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.Detector;

public class ExtendedDetector extends Detector {

    public ExtendedDetector(BitMatrix image) {
        super(image);
    }
}
