/*
 * Formats an outbox entity and its inserted row id as a single line of space-separated key=value
 * pairs, for logging.
 */
package com.valvivio.novuto.core.data.telemetry

internal fun TelemetryOutboxEntity.toLocalDbLog(insertedId: Long): String {
    return buildString {
        append("inserted id=")
        append(insertedId)
        append(" sessionId=")
        append(sessionId)
        append(" deviceSn=")
        append(deviceSn)
        append(" dataType=")
        append(dataType)
        append(" createTime=")
        append(createTime)
        append(" attemptCount=")
        append(attemptCount)
        append(" nextRetryTime=")
        append(nextRetryTime)
        // The payload is written last and in full, so the line's length grows with the payload.
        append(" payload=")
        append(payloadJson)
    }
}
