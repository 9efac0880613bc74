package br.com.wellaren.cluberlibrary;

/**
 * AppConfig holds the library's settings
 */
public class AppConfig {

    /**
     * Defaults for the library's server (placeholders: set your server's own)
     */
    public static class Defaults {
        public static final String SERVER_USERNAME = "cluber";
        public static final String SERVER_PASSWORD = "cluber-password";
    }
}
