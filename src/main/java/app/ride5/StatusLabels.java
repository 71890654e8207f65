package app.ride5;

import java.util.Map;

/**
 * Maps posture codes to display labels; it is filled once when the class loads.
 */
public abstract class StatusLabels {
    public static final Map labels;

    static {
        // Codes 0-8 and 16-25 have entries and 9-15 do not. Several labels repeat under different
        // codes.
        R3.g_2[] pairs = {
                new R3.g_2(0, "直立"),
                new R3.g_2(1, "肘关节超伸错误"),
                new R3.g_2(2, "平路骑行"),
                new R3.g_2(3, "坐着上坡"),
                new R3.g_2(4, "坐着下坡"),
                new R3.g_2(5, "站立"),
                new R3.g_2(6, "站立摇车"),
                new R3.g_2(7, "重心压制错误"),
                new R3.g_2(8, "重心压制错误"),
                new R3.g_2(16, "直立"),
                new R3.g_2(17, "肘关节超伸错误"),
                new R3.g_2(18, "横把骑行"),
                new R3.g_2(19, "上把骑行"),
                new R3.g_2(20, "下把正常骑行"),
                new R3.g_2(21, "下把冲刺骑行"),
                new R3.g_2(22, "重心压制错误"),
                new R3.g_2(23, "站立"),
                new R3.g_2(24, "站立摇车"),
                new R3.g_2(25, "重心压制错误")
        };
        labels = S3.A_2.O(pairs);
    }

    /**
     * Returns null for a null code and for any code without an entry.
     */
    public static String lookupLabel(Integer code) {
        if (code == null) {
            return null;
        }

        // 255 is checked before the map, which has no entry for it.
        if (code.intValue() == 255) {
            return "未知";
        }

        return (String) labels.get(code);
    }
}
