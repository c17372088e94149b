public final class Platform {

    /** The phone's platform name, sent with every list request. */
    static String osName() {
        return System.getProperty("microedition.platform");
    }
}
