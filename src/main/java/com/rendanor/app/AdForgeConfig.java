package com.rendanor.app;

/**
 * Mode settings and configured-network checks for AdForgeAdResolver.
 */
public final class AdForgeConfig {

    private AdForgeConfig() {
    }

    /** True for null or a value of only white space. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** True for an absolute (http, https) or protocol-relative URL. */
    public static boolean isScriptUrl(String value) {
        if (isBlank(value)) return false;
        String v = value.trim().toLowerCase();
        return v.startsWith("http://") || v.startsWith("https://") || v.startsWith("//");
    }

    /** True when a URL or script tag names an AdMaven loader. */
    public static boolean isAdMavenScriptUrl(String value) {
        return com.rendanor.app.AdForgeAdResolver.isAdMavenPayload(value);
    }

    /** System property adforge.monetagOnly. */
    public static boolean monetagOnlyMode() {
        return Boolean.getBoolean("adforge.monetagOnly");
    }

    /** System property adforge.adsterraOnly. */
    public static boolean adsterraOnlyMode() {
        return Boolean.getBoolean("adforge.adsterraOnly");
    }

    /** System property adforge.premiumQuiet. */
    public static boolean premiumQuietMode() {
        return Boolean.getBoolean("adforge.premiumQuiet");
    }

    /** System property adforge.crexifyTv. */
    public static boolean isCrexifyTv() {
        return Boolean.getBoolean("adforge.crexifyTv");
    }

    /** Whether any Adsterra code is set in AdForgeAdResolver. */
    public static boolean hasAdsterraConfigured() {
        return !isBlank(com.rendanor.app.AdForgeAdResolver.adsterraFillAllPayload());
    }

    /** Whether any Monetag code is set in AdForgeAdResolver. */
    public static boolean hasMonetagConfigured() {
        return !isBlank(com.rendanor.app.AdForgeAdResolver.monetagAllPayload());
    }

    /** Whether any AdMaven code is set in AdForgeAdResolver. */
    public static boolean hasAdMavenConfigured() {
        return com.rendanor.app.AdForgeAdResolver.buildAdMavenRotationList().length > 0;
    }

    /** How many of Adsterra, Monetag and AdMaven are configured. */
    public static int activeNetworkCount() {
        return (hasAdsterraConfigured() ? 1 : 0) + (hasMonetagConfigured() ? 1 : 0)
                + (hasAdMavenConfigured() ? 1 : 0);
    }
}
