/*
 * Walks one sensor recording for the pair (7, 42) through DataRepository against Room: start,
 * stop, then restart. After each step it checks the active flag, the paused record and the stored
 * addresses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A sensor's recording on a track, as SensorActivity drives it, through Room. */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {
    @Test
    public void startStopAndNewStart() {
        Context context = RuntimeEnvironment.getApplication();
        DataRepository repo = new DataRepository(context);
        // start
        repo.setActiveType(7, 42, AddressType.DELIVERY);
        repo.insertStart(new SensorRecordingInfo(7, 42, AddressType.PICKUP, "Warsaw", 1000));
        // A second DataRepository sees the start, so the active state lives in the database, not
        // in the repo object.
        assertTrue(new DataRepository(context).isActive(7, 42));
        assertFalse(repo.hasPausedRecord(7, 42));
        assertEquals("Warsaw", repo.getTrackAddress(7, 42, AddressType.PICKUP).address());
        // The start record sets only the pickup address; the delivery side has none yet.
        assertFalse(TrackAddressKt.hasAddress(repo.getTrackAddress(7, 42, AddressType.DELIVERY)));
        // stop
        repo.insertEnd(new SensorRecordingInfo(7, 42, AddressType.DELIVERY, "Krakow", 2000));
        assertFalse(repo.isActive(7, 42));
        // Stopping turns the active flag off and leaves a paused record, found for (7, 42) but not
        // for (8, 42).
        assertTrue(repo.hasPausedRecord(7, 42));
        assertEquals(2000, repo.findRecord(7, 42, AddressType.DELIVERY).getTimestamp());
        assertFalse(repo.hasPausedRecord(8, 42));
        // new start drops the old end
        repo.setActiveType(7, 42, AddressType.DELIVERY);
        repo.insertStart(new SensorRecordingInfo(7, 42, AddressType.PICKUP, "Gdansk", 3000));
        assertNull(repo.findRecord(7, 42, AddressType.DELIVERY));
        assertEquals("Gdansk", repo.findRecord(7, 42, AddressType.PICKUP).getAddress());
        assertTrue(repo.isActive(7, 42));
    }
}
