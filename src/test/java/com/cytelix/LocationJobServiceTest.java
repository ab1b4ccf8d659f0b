/*
 * Checks LocationJobService.onStartJob: while the user is checked out it sends nothing and leaves
 * no job pending, and once checked in it sends one geo event with the device's current location
 * and schedules itself again.
 */
package com.cytelix;

import android.app.job.JobScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocationJobServiceTest extends AppTestBase {

    @Test
    public void sendsGeoWhileCheckedInAndNothingOnceOut() throws Exception {
        PrefUtils.setStringPreference(app, Constants.USER_ID, "7");
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        LocationJobService service = Robolectric.setupService(LocationJobService.class);

        service.onStartJob(null);
        // No pending job shows that the checked-out run did not schedule itself again.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        // requests go out one at a time, so a send from the run above would come first
        PrefUtils.setBooleanPreference(app, Constants.CHECKIN_VALUE, true);
        deviceAt(48.85, 2.35);
        service.onStartJob(null);
        waitFor(() -> !portal.events().isEmpty());
        // A one-element list shows that the checked-out run sent nothing, given the ordering noted
        // above.
        assertEquals(Collections.singletonList("geo user=7 lat=48.85 lng=2.35"), portal.events());
        assertEquals(LocationJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }
}
