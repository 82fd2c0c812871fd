package com.belnovia.client;

/**
 * Token client types as bit flags (devices.client_type, domain.clients_allowed). 0x2 marks a
 * locked token; the bits of 0x7F0 (= 2032) are the wireless clients.
 */
public class TokenClientType {
    public static final long DESKTOP    = 0x1L;
    public static final long J2ME       = 0x10L;
    public static final long BLACKBERRY = 0x20L;
    public static final long IPHONE     = 0x40L;
    public static final long ANDROID    = 0x80L;
    public static final long WINMOBILE  = 0x100L;
    public static final long SYMBIAN    = 0x200L;
    public static final long PALM       = 0x400L;

    /** User-Agent marks (lower case) and their types; wireless ones come before "java". */
    private static final Object[][] AGENTS = {
        {"midp", J2ME}, {"j2me", J2ME}, {"blackberry", BLACKBERRY}, {"iphone", IPHONE}, {"ipad", IPHONE},
        {"android", ANDROID}, {"windows ce", WINMOBILE}, {"windows phone", WINMOBILE},
        {"symbian", SYMBIAN}, {"palm", PALM}, {"webos", PALM}, {"java", DESKTOP}
    };

    private TokenClientType() {}

    /**
     * @return the client type the User-Agent names, or 0 when it is unknown
     */
    public static long resolveTypeFromUA(String userAgent) {
        if (userAgent == null)
            return 0L;
        String ua = userAgent.toLowerCase();
        // Order matters: the first mark found wins, so "android" or "midp" in an agent that also
        // says "java" resolves to the wireless type, not DESKTOP.
        for (Object[] a : AGENTS) {
            if (ua.contains((String) a[0]))
                return (Long) a[1];
        }
        return 0L;
    }

    /**
     * @return whether the type shares a flag with the allowed set; 0 allows every type
     */
    public static boolean validateClientType(long type, long allowed) {
        // E.g. ANDROID 0x80 & 0x7F0 = 0x80, allowed; DESKTOP 0x1 & 0x7F0 = 0, refused.
        return allowed == 0 || (type & allowed) != 0;
    }
}
