package com.oldroid.location;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location stand-in over Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsPassUpdatesGiveTheKnownFixAndItsAddress() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LocationTracker tracker = new LocationTracker(app);
        LocationSettingsResult settings = tracker.checkLocationSettings(
                new LocationSettingsRequest.Builder().addLocationRequest(LocationTracker.createRequest()).build())
                .toBlocking().single();
        assertTrue(settings.getStatus().isSuccess());

        List<Location> updates = new ArrayList<>();
        tracker.requestUpdates(LocationTracker.createRequest()).subscribe(updates::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates.size());
        assertEquals(37.5665, updates.get(0).getLatitude(), 1e-9);

        String address = tracker.lookupAddress(updates.get(0)).toBlocking().single();
        assertTrue(address, address.length() > 0);
    }
}
