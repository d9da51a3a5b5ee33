package unnamed;

/**
 * Application constants.
 */
public final class AppConfig {
    /**
     * Held as text; public and non-final, so readers see whatever value is current.
     */
    public static String serverPort = "5500";

    /** Socket host of the news server; the JAD attribute Server-Host replaces it. */
    public static String host = "203.0.113.10";

    /** host[:port] of every http:// URL; set from the JAD attributes Server-Host and Server-Http-Port. */
    public static String httpHost = "203.0.113.10";
}
