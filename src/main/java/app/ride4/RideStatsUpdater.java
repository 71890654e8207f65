/*
 * Coroutine body that receives each RideStats value and writes it to the panel's views: it
 * animates the speed chart, then sets the distance, duration and calorie texts and the pause
 * button's icon and label. It never suspends, so each value is shown before invoke returns. It
 * touches views, so it must run on the UI thread.
 */
package app.ride4;

import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class RideStatsUpdater extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final RideStatsPanel rideView;
    /**
     * Set by create to the value being collected. The body casts it to RideStats, so any other
     * type fails there.
     */
    public Object latestStats;

    public RideStatsUpdater(RideStatsPanel rideView, Continuation p2)
    {
        super(2, p2);

        this.rideView = rideView;
    }

    @Override
    public final Continuation create(Object value, Continuation completion)
    {
        RideStatsUpdater stats = new RideStatsUpdater(rideView, completion);

        stats.latestStats = value;

        return stats;
    }

    @Override
    public final Object invoke(Object p1, Object p2)
    {
        RideStatsUpdater stats = (RideStatsUpdater) create((RideStats) p1, (Continuation) p2);

        Unit unit = Unit.INSTANCE;

        stats.invokeSuspend(unit);

        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        Object[] args = new Object[1];

        RideStats stats = (RideStats) this.latestStats;

        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;

        kotlin.ResultKt.throwOnFailure(obj);

        RideStatsPanel panel = this.rideView;

        panel.getClass();

        float speed = stats.speedKmh;

        panel.chartView.setSpeedAnimated(speed);

        TextView distance = panel.distanceText;

        Locale locale = Locale.ROOT;

        // Metres become kilometres, and Locale.ROOT fixes '.' as the decimal mark. For example,
        // 12340 m gives 12.34, which prints as "12.3".
        args[0] = stats.totalMeters / 1000.0F;

        distance.setText(String.format(locale, "%.1f", Arrays.copyOf(args, 1)));

        TextView duration = panel.durationText;

        // Integer division drops the partial second. For example, 3725000 ms gives 3725 s, which
        // is 1 h with 125 s left, so 2 min and 5 s.
        long seconds = stats.elapsedMs / 1000;

        long secondsPerHour = 3600;

        long hours = seconds / secondsPerHour;

        long secondsRemainder = seconds % secondsPerHour;

        long secondsPerMinute = 60;

        long minutes = secondsRemainder / secondsPerMinute;

        // Taking the remainder of the total seconds gives the same result as taking it of the hour
        // remainder, because 3600 is a multiple of 60.
        long secondsOfMinute = seconds % secondsPerMinute;

        // Hours appear only once the ride reaches one hour. For example, 3725 s shows "1:02:05",
        // while 125 s shows "02:05".
        duration.setText(hours > 0L

        ? String.format(locale, "%d:%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(secondsOfMinute)}, 3))
        : String.format(locale, "%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(minutes), Long.valueOf(secondsOfMinute)}, 2)));

        // %.0f rounds calories to a whole number, so 12.6 shows as "13".
        panel.caloriesText.setText(String.format(locale, "%.0f", Arrays.copyOf(new Object[]{Float.valueOf(stats.calories)}, 1)));

        ImageButton pauseButton = panel.pauseButton;

        // While paused, the button shows the play icon and offers to resume. While riding, it
        // shows the pause icon.
        if(stats.isPaused)
        {
            pauseButton.setImageResource(android.R.drawable.ic_media_play);

            pauseButton.setContentDescription("Resume ride");
        }
        else
        {
            pauseButton.setImageResource(android.R.drawable.ic_media_pause);

            pauseButton.setContentDescription("Pause ride");
        }

        return Unit.INSTANCE;
    }

}
