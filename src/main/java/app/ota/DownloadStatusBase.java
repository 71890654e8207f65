/*
 * Empty abstract DownloadStatus implementation that adds no fields or methods.
 */
package app.ota;

public abstract class DownloadStatusBase implements DownloadStatus {
}
