/*
 * Immutable snapshot of what the calibration grid draws; with no arguments it describes an idle
 * grid with the default targets, no current cell and no guide line.
 */
package app.calibration

/**
 * 校准网格页的渲染状态快照。
 *
 * <p>[targetCells] 为目标格集合；[currentCell] 为当前所在格；
 * [mode] 为当前校准阶段；[shouldDrawGuideLine] 控制是否绘制引导线。
 */
data class CalibrationGridRenderState(
    val targetCells: Set<GridPoint> = defaultTargetCells,
    val currentCell: GridPoint? = null,
    val mode: CalibrationPhase = CalibrationPhase.IDLE,
    val shouldDrawGuideLine: Boolean = false,
) {
    companion object {
        /**
         * 默认的 2×2 目标格。
         */
        val defaultTargetCells = setOf(
            GridPoint(6, 3),
            GridPoint(6, 4),
            GridPoint(7, 3),
            GridPoint(7, 4),
        )
    }
}
