/*
 * Finds the four corners of a dark shape around a starting point in a binary image. The
 * constructor places a small square around that point. detect then grows the square's four edges
 * outward, pass after pass, until each edge sits on a row or column with no set pixel. It then
 * walks short diagonals in from each corner of that box to the first set pixel. adjustCorners
 * shifts those four points by one pixel and returns them, while findBlackPoint and hasBlackInRange
 * do the pixel tests. An edge that leaves the image, or a corner diagonal that finds nothing, ends
 * in NotFoundException.
 */
package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class CornerPointFinder {
    public final BitMatrix image;
    public final int height, width;
    /**
     * Inclusive pixel bounds of the starting square; detect copies them into locals, so repeated
     * calls start from the same box.
     */
    public final int leftInit, rightInit, topInit, bottomInit;

    public CornerPointFinder(BitMatrix image) throws NotFoundException {
        // Default start is a 10-pixel square at the image centre; on a 100x80 image halfSize is 5
        // and the box spans x 45..55 and y 35..45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public CornerPointFinder(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        height = image.getHeight();
        width = image.getWidth();
        int halfSize = initSize / 2;
        leftInit = x - halfSize;
        rightInit = x + halfSize;
        topInit = y - halfSize;
        bottomInit = y + halfSize;

        // Rejects a start box that does not lie wholly inside the image, so the first edge scans
        // never index outside it.
        if (topInit < 0 || leftInit < 0 || bottomInit >= height || rightInit >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    public ResultPoint[] detect() throws NotFoundException {

        int left = leftInit;
        int right = rightInit;
        int top = topInit;
        int bottom = bottomInit;

        boolean left2Found = false;
        boolean right2Found = false;
        boolean bottom2Found = false;
        boolean top2Found = false;
        boolean errorFound = false;
        // found records whether any edge moved onto a set pixel during the current pass; the outer
        // loop repeats until a full pass moves none.
        boolean found = true;

        while (found) {
            found = false;

            boolean eligible = true;
            // Until this direction has met its first set pixel, the edge keeps stepping over empty
            // columns. Once it has, and the flag stays set across passes, the edge stops at the
            // first column that is clear between top and bottom.
            while ((eligible || !right2Found) && right < width) {
                eligible = hasBlackInRange(top, bottom, right, false);

                if (eligible) {
                    right++;
                    found = true;
                    right2Found = true;
                } else if (!right2Found) {
                    right++;
                }
            }

            // Each later edge is scanned only if the previous one stayed inside the image;
            // otherwise control drops to the failure path below.
            if (right < width) {
                eligible = true;
                while ((eligible || !bottom2Found) && bottom < height) {
                    eligible = hasBlackInRange(left, right, bottom, true);

                    if (eligible) {
                        bottom++;
                        found = true;
                        bottom2Found = true;
                    } else if (!bottom2Found) {
                        bottom++;
                    }
                }

                if (bottom < height) {
                    eligible = true;
                    while ((eligible || !left2Found) && left >= 0) {
                        eligible = hasBlackInRange(top, bottom, left, false);

                        if (eligible) {
                            left--;
                            found = true;
                            left2Found = true;
                        } else if (!left2Found) {
                            left--;
                        }
                    }

                    if (left >= 0) {
                        eligible = true;
                        while ((eligible || !top2Found) && top >= 0) {
                            eligible = hasBlackInRange(left, right, top, true);

                            if (eligible) {
                                top--;
                                found = true;
                                top2Found = true;
                            } else if (!top2Found) {
                                top--;
                            }
                        }

                        if (top >= 0) {
                            // all borders are still inside the image
                            continue;
                        }
                    }
                }
            }

            // a border left the image
            errorFound = true;
            break;
        }

        if (errorFound) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The box width caps how long the corner diagonals may grow.
        int offset = right - left;
        int neighbourOffset = 1;
        ResultPoint bottomRight = null;
        ResultPoint bottomLeft = null;
        ResultPoint topRight = null;

        // Tries diagonals of growing length n that cut off the bottom-left corner, from (left,
        // bottom-n) to (left+n, bottom), and keeps the first set pixel found on the shortest
        // diagonal that has one.
        while (bottomLeft == null && neighbourOffset < offset) {
            bottomLeft = findBlackPoint(left, bottom - neighbourOffset, left + neighbourOffset, bottom);
            neighbourOffset++;
        }

        if (bottomLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The other three corners use the same search, with the diagonal mirrored so it still
        // points into the box.
        neighbourOffset = 1;
        ResultPoint topLeft = null;
        while (topLeft == null && neighbourOffset < offset) {
            topLeft = findBlackPoint(left, top + neighbourOffset, left + neighbourOffset, top);
            neighbourOffset++;
        }

        if (topLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        neighbourOffset = 1;
        while (topRight == null && neighbourOffset < offset) {
            topRight = findBlackPoint(right, top + neighbourOffset, right - neighbourOffset, top);
            neighbourOffset++;
        }

        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        neighbourOffset = 1;
        while (bottomRight == null && neighbourOffset < offset) {
            bottomRight = findBlackPoint(right, bottom - neighbourOffset, right - neighbourOffset, bottom);
            neighbourOffset++;
        }

        if (bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        return adjustCorners(bottomRight, bottomLeft, topRight, topLeft);
    }

    /**
     * Samples round(length) points from (x1,y1) toward (x2,y2) in even steps, stopping short of
     * the end point, and returns the first set pixel or null. For (0,9) to (1,10) the length
     * rounds to 1, so only (0,9) is tested; a zero length tests nothing.
     */
    public final ResultPoint findBlackPoint(float x1, float y1, float x2, float y2) {
        float distance = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
        float dx = (x2 - x1) / distance;
        float dy = (y2 - y1) / distance;

        for (int i = 0; i < distance; i++) {
            int x = MathUtils.round(x1 + i * dx);
            int y = MathUtils.round(y1 + i * dy);

            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }

        return null;
    }

    /**
     * Tests the inclusive range start..end along row xy when isHorizontal is true, otherwise along
     * column xy; the caller must keep every index inside the image.
     */
    public final boolean hasBlackInRange(int start, int end, int xy, boolean isHorizontal) {
        if (isHorizontal) {
            for (int x = start; x <= end; x++) {
                if (image.get(x, xy)) {
                    return true;
                }
            }
        } else {
            for (int y = start; y <= end; y++) {
                if (image.get(xy, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the points in the order top-left, bottom-left, top-right, bottom-right, each moved
     * by one pixel on each axis.
     */
    public final ResultPoint[] adjustCorners(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft) {
        float x0 = bottomRight.getX();
        float y0 = bottomRight.getY();
        float x1 = bottomLeft.getX();
        float y1 = bottomLeft.getY();
        float x2 = topRight.getX();
        float y2 = topRight.getY();
        float x3 = topLeft.getX();
        float y3 = topLeft.getY();

        ResultPoint[] corners;
        // The offsets depend on whether the bottom-right point lies in the left half of the image;
        // in the else branch every point moves one pixel toward the box interior.
        if (x0 < width / 2f) {
            corners = new ResultPoint[]{
                    new ResultPoint(x3 - 1, y3 + 1),
                    new ResultPoint(x1 + 1, y1 + 1),
                    new ResultPoint(x2 - 1, y2 - 1),
                    new ResultPoint(x0 + 1, y0 - 1)
            };
        } else {
            corners = new ResultPoint[]{
                    new ResultPoint(x3 + 1, y3 + 1),
                    new ResultPoint(x1 + 1, y1 - 1),
                    new ResultPoint(x2 - 1, y2 + 1),
                    new ResultPoint(x0 - 1, y0 - 1)
            };
        }

        return corners;
    }
}
