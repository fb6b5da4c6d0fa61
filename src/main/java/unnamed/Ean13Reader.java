/*
 * Decodes the digit section of an EAN-13 barcode row and recovers the leading digit, which is not
 * printed as bars, from the pattern of L and G codes in the first six digits. decodeMiddle reads
 * six left-half digits and builds a six-bit parity mask. It then has determineFirstDigit prepend
 * the digit that mask selects, skips the middle guard, reads six right-half digits and returns the
 * offset just past them.
 */
package unnamed;

public final class Ean13Reader extends UPCEANReader {
    /**
     * Index i is the leading digit whose six-bit mask equals the entry. For example, mask 0, with
     * no left digit flagged, yields leading digit 0.
     */
    public static final int[] FIRST_DIGIT_PARITIES = {
        0,
        11,
        13,
        14,
        19,
        25,
        28,
        21,
        22,
        26
    };
    /**
     * Reused by every call on this reader and reset to zero at the start of decodeMiddle.
     */
    public final int[] decodeMiddleCounters = new int[4];

    @Override
    public BarcodeFormat getBarcodeFormat() {
        return BarcodeFormat.EAN_13;
    }

    @Override
    public int decodeMiddle(BitArray row, int[] startRange, StringBuilder resultString) throws NotFoundException {
        int[] counters = this.decodeMiddleCounters;
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;
        int size = row.getSize();
        int offset = startRange[1];
        int parity = 0;
        // Stops early if the offset reaches the row size, which can leave fewer than six digits
        // appended.
        for (int x = 0; x < 6 && offset < size; x++) {
            int digit = UPCEANReader.decodeDigit(row, counters, offset, UPCEANReader.L_AND_G_PATTERNS);
            // digit % 10 removes the G flag before adding the code for '0', so a returned 13
            // appends '3'.
            resultString.append((char) ((digit % 10) + 48));
            int next = offset;
            for (int counter : counters) {
                next += counter;
            }
            // G-coded digits mark their position in the parity pattern
            if (digit >= 10) {
                // The first digit sets bit 5 (32) and the sixth sets bit 0 (1), so the mask reads
                // left to right.
                parity |= 1 << (5 - x);
            }
            offset = next;
        }
        determineFirstDigit(resultString, parity);
        int end = UPCEANReader.findGuardPattern(row, offset, true, UPCEANReader.MIDDLE_PATTERN)[1];
        for (int x = 0; x < 6 && end < size; x++) {
            resultString.append((char) (UPCEANReader.decodeDigit(row, counters, end, UPCEANReader.L_PATTERNS) + 48));
            for (int counter : counters) {
                end += counter;
            }
        }
        return end;
    }

    public static void determineFirstDigit(StringBuilder resultString, int lgPatternFound) throws NotFoundException {
        for (int i = 0; i < 10; i++) {
            if (lgPatternFound == FIRST_DIGIT_PARITIES[i]) {
                resultString.insert(0, (char) (i + 48));
                return;
            }
        }
        // A mask that matches no entry means the left half is not a valid EAN-13 pattern.
        throw NotFoundException.getNotFoundInstance();
    }
}
