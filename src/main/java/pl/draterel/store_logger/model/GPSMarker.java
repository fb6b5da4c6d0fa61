/*
 * Plain data holder pairing a position and timestamp with a list of LBSimpleData readings.
 */
package pl.draterel.store_logger.model;

import java.util.ArrayList;

public class GPSMarker {
    public int position;
    public long timestamp;
    public ArrayList<LBSimpleData> simpleDataArrayList;
}
