/*
 * Maps integer posture codes to fixed display labels. The table covers codes 0 to 8 and 16 to 25,
 * and lookupLabel adds its own handling for null and for 255.
 */
package app.ride5;

import java.util.Map;

public abstract class StatusLabels {
    public static final Map labels;

    static {
        kotlin.Pair[] pairs = {
                new kotlin.Pair(0, "直立"),
                new kotlin.Pair(1, "肘关节超伸错误"),
                new kotlin.Pair(2, "平路骑行"),
                new kotlin.Pair(3, "坐着上坡"),
                new kotlin.Pair(4, "坐着下坡"),
                new kotlin.Pair(5, "站立"),
                new kotlin.Pair(6, "站立摇车"),
                new kotlin.Pair(7, "重心压制错误"),
                new kotlin.Pair(8, "重心压制错误"),
                new kotlin.Pair(16, "直立"),
                new kotlin.Pair(17, "肘关节超伸错误"),
                new kotlin.Pair(18, "横把骑行"),
                new kotlin.Pair(19, "上把骑行"),
                new kotlin.Pair(20, "下把正常骑行"),
                new kotlin.Pair(21, "下把冲刺骑行"),
                new kotlin.Pair(22, "重心压制错误"),
                new kotlin.Pair(23, "站立"),
                new kotlin.Pair(24, "站立摇车"),
                new kotlin.Pair(25, "重心压制错误")
        };
        // Built once at class initialization. Several codes share one label, such as 7, 8, 22 and
        // 25.
        labels = kotlin.collections.MapsKt.mapOf(pairs);
    }

    public static String lookupLabel(Integer code) {
        if (code == null) {
            return null;
        }

        if (code.intValue() == 255) {
            return "未知";
        }

        // A code outside the table, such as 12, returns null, the same result as a null code.
        return (String) labels.get(code);
    }
}
