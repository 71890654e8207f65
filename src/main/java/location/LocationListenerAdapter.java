package location;

import app.bridge2.LocationPayload;
import app.map.LatLngPoint;
import async.CancellableContinuation;
import async.ResumableCallback;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.c_2;
import geo.CoordConverter;

/**
 * Bridges one AMap location callback to a waiting continuation.
 */
public final class LocationListenerAdapter implements AMapLocationListener {
    public final CancellableContinuation continuation;
    public final c_2 locationClient;

    public LocationListenerAdapter(ResumableCallback continuation, c_2 locationClient) {
        this.continuation = continuation;
        this.locationClient = locationClient;
    }

    @Override
    public final void onLocationChanged(AMapLocation aMapLocation) {
        c_2 aMapLocationClient = this.locationClient;
        CancellableContinuation cancellableContinuation = this.continuation;
        // A null fix or a non-zero error code resumes the waiter with null instead of throwing.
        if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
            ResumableCallback resumableCallback = (ResumableCallback) cancellableContinuation;
            // Only an active continuation is resumed. A callback that arrives after cancellation
            // is dropped, and the client calls are skipped too.
            if (resumableCallback.isActive()) {
                // The same two client calls come before the resume on both paths.
                aMapLocationClient.f();
                aMapLocationClient.b();
                resumableCallback.resumeWith(null);
                return;
            }
            return;
        }
        // The coordinates pass through CoordConverter before they reach the payload. Accuracy is
        // null when the fix reports none.
        final LatLngPoint wgsPoint = CoordConverter.convert(new LatLngPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        Float accuracy = aMapLocation.getAccuracy();
        LocationPayload locationPayload = new LocationPayload(wgsPoint.latitude, wgsPoint.longitude, aMapLocation.hasAccuracy() ? accuracy : null);
        ResumableCallback resumableCallback2 = (ResumableCallback) cancellableContinuation;
        if (resumableCallback2.isActive()) {
            aMapLocationClient.f();
            aMapLocationClient.b();
            resumableCallback2.resumeWith(locationPayload);
        }
    }
}
