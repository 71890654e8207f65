/*
 * Turns GPS fixes, altitude readings and sensor readings into ride metrics that buildSnapshot
 * packs into a RideMetricsSnapshot. updateSensors debounces and averages speed, filters cadence,
 * tracks segments and records speed, segment and zone codes. updateGps measures the distance
 * between accepted fixes and, each time 100 m builds up, scores those codes against the window's
 * altitudes into good and bad window counts and a score. updateAltitude smooths altitude and can
 * start settle or cooldown periods during which updateSensors leaves speed and activity alone. All
 * methods share the same plain mutable fields, and reset returns them to their starting values.
 */
package app.ride5;

import codes.RideCodes;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RideTracker {
    public static final Companion Companion = new Companion();

    /** The companion object the class was compiled with; its functions are this class's statics. */
    public static final class Companion {
    }

    /**
     * Becomes true on the first updateSensors call; until then buildSnapshot returns a snapshot
     * with most readings null. Only reset clears it.
     */
    public boolean updated;

    public boolean gpsFixed;
    public double altitude;
    public SpeedSource fixType;

    /**
     * Previous meters passed to updateAltitude, used to detect a rise past 4.0.
     */
    public Double lastAltitude;
    /**
     * Last altitude and time used as the interpolation base; both are null until the first
     * updateAltitude call and change only when interpolation yields a value or the base is
     * reseeded.
     */
    public Float lastSampleAlt;
    public Long lastSampleTime;
    public float smoothedAltitude;

    /**
     * Cadence hold state for updateSensors: previous is the last accepted cadence and held marks
     * that the previous reading was replaced by it.
     */
    public final HoldState filter = new HoldState();
    public Float accelX;
    public Float accelY;
    public Integer activityMode;
    /**
     * Debounced speed; stableCount counts consecutive readings that differed from it by more than
     * 3.
     */
    public Float stableSpeed;
    public int stableCount;
    public Integer cadence;
    public Integer segmentType;
    public Float averageSpeed;
    /**
     * Copy of the last non-null averageSpeed, kept so updateAltitude can reseed the speed averages
     * from it.
     */
    public Float cachedSpeed;

    /**
     * Millisecond time, gpsTimeMs plus 7000, compared with the timestampMs of updateSensors;
     * before it, speed and activity updates are skipped.
     */
    public Long cooldownUntil;

    /**
     * Metres of accepted movement not yet consumed by a 100 m window; below 100 whenever updateGps
     * returns.
     */
    public double distanceAccumulator;
    public Double lastLatitude;
    public Double lastLongitude;
    public Long lastFixTime;

    /**
     * Bounded by trimming after each addLast: recentSpeeds to 3 values, recentSegments to 5.
     */
    public final ArrayDeque recentSpeeds = new ArrayDeque(3);
    public final ArrayDeque recentSegments = new ArrayDeque(5);

    /**
     * Per-window data: altitudes from updateGps, speed, segment and zone codes from updateSensors.
     * All four are cleared together when a window is evaluated.
     */
    public final ArrayList samples = new ArrayList();
    public final ArrayList windowCodes = new ArrayList();
    public final ArrayList segmentCodes = new ArrayList();
    public final ArrayList zoneCodes = new ArrayList();
    /**
     * goodWindows and badWindows feed the fail rate in buildSnapshot; score starts at 100 and each
     * adjusted window keeps it within 10 to 100; extraSteps grows by one per 100 m beyond 3000 m
     * within a segment and is cleared only by reset.
     */
    public int goodWindows;
    public int badWindows;
    public double score = 100.0;
    public boolean overThreshold;
    public int extraSteps;
    public int stepIndex;

    /**
     * Segment currently being measured; a change of segmentType in updateSensors restarts
     * segmentDistance, overThreshold and stepIndex.
     */
    public Integer baselineSegment;
    public double segmentDistance;

    /**
     * Number of further updateSensors calls that skip speed and activity updates; updateAltitude
     * sets it to 5.
     */
    public int settleCount;
    public Float lastHeading;

    public int sportType;

    /**
     * When true, updateAltitude and updateGps do nothing and updateSensors stops collecting window
     * codes; reset clears it.
     */
    public boolean paused;

    public RideTracker() {
        this.sportType = 1;
        this.fixType = SpeedSource.NONE;
    }

    /**
     * True only for finite values with magnitude at most 45; NaN and infinities fail the first
     * comparison.
     */
    public static boolean isPlausibleSpeed(float speedKmh) {
        return Math.abs(speedKmh) <= Float.MAX_VALUE && Math.abs(speedKmh) <= 45.0f;
    }

    /**
     * Maps a difference to a step size: 0 gives 0, up to 2 gives 0.1 (2.0 itself falls in this
     * band), up to 5 gives 0.3, and anything else, including negatives and NaN, gives 0.5.
     */
    public static double weightFor(double diff) {
        if (diff == 0.0) {
            return 0.0;
        }
        if (0.0 <= diff && diff <= 2.0) {
            return 0.1;
        }
        if (2.0 <= diff && diff <= 5.0) {
            return 0.3;
        }
        return 0.5;
    }

    /**
     * Returns the smoothed altitude and stores it in smoothedAltitude; while paused the previous
     * value comes back and no state changes.
     */
    public final float updateAltitude(double meters, long gpsTimeMs) {
        if (this.paused) return this.smoothedAltitude;

        Float result;
        Double prevAlt = this.lastAltitude;
        float m = (float) meters;

        Float prevLastSample = this.lastSampleAlt;
        Long prevSampleTime = this.lastSampleTime;
        // Interpolation needs a previous sample and is skipped when that sample was at or below 0
        // and the new one is above 0; then the new reading becomes the base and the result is 0.
        // Example: previous -1.0, new 12.0 gives 0 and stores 12.0.
        if (prevLastSample != null && prevSampleTime != null && (!(prevLastSample <= 0.0f) || !(m > 0.0f))) {
            Float interpolated = SampleMath.interpolate(prevLastSample, prevSampleTime, m, gpsTimeMs);
            // When interpolation yields null, the previous smoothed value is reused and the base
            // sample stays as it was.
            if (interpolated == null) {
                result = Float.valueOf(this.smoothedAltitude);
            } else {
                this.lastSampleAlt = m;
                this.lastSampleTime = gpsTimeMs;
                result = interpolated;
            }
        } else {
            this.lastSampleAlt = m;
            this.lastSampleTime = gpsTimeMs;
            result = Float.valueOf(0.0f);
        }
        this.smoothedAltitude = result;

        this.altitude = meters;
        this.fixType = SpeedSource.GPS;
        // A smoothed value beyond ±1 starts a settle period of 5 updateSensors calls.
        if (Math.abs(result) > 1.0f) {
            this.settleCount = 5;
        }

        // rising above 4.0 reseeds the speed averages from the cached value
        if (prevAlt != null && prevAlt <= 4.0 && meters > 4.0) {
            // Reseeding needs a cached speed; example: previous 3.5, new 4.2, cachedSpeed 12 sets
            // stableSpeed and averageSpeed to 12, recentSpeeds to [12] and blocks speed updates
            // until 7000 ms after gpsTimeMs.
            Number snap = this.cachedSpeed;
            if (snap != null) {
                float speed = snap.floatValue();
                this.stableSpeed = speed;
                this.averageSpeed = speed;
                this.recentSpeeds.clear();
                this.recentSpeeds.addLast(speed);
                if (this.recentSpeeds.size() > 3) this.recentSpeeds.removeFirst();
                this.stableCount = 0;
                this.cooldownUntil = Long.valueOf(gpsTimeMs + 7000);
            }
        }

        // Stored after the crossing test so the next call compares against this reading.
        this.lastAltitude = Double.valueOf(meters);
        return result;
    }

    /**
     * Only fixes that pass the distance, gap and speed tests become the new anchor; the rest of
     * the method works on that accepted step.
     */
    public final void updateGps(double latitude, double longitude, double altitude, long gpsTimeMs) {
        if (this.paused) return;
        this.gpsFixed = true;
        this.altitude = altitude;
        this.fixType = SpeedSource.GPS;

        Double prevLat = this.lastLatitude;
        Double prevLon = this.lastLongitude;
        Long prevTime = this.lastFixTime;
        // The first fix only sets the anchor.
        if (prevLat == null || prevLon == null || prevTime == null) {
            this.lastLatitude = Double.valueOf(latitude);
            this.lastLongitude = Double.valueOf(longitude);
            this.lastFixTime = Long.valueOf(gpsTimeMs);
            return;
        }

        // haversine distance in metres (1.2742E7 is twice the earth radius)
        double prevLatValue = prevLat.doubleValue();
        double prevLonValue = prevLon.doubleValue();
        double deltaLat = Math.toRadians(latitude - prevLatValue);
        double deltaLon = Math.toRadians(longitude - prevLonValue);
        double sinLat = Math.sin(deltaLat / 2);
        double sinLon = Math.sin(deltaLon / 2);
        double cosProduct = Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(prevLatValue));
        double haversine = sinLon * (sinLon * cosProduct) + sinLat * sinLat;
        double distance = Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine)) * 1.2742E07;
        // Moves under 5 m leave the anchor in place, so small steps add up against the old point
        // until one reaches 5 m.
        if (distance < 5.0) return;
        double elapsedSeconds = (double) (gpsTimeMs - prevTime.longValue()) / 1000.0;

        // A gap of 15 s or more re-anchors without counting the distance.
        if (elapsedSeconds * 1000.0 >= 15000.0) {
            this.lastLatitude = Double.valueOf(latitude);
            this.lastLongitude = Double.valueOf(longitude);
            this.lastFixTime = Long.valueOf(gpsTimeMs);
            return;
        }

        // Steps faster than 25 m/s are dropped and the anchor is kept, e.g. 60 m in 2 s (30 m/s);
        // a zero or negative gap skips this test.
        if (elapsedSeconds > 0.0) {
            double speed = distance / elapsedSeconds;
            if (speed > 25.0) return;
        }

        this.lastLatitude = Double.valueOf(latitude);
        this.lastLongitude = Double.valueOf(longitude);
        this.lastFixTime = Long.valueOf(gpsTimeMs);

        Integer segment = this.baselineSegment;
        // Example: segmentDistance 3250 gives floor(2.5) = 2 steps; with stepIndex 0, extraSteps
        // rises by 2 and stepIndex becomes 2, so later fixes add only new 100 m steps.
        if (segment != null) {
            this.segmentDistance += distance;
            if (this.segmentDistance > 3000.0) this.overThreshold = true;
            double steps = Math.floor((this.segmentDistance - 3000.0) / 100.0);
            int targetSteps = steps < 0.0 ? 0 : (int) steps;
            if (targetSteps > this.stepIndex) {
                this.extraSteps += targetSteps - this.stepIndex;
                this.stepIndex = targetSteps;
            }
        }

        this.distanceAccumulator += distance;
        // One altitude per accepted fix; the window uses their mean.
        this.samples.add(Double.valueOf(altitude));
        // evaluate every 100 m window
        while (this.distanceAccumulator >= 100.0) {
            // most frequent code, used only when it holds a strict majority
            Map.Entry best = null;
            // Counts are keyed by the intValue of each code through MappedIterable kind 0; the
            // strict < keeps the first entry met among equal counts.
            Iterator entries = ((Iterable) GroupingKt.eachCount(new MappedIterable(this.windowCodes, 0)).entrySet()).iterator();
            if (entries.hasNext()) {
                best = (Map.Entry) entries.next();
                int bestCount = ((Number) best.getValue()).intValue();
                while (entries.hasNext()) {
                    Map.Entry candidate = (Map.Entry) entries.next();
                    int candidateCount = ((Number) candidate.getValue()).intValue();
                    if (bestCount < candidateCount) {
                        bestCount = candidateCount;
                        best = candidate;
                    }
                }
            }
            Integer mode = null;
            // Majority test: 3 of 5 codes gives 6 > 5 and is used; 2 of 4 gives 4 > 4, which
            // fails, and the window only clears its lists.
            if (best != null && ((Number) best.getValue()).intValue() * 2 > this.windowCodes.size()) {
                mode = (Integer) best.getKey();
            }
            if (mode != null) {
                ArrayList filtered = new ArrayList();
                for (Object code : this.segmentCodes) {
                    if (StatusLabels.labels.containsKey(((Number) code).intValue())) filtered.add(code);
                }
                int sampleCount = 0;
                double sampleSum = 0.0;
                for (Object sample : this.samples) {
                    sampleSum = ((Number) sample).doubleValue() + sampleSum;
                    sampleCount++;
                }
                // Mean altitude of the window, named slope here; NaN when no samples were
                // collected.
                double slope = sampleCount == 0 ? Double.NaN : sampleSum / sampleCount;

                if (!filtered.isEmpty()) {
                    int total = 0;
                    if (!filtered.isEmpty()) {
                        for (Object c : filtered) {
                            int code = ((Number) c).intValue();
                            Set expected = RideCodes.codes;
                            // total counts the codes that isCompatible rejects for this mode,
                            // sport type and mean.
                            if (!RideCodes.isCompatible(code, mode.intValue(), this.sportType, slope)) {
                                total++;
                            }
                        }
                    }
                    int matched = filtered.size() - total;

                    // More than 70% rejected counts as a good window, more than 70% accepted as a
                    // bad one, and anything between changes neither. Example: 10 codes with 8
                    // rejected gives 800 > 700, so goodWindows rises.
                    if (total * 100 > filtered.size() * 70) {
                        this.goodWindows++;
                    } else if (matched * 100 > filtered.size() * 70) {
                        this.badWindows++;
                    }
                }

                Set groups = RideCodes.codes;
                int modeValue = mode.intValue();
                // Folds the mode into 0 to 3: 0 stays 0, 1 to 3 stay, 4 to 6 drop by 3 (5 becomes
                // 2), and anything else becomes -1, which leaves score untouched.
                int normalized = (modeValue == 0) ? 0 : (1 <= modeValue && modeValue < 4) ? modeValue : (4 <= modeValue && modeValue < 7) ? modeValue - 3 : -1;

                if (normalized != -1) {
                    int zoneMatches = 0;
                    for (Object zone : this.zoneCodes) {
                        int zoneValue = ((Number) zone).intValue();
                        if (zoneValue == 5 || zoneValue == 6) zoneMatches++;
                    }
                    double adjustment;
                    // The else branch runs only for normalized 0 with a non-empty zone list in
                    // which more than half the zones are 5 or 6.
                    if (normalized != 0 || this.zoneCodes.isEmpty() || zoneMatches * 2 <= this.zoneCodes.size()) {

                        Set zoneMarker = RideCodes.codes;
                        // Each normalized value has a centre (20, 16, 13, 10); example: normalized
                        // 1 with mean 19 gives diff 3, weight 0.3, so score rises by 0.3.
                        Number center = (normalized == 0) ? 20.0 : (normalized == 1) ? 16.0 : (normalized == 2) ? 13.0 : (normalized == 3) ? 10.0 : 20.0;

                        double diff = slope - center.doubleValue();
                        double change = weightFor(Math.abs(diff));
                        adjustment = (diff >= 0.0) ? +change : -change;
                    } else {
                        // Means up to 25 leave score unchanged; above 25 the weight is added, e.g.
                        // 27 gives +0.1.
                        adjustment = (slope <= 25.0) ? 0.0 : weightFor(slope - 25.0);
                    }
                    this.score = RangesKt.coerceIn(this.score + adjustment, 10.0, 100.0);
                }
            }
            this.windowCodes.clear();
            this.segmentCodes.clear();
            this.zoneCodes.clear();
            this.samples.clear();
            // Subtracting rather than zeroing keeps the excess; a 250 m step runs the loop twice,
            // the second time on emptied lists, leaving 50.
            this.distanceAccumulator -= 100.0;
        }
    }

    /**
     * Called per sensor reading; timestampMs is unboxed, so a null value throws
     * NullPointerException.
     */
    public final void updateSensors(float alongAccel, float angleAccel, float heading, int activity,
                                    Float speed, int segment, Integer rawCadence, Long timestampMs) {
        // Non-finite accelerations are stored as null; an inclination of magnitude 5 or more
        // blocks the speed update below.
        this.accelX = Math.abs(alongAccel) <= Float.MAX_VALUE ? Float.valueOf(alongAccel) : null;
        this.accelY = Math.abs(angleAccel) <= Float.MAX_VALUE ? Float.valueOf(angleAccel) : null;
        boolean hasInclination = Math.abs(angleAccel) <= Float.MAX_VALUE && Math.abs(angleAccel) >= 5.0f;

        Float validHeading = null;
        if (Math.abs(heading) <= Float.MAX_VALUE) validHeading = Float.valueOf(heading);
        this.updated = true;
        long now = timestampMs.longValue();

        // a heading change of more than 10 degrees since the last reading
        boolean locked;
        if (validHeading == null || !(Math.abs(validHeading.floatValue()) <= Float.MAX_VALUE)) {
            locked = false;
        } else {
            Float prev = this.lastHeading;
            if (prev == null) {
                locked = false;
            } else {
                float h1 = prev.floatValue();
                Float h2 = validHeading;
                // The delta is folded to at most 180 so wraparound counts as a small turn;
                // example: 350 then 5 gives 345, folded to 15, which locks.
                float delta = Math.abs(h2.floatValue() - h1) % 360.0f;
                if (delta > 180.0f) delta = 360.0f - delta;
                locked = delta > 10.0f;
            }
        }

        boolean inSettle = this.settleCount > 0;
        Long cd = this.cooldownUntil;
        boolean inCooldown = cd != null && now < cd.longValue();
        // Inclination, a turn, settle or cooldown each skip this block, so activityMode,
        // stableSpeed, stableCount, averageSpeed and cachedSpeed keep their values.
        if (!hasInclination && !locked && !inSettle && !inCooldown) {
            Integer act = activity;
            // Activity codes outside 0 to 6 are stored as null.
            if (0 > activity || activity >= 7) act = null;
            this.activityMode = act;

            // a jump of more than 3 is accepted only after 5 readings in a row
            Float candidate = speed;
            Float stable = this.stableSpeed;
            boolean jump = candidate != null && isPlausibleSpeed(candidate.floatValue())
                && stable != null && isPlausibleSpeed(stable.floatValue())
                && !(Math.abs(candidate.floatValue() - stable.floatValue()) <= 3.0f);

            // Example: stable 10 and five readings of 15 in a row keep 10 four times and switch to
            // 15 on the fifth. Otherwise (no plausible stable value, a null or implausible
            // reading, or a change of 3 or less) the reading is taken at once, even null.
            if (jump) {
                int count = this.stableCount + 1;
                this.stableCount = count;
                if (count >= 5) {
                    this.stableCount = 0;
                    stable = candidate;
                }
            } else {
                this.stableCount = 0;
                stable = candidate;
            }
            this.stableSpeed = stable;

            // Only a plausible reading accepted as the stable speed in this call enters the
            // 3-value history.
            if (stable != null && isPlausibleSpeed(stable.floatValue())
                && candidate != null && stable.floatValue() == candidate.floatValue()) {
                this.recentSpeeds.addLast(stable);
                if (this.recentSpeeds.size() > 3) this.recentSpeeds.removeFirst();

                // average of whichever sign has the majority
                int pos = 0, neg = 0;
                double sp = 0.0, sn = 0.0;
                for (Object sample : this.recentSpeeds) {
                    float val = ((Number) sample).floatValue();
                    if (val > 0.0f) { pos++; sp += val; }
                    else if (val < 0.0f) { neg++; sn += val; }
                }

                // Zeros are ignored; example: [4, 6, -2] gives (4+6)/2 = 5, while equal positive
                // and negative counts leave averageSpeed as it was.
                Number avg = null;
                if (pos > neg) avg = Float.valueOf((float) (sp / pos));
                else if (neg > pos) avg = Float.valueOf((float) (sn / neg));

                if (avg != null) {
                    this.averageSpeed = Float.valueOf(avg.floatValue());
                }
            }

            Number active = this.averageSpeed;
            if (active != null) this.cachedSpeed = Float.valueOf(active.floatValue());
        }

        // The heading is stored even when the block above was skipped, so each turn check compares
        // consecutive readings.
        if (validHeading != null && Math.abs(validHeading.floatValue()) <= Float.MAX_VALUE) {
            this.lastHeading = validHeading;
        }
        // The settle period counts down by one per call.
        if (inSettle) this.settleCount--;

        // a drop to half or less of the previous cadence is held once
        Integer cleanedCadence;
        Integer cad = rawCadence;
        HoldState f = this.filter;
        if (cad == null) {
            f.held = false;
            f.previous = null;
            cleanedCadence = null;
        } else {
            // Example: previous 80 and raw 40 report 80 and set held; the next reading is accepted
            // whatever it is and becomes previous. A null reading clears the state.
            Integer last = (Integer) f.previous;
            if (last == null || f.held) {
                f.held = false;
                cleanedCadence = cad;
                this.filter.previous = cleanedCadence;
            } else if (cad.intValue() * 2 <= last) {
                this.filter.held = true;
                cleanedCadence = last;
            } else {
                this.filter.previous = cad;
                cleanedCadence = cad;
            }
        }

        this.cadence = cleanedCadence;
        // 255 is kept alongside known labels; any other unknown code becomes null.
        this.segmentType = (segment == 255 || StatusLabels.labels.containsKey(segment)) ? Integer.valueOf(segment) : null;

        Integer seg = this.segmentType;
        // A null segment never clears the baseline; only a different non-null segment restarts the
        // segment distance and steps.
        if (seg != null && (this.baselineSegment == null || seg.intValue() != this.baselineSegment.intValue())) {
            this.baselineSegment = seg;
            this.segmentDistance = 0.0;
            this.overThreshold = false;
            this.stepIndex = 0;
        }

        // Segment and zone codes are recorded only when a speed code is, so all three lists
        // describe the same readings.
        if (!this.paused) {
            Set exacts = RideCodes.codes;
            Number spdCode = RideCodes.codeOf(this.averageSpeed);
            if (spdCode != null) {
                this.windowCodes.add(Integer.valueOf(spdCode.intValue()));
                Integer segCode = this.segmentType;
                if (segCode != null && StatusLabels.labels.containsKey(segCode.intValue())) {
                    this.segmentCodes.add(segCode);
                }
                Number sCode = this.segmentType;
                int z;
                if (sCode != null) {
                    int s = sCode.intValue();
                    // Zones 2 to 6 pass through, 23 and 24 map to 5 and 6, and other segments add
                    // no zone.
                    if (2 <= s && s < 7) z = s;
                    else if (s == 23) z = 5;
                    else if (s == 24) z = 6;
                    else z = -1;
                    if (z != -1) this.zoneCodes.add(Integer.valueOf(z));
                }
            }
        }

        Number curSeg = this.segmentType;
        if (curSeg != null) {
            int v = curSeg.intValue();
            this.recentSegments.addLast(Integer.valueOf(v));
            if (this.recentSegments.size() > 5) this.recentSegments.removeFirst();
        }
    }

    /**
     * Returns every field to its starting value except sportType, and reuses the same filter
     * object.
     */
    public final void reset() {
        this.altitude = 0.0;
        this.fixType = SpeedSource.NONE;
        this.accelX = null;
        this.accelY = null;
        this.activityMode = null;
        this.stableSpeed = null;
        this.stableCount = 0;
        HoldState f = this.filter;
        f.previous = null;
        f.held = false;
        this.cadence = null;
        this.segmentType = null;
        this.distanceAccumulator = 0.0;
        this.samples.clear();
        this.windowCodes.clear();
        this.segmentCodes.clear();
        this.zoneCodes.clear();
        this.goodWindows = 0;
        this.badWindows = 0;
        this.score = 100.0;
        this.updated = false;
        this.gpsFixed = false;
        this.baselineSegment = null;
        this.segmentDistance = 0.0;
        this.overThreshold = false;
        this.extraSteps = 0;
        this.stepIndex = 0;
        this.lastLatitude = null;
        this.lastLongitude = null;
        this.lastFixTime = null;
        this.paused = false;
        this.recentSpeeds.clear();
        this.averageSpeed = null;
        this.recentSegments.clear();
        this.cachedSpeed = null;
        this.lastAltitude = null;
        this.lastSampleAlt = null;
        this.lastSampleTime = null;
        this.smoothedAltitude = 0.0f;
        this.cooldownUntil = null;
        this.settleCount = 0;
        this.lastHeading = null;
    }

    /**
     * Before the first updateSensors call only GPS, altitude, fix type, smoothed altitude and
     * score are filled, and sport type is given as 1.
     */
    public final RideMetricsSnapshot buildSnapshot() {
        boolean up = this.updated;
        if (!up) {
            double scoreVal = this.score;
            return new RideMetricsSnapshot(false, this.gpsFixed, this.altitude, this.fixType, false, this.smoothedAltitude, null, null, null,
                null, null, null, null, null, 1, null, null, 0, 0.0, null, false, Double.valueOf(scoreVal), RangesKt.coerceIn((int) scoreVal, 0, 100));
        }

        Integer failRate;
        if (up) {
            int bad = this.badWindows;
            int totalWindows = this.goodWindows + bad;
            // pass is the bad share in percent, 100 when no window has been scored; example: 3
            // good and 1 bad gives 25, minus extraSteps 2 gives 23.
            int pass = (totalWindows == 0) ? 100 : (bad * 100) / totalWindows;
            int diffSteps = pass - this.extraSteps;
            failRate = Integer.valueOf(RangesKt.coerceIn(diffSteps, 0, 100));
        } else {
            failRate = null;
        }

        Integer circleLevel = failRate;

        double scorev = this.score;
        Integer fin;
        if (circleLevel != null) {
            double today = scorev;
            double rate = (double) circleLevel.intValue();
            // The final value is the truncated mean of score and failRate; score 90 and failRate
            // 23 give 56.
            double z = (today + rate) / 2.0;
            fin = Integer.valueOf(RangesKt.coerceIn((int) z, 0, 100));
        } else {
            double today = scorev;
            fin = Integer.valueOf(RangesKt.coerceIn((int) today, 0, 100));
        }

        Companion companion = Companion;
        Set codes = RideCodes.codes;
        Integer codeNum = RideCodes.codeOf(this.averageSpeed);
        boolean gps = this.gpsFixed;
        double alt = this.altitude;
        SpeedSource fix = this.fixType;
        float smooth = this.smoothedAltitude;
        Float ax = this.accelX;
        Float ay = this.accelY;
        Integer a = this.activityMode;
        Float s1 = this.stableSpeed;
        Float avg = this.averageSpeed;
        Integer c = this.cadence;
        int sp = this.sportType;
        Integer st = this.segmentType;
        ArrayDeque recentSegments = this.recentSegments;
        // most frequent recent segment; on a tie the latest one
        Object mode = null;
        if (!recentSegments.isEmpty()) {
            Iterable source = recentSegments;
            // Elements are counted as they stand through MappedIterable kind 1.
            Map counts = GroupingKt.eachCount(new MappedIterable(source, 1));
            Iterator iter = ((Iterable) counts.entrySet()).iterator();
            if (!iter.hasNext()) {
                throw new NoSuchElementException();
            }
            int bestCount = ((Number) ((Map.Entry) iter.next()).getValue()).intValue();
            while (iter.hasNext()) {
                int curCount = ((Number) ((Map.Entry) iter.next()).getValue()).intValue();
                if (bestCount < curCount) {
                    bestCount = curCount;
                }
            }
            LinkedHashMap best = new LinkedHashMap();
            Iterator iter2 = ((Set) counts.entrySet()).iterator();
            while (iter2.hasNext()) {
                Map.Entry entry = (Map.Entry) iter2.next();
                if (((Number) entry.getValue()).intValue() == bestCount) {
                    best.put(entry.getKey(), entry.getValue());
                }
            }
            Set keys = best.keySet();
            // Example: [7, 7, 9, 9, 3] ties 7 and 9, so the last element 3 is returned even though
            // it is not among the tied values.
            mode = keys.size() == 1 ? CollectionsKt.first(keys) : recentSegments.last();
        }
        Integer m = (Integer) mode;
        int slope;
        if (this.activityMode != null) {
            companion.getClass();
            Number maybe;
            int av = this.activityMode.intValue();
            // Activity codes 0 to 3 map to 0, 5, 10, 15 and 4 to 6 to -5, -10, -15; unknown codes
            // give 0.
            switch (av) {
                case 0: maybe = 0; break;
                case 1: maybe = +5; break;
                case 2: maybe = +10; break;
                case 3: maybe = +15; break;
                case 4: maybe = -5; break;
                case 5: maybe = -10; break;
                case 6: maybe = -15; break;
                default: maybe = null;
            }
            if (maybe != null) {
                slope = maybe.intValue();
            } else {
                slope = 0;
            }
        } else {
            slope = 0;
        }
        Float avgv = this.averageSpeed;
        // The negated averageSpeed is taken as degrees; example: 10 gives tan(-10°)·100 ≈ -17.6,
        // then clamped to ±50.
        double slopePercentRaw = -(avgv != null ? avgv.floatValue() : 0.0);
        double slopeCircle = RangesKt.coerceIn(Math.tan(Math.toRadians(slopePercentRaw)) * 100.0, -50.0, 50.0);
        boolean flag = this.overThreshold;
        Double scoreFinal = Double.valueOf(scorev);
        return new RideMetricsSnapshot(false, gps, alt, fix, false, smooth, ax, ay, a, codeNum, codeNum, s1,
            avg, c, sp, st, m, slope, slopeCircle, circleLevel, flag, scoreFinal, fin);
    }
}
