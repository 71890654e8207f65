/*
 * Holds one fixed text string, assigned in the no-argument constructor.
 */
package app.ota;

public final class PlaceholderMessage {
    public final String placeholderText;

    public PlaceholderMessage() {
        placeholderText = "\u6682\u672a\u63d0\u4f9b\u53ef\u7528\u5347\u7ea7\u5305";
    }
}
