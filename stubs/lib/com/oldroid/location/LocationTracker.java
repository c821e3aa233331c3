// Stand-in for the maker's location library (not obtainable): the settings check, updates and address lookup done with the platform's LocationManager and Geocoder.
package com.oldroid.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

/**
 * One location fix for the profile: whether location is on, the device's position, and a
 * human-readable address for it.
 */
public class LocationTracker {

    private final Context context;

    public LocationTracker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A single balanced-power fix, asked for at most every 10 s. */
    public static LocationRequest createRequest() {
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(5000)
                .setNumUpdates(1);
    }

    /**
     * Succeeds when a location provider is on. Otherwise the status is RESOLUTION_REQUIRED and its
     * resolution opens the system location settings.
     */
    public Observable<LocationSettingsResult> checkLocationSettings(LocationSettingsRequest request) {
        return Observable.fromCallable(() -> {
            if (findProvider(locationManager()) != null) {
                return new LocationSettingsResult(Status.RESULT_SUCCESS);
            }
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT);
            return new LocationSettingsResult(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution));
        });
    }

    /**
     * The last known location first, then fresh fixes, until the request's number of updates is
     * reached. Fails without the permission, or on a device with no location provider at all.
     */
    @SuppressLint("MissingPermission")
    public Observable<Location> requestUpdates(LocationRequest request) {
        final int wanted = request.getNumUpdates();
        return Observable.create((Observable.OnSubscribe<Location>) subscriber -> {
            final LocationManager manager = locationManager();
            try {
                final int[] emitted = {0};
                Location last = lastKnown(manager);
                if (last != null) {
                    subscriber.onNext(last);
                    if (++emitted[0] >= wanted) {
                        subscriber.onCompleted();
                        return;
                    }
                }
                // A provider that is off still delivers once it is turned on (e.g. from the
                // settings resolution), so the updates wait for it.
                String provider = findProvider(manager);
                if (provider == null) {
                    provider = anyProvider(manager);
                }
                if (provider == null) {
                    subscriber.onError(new IllegalStateException("This device has no location provider"));
                    return;
                }
                final LocationListener listener = new UpdateListener(subscriber, emitted, wanted, manager);
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, Looper.getMainLooper());
                subscriber.add(Subscriptions.create(() -> manager.removeUpdates(listener)));
            } catch (SecurityException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The Geocoder's address for the location, or its coordinates as "lat, lng" when the device
     * has no geocoder or it knows no address there.
     */
    public Observable<String> lookupAddress(Location location) {
        return Observable.fromCallable(() -> {
            if (Geocoder.isPresent()) {
                try {
                    List<Address> found = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        String text = format(found.get(0));
                        if (text != null) {
                            return text;
                        }
                    }
                } catch (IOException ignored) {
                    // no network for the geocoder: the coordinates stand in
                }
            }
            return String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude());
        });
    }

    private static String format(Address address) {
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            return address.getAddressLine(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String findProvider(LocationManager manager) {
        if (manager == null) {
            return null;
        }
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    private static String anyProvider(LocationManager manager) {
        if (manager == null) {
            return null;
        }
        List<String> all = manager.getAllProviders();
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (all.contains(provider)) {
                return provider;
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private static Location lastKnown(LocationManager manager) {
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private static final class UpdateListener implements LocationListener {
        private final Subscriber<? super Location> subscriber;
        private final int[] emitted;
        private final int wanted;
        private final LocationManager manager;

        UpdateListener(Subscriber<? super Location> subscriber, int[] emitted, int wanted, LocationManager manager) {
            this.subscriber = subscriber;
            this.emitted = emitted;
            this.wanted = wanted;
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (subscriber.isUnsubscribed()) {
                manager.removeUpdates(this);
                return;
            }
            subscriber.onNext(location);
            if (++emitted[0] >= wanted) {
                manager.removeUpdates(this);
                subscriber.onCompleted();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
