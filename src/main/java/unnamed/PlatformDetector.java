package unnamed;

/**
 * This class is used to get information on the device's running platform.
 */
public final class PlatformDetector {

    private static int platformId1 = 1;

    /** Nokia phones running Java midp/cldc */
    private static int nokiaPlatform = 2;

    /** RIM (blackberry) phones running Java midp/cldc */
    private static int rimPlatform = 3;

    private static int platformId4 = 4;

    /** any other device running Java midp/cldc */
    private static int otherMidpPlatform = 5;

    /** Default value of detectMobilePlatform */
    private static int defaultMobilePlatform = 6;

    /** Windows */
    private static int windowsPlatform = 7;

    /** Linux */
    private static int linuxPlatform = 8;

    /** Mac OS */
    private static int macOsPlatform = 9;

    /** MicroEmulator platform */
    private static int microEmulatorPlatform = 10;

    /** talrino dds */
    private static int ddsPlatform = 11;
    
    /**
     * This constant is used to identify SonyEricsson phones
     * and different from platform - see: detectMobilePlatform
     */
    private static int sonyEricssonId = 100;
    
    /**
     * This constant is used to identify Nokia phones
     * and different from platform - see: detectMobilePlatform
     */
    private static int nokiaId = 100;

    /**
     * This method is used to detect the running platform. It will parse the
     * system property "microedition.platform", then "talrino.platform" and
     * "os.name" if the former are not found.
     *
     * @return the id of the detected running platform, 0 if none matched.
     */
    public static int detectPlatform() {
        // Stays 0 when nothing matches, including an unknown talrino.platform value or an
        // unrecognised os.name.
        int platformId = 0;
        String tmp;

        //set up the running platform
        if ((tmp = System.getProperty("microedition.platform")) != null) {
            // The RIM check is an exact match, and the others are case-sensitive prefix checks.
            // The first matching branch wins, and any other non-null value gives 5.
            if (tmp.equals("RIM Wireless Handheld")) {
                platformId = rimPlatform;
            } else if (tmp.startsWith("MicroEmulator")) {
                platformId = microEmulatorPlatform;
            } else if(tmp.startsWith("Nokia")){
                platformId = nokiaPlatform;
            } else {
                platformId = otherMidpPlatform;
            }
        } else if((tmp = System.getProperty("talrino.platform")) != null && !tmp.equals("")) {
            if (tmp.equals("talrino dds")) {
                platformId = ddsPlatform;
            }
        } else {
            if ((tmp = System.getProperty("os.name")) != null) {
                // These are independent lowercase substring checks. If several match, the last
                // wins, so linux beats mac os and mac os beats windows.
                if (tmp.toLowerCase().indexOf("windows") >= 0) {
                    platformId = windowsPlatform;
                }
                if (tmp.toLowerCase().indexOf("mac os") >= 0) {
                    platformId = macOsPlatform;
                }
                if (tmp.toLowerCase().indexOf("linux") >= 0) {
                    platformId = linuxPlatform;
                }
            }
        }
        return platformId;
    }
    
    /**
     * This method is used to detect some of the mobile platforms
     */
    public static int detectMobilePlatform() {
        // Returns 6 by default and 100 for either a SonyEricsson or a Nokia platform string, since
        // both vendor ids are 100. The match ignores case.
        int platformId = defaultMobilePlatform;
        String tmp;
        
        //set up the running platform
        if ((tmp = System.getProperty("microedition.platform")) != null) {
            if (tmp.toLowerCase().indexOf("sonyericsson") >= 0) {
                platformId = PlatformDetector.sonyEricssonId;
            } else if (tmp.toLowerCase().indexOf("nokia") >= 0) {
                platformId = PlatformDetector.nokiaId;
            }
        } 
        return platformId;
    }

    /**
     * This method is used to detect the desktop operating system from the
     * system property "os.name".
     *
     * @return the id of the detected operating system, 0 if none matched.
     */
    public static int detectDesktopOs() {
        // Uses the same os.name rules as detectPlatform, but runs them whether or not the mobile
        // properties are set.
        int platformId = 0;
        String tmp;

        //set up the running platform
        if ((tmp = System.getProperty("os.name")) != null) {
            if (tmp.toLowerCase().indexOf("windows") >= 0) {
                platformId = windowsPlatform;
            }
            if (tmp.toLowerCase().indexOf("mac os") >= 0) {
                platformId = macOsPlatform;
            }
            if (tmp.toLowerCase().indexOf("linux") >= 0) {
                platformId = linuxPlatform;
            }
        }
        return platformId;
    }

    /**
     * This method is used to check if this Platform is one of the supported
     * ones: ids 2, 3, 4 and 5.
     *
     * @return true if we support it, false otherwise.
     */
    public static boolean isSupportedPlatform() {
        // Ids 2, 3, 4 and 5 are supported. Every other result is unsupported, including 0 and the
        // desktop ids.
        int curPlatform = detectPlatform();
        if (curPlatform == rimPlatform || curPlatform == platformId4 || curPlatform == nokiaPlatform) {
            return true;
        } else if(curPlatform == otherMidpPlatform) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the "microedition.configuration" property; always reports false.
     *
     * @return false
     */
    private static boolean hasMidpConfiguration() {
        String platformId = System.getProperty("microedition.configuration");
        if (platformId == null || platformId.equals("")) {
            return false;
        }
        return false;
    }
}
