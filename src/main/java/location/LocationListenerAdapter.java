/*
 * Bridges a single location callback from the AMap client into a suspended coroutine. On the first
 * update while the continuation is active, it stops and destroys the client and then resumes the
 * continuation. It resumes with null on a missing or failed fix, and otherwise with a
 * LocationPayload whose coordinates have passed through CoordConverter. Updates that arrive once
 * the continuation is no longer active resume nothing.
 */
package location;

import app.bridge2.LocationPayload;
import app.map.LatLngPoint;
import app.geo.CoordConverter;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import kotlinx.coroutines.CancellableContinuation;

public final class LocationListenerAdapter implements AMapLocationListener {
    public final CancellableContinuation<? super LocationPayload> continuation;
    public final AMapLocationClient locationClient;

    public LocationListenerAdapter(CancellableContinuation<? super LocationPayload> continuation, AMapLocationClient locationClient) {
        this.continuation = continuation;
        this.locationClient = locationClient;
    }

    @Override
    public final void onLocationChanged(AMapLocation aMapLocation) {
        AMapLocationClient aMapLocationClient = this.locationClient;
        CancellableContinuation<? super LocationPayload> cancellableContinuation = this.continuation;
        // Any non-zero error code is treated the same as a null location.
        if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
            CancellableContinuation<? super LocationPayload> resumableCallback = cancellableContinuation;
            if (resumableCallback.isActive()) {
                // The client is stopped and destroyed before resuming, so this one-shot result is
                // the last it delivers to the caller.
                aMapLocationClient.stopLocation();
                aMapLocationClient.onDestroy();
                // The waiting caller receives null rather than an exception.
                resumableCallback.resumeWith(null);
                return;
            }
            return;
        }
        // The raw latitude and longitude are converted by CoordConverter before being stored.
        final LatLngPoint wgsPoint = CoordConverter.convert(new LatLngPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        Float accuracy = aMapLocation.getAccuracy();
        // Accuracy is kept only when hasAccuracy reports one; otherwise the payload carries null.
        LocationPayload locationPayload = new LocationPayload(wgsPoint.latitude, wgsPoint.longitude, aMapLocation.hasAccuracy() ? accuracy : null);
        CancellableContinuation<? super LocationPayload> resumableCallback2 = cancellableContinuation;
        // The isActive check keeps a cancelled or already-resumed continuation from being resumed
        // again.
        if (resumableCallback2.isActive()) {
            aMapLocationClient.stopLocation();
            aMapLocationClient.onDestroy();
            resumableCallback2.resumeWith(locationPayload);
        }
    }
}
