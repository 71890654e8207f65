package app.download

/**
 * The downloadable posture video packs, one per ride type. Each unpacks into
 * ride_posture_videos/<folderName> (see getPostureVideoPath).
 */
enum class PostureVideoPack(val folderName: String) {
    /** Road bike: clips 10..19 (hex names), stop and FF. */
    ROAD("RoadRace"),

    /** Mountain bike: clips 0..6, stop and FF. */
    MOUNTAIN("MTBRace");

    /**
     * Where the pack's zip is fetched from. The real download host is not in the tree; like the
     * REST base URL (SwitchingProvider) this uses the placeholder host.
     */
    val url: String
        get() = "$PACK_BASE_URL$folderName.zip"

    private companion object {
        const val PACK_BASE_URL = "https://api.example/app/ride_posture_videos/"
    }
}
