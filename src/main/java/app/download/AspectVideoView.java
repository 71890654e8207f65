/*
 * Video view that measures itself to cover the offered space without distorting the video, using
 * the videoWidth and videoHeight fields that callers set.
 */
package app.download;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

public final class AspectVideoView extends VideoView {
    public int videoWidth;
    public int videoHeight;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = this.videoWidth;
        // Until both video sizes and both offered sizes are positive, the view takes the offered
        // size, which keeps the divisions below from dividing by zero; spec modes are ignored.
        if (width <= 0 || this.videoHeight <= 0 || availableWidth <= 0 || availableHeight <= 0) {
            setMeasuredDimension(availableWidth, availableHeight);
            return;
        }
        // Scale to cover the available space while keeping the video's aspect ratio
        float scale = Math.max((float) availableWidth / width, (float) availableHeight / this.videoHeight);
        // For example, a 1920x1080 video offered 1080x1920 gets scale max(0.5625, 1.778) = 1.778
        // and measures about 3413x1920.
        setMeasuredDimension((int) (this.videoWidth * scale), (int) (this.videoHeight * scale));
    }

    public AspectVideoView(Context context) {
        super(context);
    }
}
