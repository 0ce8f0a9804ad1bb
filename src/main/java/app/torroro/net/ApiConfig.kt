/*
 * These are shared, mutable server addresses. Wikipedia reads its field inside each call while it
 * builds the URL, so assigning a field sends every later call to the new address.
 */
package app.torroro.net

/**
 * Base addresses of the servers the app talks to. Each is a setting: a JVM system property of the
 * same name (lower case, dots) overrides the default, and tests or the start command may assign them.
 */
object ApiConfig {
    /**
     * Volatile so that an assignment made on a test thread is seen by requests built on IO
     * dispatcher threads.
     */
    @Volatile
    var SERVER_API_BASE_URL: String = System.getProperty("torroro.server_api_base_url", "http://127.0.0.1:8080/")

    @Volatile
    var WIKIPEDIA_API_URL: String = System.getProperty("torroro.wikipedia_api_url", "https://sv.wikipedia.org/w/api.php")

    @Volatile
    var DIGITALTMUSEUM_API_URL: String = System.getProperty("torroro.digitaltmuseum_api_url", "https://api.dimu.org/api/solr/select")

    @Volatile
    var KSAMSOK_API_URL: String = System.getProperty("torroro.ksamsok_api_url", "https://kulturarvsdata.se/ksamsok/api")
}
