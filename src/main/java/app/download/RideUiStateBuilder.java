/*
 * Combines five ride inputs into one RidingDataV2Supplement for the ride UI: a metrics snapshot,
 * device state, connection state, free-ride flag and a map of pack states. invoke builds a fresh
 * instance per call, stores the five cast values and runs invokeSuspend at once. invokeSuspend
 * reads only those fields and returns its result without suspending.
 */
package app.download;

import app.ride2.DeviceState;

import app.ride3.ConnectionState;

import java.util.Map;

public final class RideUiStateBuilder extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function6<Object, Object, Object, Object, Object, Object, Object> {
    public boolean freeRide;
    public ConnectionState connection;
    public app.ride5.RideMetricsSnapshot rideData;
    public DeviceState rideStatus;
    public Map modeColors;

    public RideUiStateBuilder(kotlin.coroutines.Continuation continuation) {
        super(6, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        // A new instance per call keeps calls from sharing fields; obj6 is the continuation, and
        // obj4 must be a non-null Boolean because it is unboxed.
        RideUiStateBuilder rideUiStateBuilder = new RideUiStateBuilder((kotlin.coroutines.Continuation) obj6);
        rideUiStateBuilder.rideData = (app.ride5.RideMetricsSnapshot) obj;
        rideUiStateBuilder.rideStatus = (DeviceState) obj2;
        rideUiStateBuilder.connection = (ConnectionState) obj3;
        rideUiStateBuilder.freeRide = ((Boolean) obj4).booleanValue();
        rideUiStateBuilder.modeColors = (Map) obj5;
        return rideUiStateBuilder.invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        app.ride5.RideMetricsSnapshot rideMetricsSnapshot = this.rideData;
        DeviceState deviceState = this.rideStatus;
        ConnectionState connectionState = this.connection;
        boolean freeRideEnabled = this.freeRide;
        Map map = this.modeColors;
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSingletons = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        app.ui.util.ComposeViewUtils.throwOnFailure(obj);
        boolean connected = connectionState == ConnectionState.CONNECTED;
        boolean paused = deviceState == DeviceState.PAUSED;
        // inRide holds for ACTIVE and PAUSED; tracking also needs the free-ride flag.
        boolean inRide = kotlin.collections.CollectionsKt.listOf(new DeviceState[]{DeviceState.ACTIVE, DeviceState.PAUSED}).contains(deviceState);
        boolean tracking = inRide && freeRideEnabled;
        // The display posture takes precedence, and the raw posture is only the fallback.
        Integer num = rideMetricsSnapshot.getDisplayPosture();
        if (num == null) {
            num = rideMetricsSnapshot.getPosture();
        }
        Integer posture = num;
        boolean showPaused = tracking && connected && paused;
        // The video is hidden unless the ride is tracking, connected and has device metrics, and a
        // video path exists for this posture and vehicle type.
        boolean noVideo = (tracking && connected && rideMetricsSnapshot.getDeviceMetricsAvailable() && app.download.PostureVideoPaths.getPostureVideoPath(posture, rideMetricsSnapshot.getVehicleType()) != null) ? false : true;
        int vehicleTypeCode = rideMetricsSnapshot.getVehicleType();
        // Vehicle type 0 selects the ROAD pack; every other code selects MOUNTAIN.
        PostureVideoPack vehicleType = vehicleTypeCode == 0 ? PostureVideoPack.ROAD : PostureVideoPack.MOUNTAIN;
        // Status text for the current ride state
        String lookupLabel;
        // The branches are checked in order, so a paused connected ride shows the pause label even
        // without metrics. The posture lookup runs only when the ride is connected, not paused and
        // has metrics, and an unmatched posture gets the final fixed label.
        if (!tracking) {
            lookupLabel = "自由骑行";
        } else if (paused && connected) {
            lookupLabel = "暂停";
        } else if (connected && !rideMetricsSnapshot.getDeviceMetricsAvailable()) {
            lookupLabel = "数据采集中";
        } else if (!connected) {
            lookupLabel = "未连接设备";
        } else {
            lookupLabel = app.ride5.StatusLabels.lookupLabel(posture);
            if (lookupLabel == null) {
                lookupLabel = "未知";
            }
        }
        PackState packState = (PackState) map.get(vehicleType);
        // A pack missing from the map is reported as Installing.
        if (packState == null) {
            packState = Installing.INSTANCE;
        }
        PackState resolvedPackState = packState;
        // Scores exist only during a ride and are clamped to 0..100, so 130.5 becomes 100.0 and -3
        // becomes 0.0; the posture score is read through intValue first.
        Double paceScore = (inRide && rideMetricsSnapshot.getPaceScore() != null) ? Double.valueOf(kotlin.ranges.RangesKt.coerceIn(rideMetricsSnapshot.getPaceScore().doubleValue(), 0.0d, 100.0d)) : null;
        Double postureScore = (inRide && rideMetricsSnapshot.getPostureScore() != null) ? Double.valueOf(kotlin.ranges.RangesKt.coerceIn(rideMetricsSnapshot.getPostureScore().intValue(), 0.0d, 100.0d)) : null;
        // Cadence is likewise null outside a ride.
        return new RidingDataV2Supplement(posture, rideMetricsSnapshot.getVehicleType(), noVideo, showPaused, lookupLabel, resolvedPackState, paceScore, postureScore, inRide ? rideMetricsSnapshot.getCadence() : null);
    }
}
