package com.valvivio.novuto.core.map

/** The ride map's drawing handle, under the name the map-ready handler (ReceiverRouter case 11) uses. */
typealias MapViewHandle = app.map.MapController
