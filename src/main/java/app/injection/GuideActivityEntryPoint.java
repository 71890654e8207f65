package app.injection;

import com.valvivio.novuto.guide.GuideActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt 为 {@code GuideActivity} 生成的入口点。
 */
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = GuideActivity.class
)
public interface GuideActivityEntryPoint {
}
