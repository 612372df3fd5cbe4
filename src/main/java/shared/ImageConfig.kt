package shared

/**
 * Image base put in front of relative poster paths on detail records. The default comes from the
 * JVM system property drametor.imageBase when set, and the value can be reassigned at run time.
 */
object ImageConfig {
    var imageBase: String = System.getProperty("drametor.imageBase") ?: ""
}
