package unnamed;

/**
 * Application constants.
 */
public final class AppConfig {
    /**
     * Held as text; public and non-final, so readers see whatever value is current.
     */
    public static String serverCode = "5500";
}
