package config

/**
 * Base URLs of the Atlantic catalogue, its subtitle service and the TMDB-style image host. Each
 * default comes from the JVM system property named beside it when set, and every value can be
 * reassigned at run time, so runs and tests can point them at a local server.
 */
object Endpoints {
    var natsukiSubsUrl: String = System.getProperty("drametor.natsukiSubsUrl") ?: ""
    var atlanticBase: String = System.getProperty("drametor.atlanticBase") ?: ""
    var TMDB_IMAGE_BASE: String = System.getProperty("drametor.tmdbImageBase") ?: ""
}
