/*
 * Holds the prefixed logging tag for the storage-not-low tracker.
 */
package app.constraints

import logging.Logger

object StorageNotLowTag {
    val TAG: String = Logger.tagWithPrefix("StorageNotLowTracker")
}
