package app.calibration;

import java.util.Set;
import java.util.concurrent.CancellationException;

import androidx.lifecycle.LifecycleCoroutineScope;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.SetsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Calibration state machine. Sensor frames arrive through {@link #onSensorUpdate} and device
 * results through {@link #onResult}; the current {@link CalibrationState} and a counter value
 * are published through {@link #state} and {@link #count}.
 */
public final class CalibrationController {
    /** States in which sensor frames advance the retry counter. */
    public static final Set feedbackStates = SetsKt.setOf(
            new CalibrationState[]{CalibrationState.SUCCESS_FEEDBACK, CalibrationState.COUNTING_DOWN});

    /** States that a sensor frame must not change once the gyro is ready. */
    public static final Set pendingStates;

    /** States that a sensor frame must not reset while the gyro is not ready. */
    public static final Set confirmationStates;

    // Jobs
    public Job calibrationJob;
    public Job pendingJob;
    public Job feedbackJob;
    /** The gyro-result watch started by GyroCalibrationStarter. */
    public Job timeoutJob;

    // Sensor state
    public boolean stable;
    public boolean obstructed;
    /**
     * Cleared on every reset, timeout and confirming result; no shown path sets it to true.
     */
    public boolean awaitingResult;
    public Integer pendingCode;
    public boolean suppressed;
    /** The last non-null installation flag of the device heartbeat. */
    public Integer lastInstallationFlag;
    /** Set to 2 when a failed status after a reconnect forces READY_FOR_CONFIRMATION. */
    public int confirmStep;

    public final CoroutineScope scope;
    public final long sampleDelayMs;
    public final long tickMs;
    public final long confirmTimeoutMs;
    public final long feedbackDurationMs;
    public final Function1 onStateChanged;
    public final Function0 onTimedOut;
    public final Function0 onFailed;
    public final Function1 onStatusChanged;

    // State flows
    public final MutableStateFlow<CalibrationState> _state;
    public final MutableStateFlow<CalibrationState> state;
    public final MutableStateFlow<Integer> _count;
    public final MutableStateFlow<Integer> count;

    public final RetryCounter counter;
    public boolean brightLightOk;
    public boolean gyroReady;

    static {
        // pendingStates holds every state in confirmationStates plus GYRO_CALIBRATING,
        // READY_FOR_CONFIRMATION and SEND_FAILED.
        CalibrationState[] states = new CalibrationState[6];
        states[0] = CalibrationState.GYRO_CALIBRATING;
        states[1] = CalibrationState.READY_FOR_CONFIRMATION;
        CalibrationState confirming = CalibrationState.CONFIRMING;
        CalibrationState confirmed = CalibrationState.CONFIRMED;
        CalibrationState sendFailed = CalibrationState.SEND_FAILED;
        CalibrationState timedOut = CalibrationState.TIMED_OUT;
        states[2] = confirming;
        states[3] = confirmed;
        states[4] = sendFailed;
        states[5] = timedOut;
        pendingStates = SetsKt.setOf(states);
        confirmationStates = SetsKt.setOf(new CalibrationState[]{confirming, confirmed, timedOut});
    }

    /**
     * @param scope scope the success-feedback job is launched in.
     * @param onStateChanged state callback.
     * @param onTimedOut invoked once when the state switches to TIMED_OUT.
     * @param onFailed failure callback.
     * @param onStatusChanged status callback.
     */
    public CalibrationController(
            LifecycleCoroutineScope scope,
            Function1 onStateChanged,
            Function0 onTimedOut,
            Function0 onFailed,
            Function1 onStatusChanged) {
        this.scope = scope;
        // Timing values are fixed here in milliseconds and cannot be passed in.
        this.sampleDelayMs = 5000L;
        this.tickMs = 1000L;
        this.confirmTimeoutMs = 20000L;
        this.feedbackDurationMs = 15000L;
        this.onStateChanged = onStateChanged;
        this.onTimedOut = onTimedOut;
        this.onFailed = onFailed;
        this.onStatusChanged = onStatusChanged;
        // The state starts at CALIBRATING and the count starts at 0.
        this._state = StateFlowKt.MutableStateFlow(CalibrationState.CALIBRATING);
        this.state = _state;
        this._count = StateFlowKt.MutableStateFlow(0);
        this.count = _count;
        this.counter = new RetryCounter();
        // Both gates start true, so until the first frame arrives isStable depends only on stable
        // and obstructed.
        this.brightLightOk = true;
        this.gyroReady = true;
    }

    /**
     * Resets the counter and pending work, then falls back to the state the sensor gates
     * currently call for.
     */
    public static final void resetToSensorState(CalibrationController controller) {
        controller._count.setValue(0);
        if (controller.calibrationJob != null) {
            controller.calibrationJob.cancel((CancellationException) null);
        }
        controller.calibrationJob = null;
        controller.cancelPending();
        controller.awaitingResult = false;
        RetryCounter counter = controller.counter;
        counter.movingCount = 0;
        counter.stillCount = 0;
        // A gyro that is not ready outranks bright light, and bright light outranks obstruction.
        // With no gate failing, the state also falls back to CALIBRATING.
        CalibrationState target = !controller.gyroReady ? CalibrationState.CALIBRATING
                : !controller.brightLightOk ? CalibrationState.BRIGHT_LIGHT
                : controller.obstructed ? CalibrationState.OBSTRUCTED
                : CalibrationState.CALIBRATING;
        controller._state.setValue(target);
    }

    public static final boolean isStable(CalibrationController controller) {
        // All four conditions must hold. Any one failing gate makes this false.
        return controller.gyroReady && controller.stable && !controller.obstructed && controller.brightLightOk;
    }

    /**
     * Maps a device result code: 1 -> WAIT, 2 -> SUCCEEDED, 0 -> FAILED, anything else -> IGNORE,
     * and dispatches on the result's ordinal.
     */
    public final void onResult(Integer result) {
        ConfirmResult confirmResult;
        // A null code falls through to IGNORE, like any code other than 0, 1 or 2.
        if (result != null && result.intValue() == 1) {
            confirmResult = ConfirmResult.WAIT;
        } else if (result != null && result.intValue() == 2) {
            confirmResult = ConfirmResult.SUCCEEDED;
        } else if (result != null && result.intValue() == 0) {
            confirmResult = ConfirmResult.FAILED;
        } else {
            confirmResult = ConfirmResult.IGNORE;
        }
        // The cases are ConfirmResult ordinals, so reordering the enum constants changes which
        // result reaches each branch.
        switch (confirmResult.ordinal()) {
            case 0:
                break;
            case 1:
                // Pending work and the calibration job are dropped before READY_FOR_CONFIRMATION
                // is published.
                awaitingResult = false;
                cancelPending();
                if (calibrationJob != null) {
                    calibrationJob.cancel((CancellationException) null);
                }
                calibrationJob = null;
                _state.setValue(CalibrationState.READY_FOR_CONFIRMATION);
                break;
            case 2:
                onTimeout();
                break;
            case 3:
                break;
            default:
                // This is only reached if ConfirmResult has more than four constants.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Cancels all three jobs and zeroes the count and the counters. The state and the sensor gates
     * are left unchanged.
     */
    public final void clearAll() {
        if (calibrationJob != null) {
            calibrationJob.cancel((CancellationException) null);
        }
        calibrationJob = null;
        cancelPending();
        if (feedbackJob != null) {
            feedbackJob.cancel((CancellationException) null);
        }
        feedbackJob = null;
        _count.setValue(0);
        awaitingResult = false;
        counter.movingCount = 0;
        counter.stillCount = 0;
    }

    /** The instance form of {@link #isStable(CalibrationController)}. */
    public final boolean isStable() {
        return isStable(this);
    }

    /** The instance form of {@link #resetToSensorState(CalibrationController)}. */
    public final void reset() {
        resetToSensorState(this);
    }

    /** Cancels the gyro-result watch, if one runs. */
    public final void stopTimeoutWatch() {
        if (timeoutJob != null) {
            timeoutJob.cancel((CancellationException) null);
        }
        timeoutJob = null;
    }

    /** Cancels every job, the gyro-result watch included; the state is left unchanged. */
    public final void stop() {
        clearAll();
        stopTimeoutWatch();
    }

    /**
     * The device reports the installation calibration as complete: all jobs stop, the gyro step
     * ends and the state becomes CONFIRMED.
     */
    public final void onCalibrationCompleted() {
        stop();
        suppressed = false;
        _state.setValue(CalibrationState.CONFIRMED);
    }

    /**
     * Takes one installation flag of the device heartbeat. A 0 right after a 1, or any 0 while
     * the gyro step runs (suppressed), times the step out, except in READY_FOR_CONFIRMATION and
     * the confirmation states. Any other flag is the gyro result while one is awaited.
     */
    public final void onInstallationFlag(Integer flag) {
        // Null flags are dropped before lastInstallationFlag is touched.
        if (flag == null) {
            return;
        }
        Integer previous = lastInstallationFlag;
        lastInstallationFlag = flag;
        if (flag.intValue() == 0 && (suppressed || (previous != null && previous.intValue() == 1))) {
            CalibrationState current = _state.getValue();
            if (!confirmationStates.contains(current) && current != CalibrationState.READY_FOR_CONFIRMATION) {
                onTimeout();
                return;
            }
        }
        if (_state.getValue() == CalibrationState.GYRO_CALIBRATING && awaitingResult) {
            onResult(flag);
        }
    }

    /** Cancels only the pending job. */
    public final void cancelPending() {
        Job job = this.pendingJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
        this.pendingJob = null;
    }

    /**
     * Switches to TIMED_OUT, clearing jobs and counters, and notifies {@link #onTimedOut}.
     * Ignored while already in TIMED_OUT.
     */
    public final void onTimeout() {
        // This guard makes onTimedOut fire once per entry into TIMED_OUT.
        if (_state.getValue() == CalibrationState.TIMED_OUT) {
            return;
        }
        if (calibrationJob != null) {
            calibrationJob.cancel((CancellationException) null);
        }
        calibrationJob = null;
        cancelPending();
        awaitingResult = false;
        _count.setValue(0);
        counter.movingCount = 0;
        counter.stillCount = 0;
        // The state is published before the callback runs, so the callback already sees TIMED_OUT.
        _state.setValue(CalibrationState.TIMED_OUT);
        onTimedOut.invoke();
    }

    /**
     * Every state set here first cancels all jobs, including a running success feedback.
     */
    public final void setState(CalibrationState target) {
        clearAll();
        _state.setValue(target);
    }

    /**
     * Feeds one sensor frame. Updates the retry counter and the sensor gates, then moves the
     * state machine unless the current state is one that sensor frames must leave alone.
     */
    public final void onSensorUpdate(boolean didMove, boolean obstructed, boolean brightLightOk,
                                     int dx, int dy) {
        // Whether frames count is decided from the state before this frame.
        boolean counting = feedbackStates.contains(_state.getValue());
        RetryCounter counter = this.counter;
        boolean stable = false;
        // A frame with movement resets both counters and always counts as stable.
        if (didMove) {
            counter.movingCount = 0;
            counter.stillCount = 0;
            stable = true;
        } else if (!counting) {
            counter.movingCount = 0;
            counter.stillCount = 0;
        } else if (dx == 0 && dy == 0) {
            // A zero offset counts as still. With stillLimit 3, the first two consecutive still
            // frames stay stable and the third makes the frame unstable.
            int stillCount = ++counter.stillCount;
            counter.movingCount = 0;
            if (stillCount < counter.stillLimit) {
                stable = true;
            }
        } else {
            // A nonzero offset counts as moving. With movingLimit 2, only the first consecutive
            // moving frame stays stable.
            int movingCount = ++counter.movingCount;
            counter.stillCount = 0;
            if (movingCount < counter.movingLimit) {
                stable = true;
            }
        }
        // The gates are stored before any early return, so isStable and resetToSensorState see
        // this frame even when the state is left alone.
        this.stable = stable;
        this.obstructed = obstructed;
        this.brightLightOk = brightLightOk;

        // When the gyro is not ready, the bright-light and obstruction gates are skipped entirely.
        if (!gyroReady) {
            if (!confirmationStates.contains(_state.getValue()) && !suppressed) {
                setState(CalibrationState.CALIBRATING);
            }
            return;
        }

        if (pendingStates.contains(_state.getValue())) return;
        if (SetsKt.setOf(new CalibrationState[]{CalibrationState.CONFIRMING,
                CalibrationState.CONFIRMED}).contains(_state.getValue())) return;

        // Bright light is checked before obstruction, so a frame with both shows BRIGHT_LIGHT.
        if (!brightLightOk) { setState(CalibrationState.BRIGHT_LIGHT); return; }
        if (obstructed) { setState(CalibrationState.OBSTRUCTED); return; }

        if (stable) {
            // Repeated stable frames do not restart feedback while the job is still active.
            if (calibrationJob == null || !calibrationJob.isActive()) {
                _state.setValue(CalibrationState.SUCCESS_FEEDBACK);
                calibrationJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (s, continuation) -> new CalibrationCountdown(this).run(continuation));
            }
        } else {
            // An unstable frame cancels the feedback and resets the counters before returning to
            // CALIBRATING.
            clearAll();
            _state.setValue(CalibrationState.CALIBRATING);
        }
    }
}
