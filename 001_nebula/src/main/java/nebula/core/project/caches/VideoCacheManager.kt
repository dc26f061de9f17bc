package nebula.core.project.caches

/** Holder of the video cache, set up with the other caches of [NebulaCacheStorage]. */
class VideoCacheManager
