package app.download

import com.valvivio.novuto.BuildConfig

/**
 * The downloadable posture video packs, one per ride type. Each unpacks into
 * ride_posture_videos/<folderName> (see getPostureVideoPath). [sizeMb] is the pack's download size
 * the dashboard shows before a download; the real packs' sizes are not in the tree, so these are
 * placeholders to be replaced by the hosted zips' sizes.
 */
enum class PostureVideoPack(val folderName: String, val sizeMb: Int) {
    /** Road bike: clips 10..19 (hex names), stop and FF. */
    ROAD("RoadRace", 60),

    /** Mountain bike: clips 0..6, stop and FF. */
    MOUNTAIN("MTBRace", 45);

    /**
     * Where the pack's zip is fetched from. The real download host is not in the tree; like the
     * REST base URL (SwitchingProvider) this is under BuildConfig.apiBaseUrl().
     */
    val url: String
        get() = BuildConfig.apiBaseUrl() + "ride_posture_videos/$folderName.zip"
}
