package common;

/**
 * Server addresses: the live server of Consts without its query; paths and queries are appended to them.
 */
public class Config {
    /**
     * These are not final, so a reassignment changes every URL built from them afterwards.
     */
    public static String baseUrl = "https://app-server.example";
    public static String redirectBaseUrl = "https://app-server.example";
}
