/*
 * Turns configured ad slot values (script URLs, script tags or plain links) into HTML fragments
 * and full WebView pages for banners, strips, gates and background loaders. Most payload methods
 * pass slot values through singleAdHtml, which yields either a script tag or a "direct:"-prefixed
 * link marker. appendAd and payloadFrom then expand those markers into iframes and join the
 * pieces. Mode flags and network checks from AdForgeConfig decide which networks feed each
 * placement, and the rotation methods pick one entry from a list by index modulo its length. Page
 * builders wrap a fragment with a base href taken from baseUrlFor or safeBase, and the class keeps
 * no fields of its own.
 */
package com.rendanor.app;

/**
 * Centralised ad HTML/script rendering — AdMaven, Adsterra, Monetag.
 */
public final class AdForgeAdResolver {

    /**
     * Private constructor, so the class serves only as a holder of static methods.
     */
    private AdForgeAdResolver() {
    }
    /**
     * A value counts as a direct link when AdForgeConfig.isScriptUrl accepts it as a URL but it is
     * neither markup nor anything that looks like a script loader. Such values are shown in an
     * iframe instead of being loaded as a script.
     */
    public static boolean isDirectAdUrl(String value) {
        if (AdForgeConfig.isBlank(value)) return false;
        String v = value.trim();
        String vl = v.toLowerCase();
        // Markup is handled by the script-tag paths, so it is never treated as a direct link.
        if (vl.contains("<script") || vl.contains("<iframe")) return false;
        if (com.rendanor.app.AdForgeConfig.isAdMavenScriptUrl(v)) return false;
        // URLs ending in .js, carrying a .js query, or naming one of the listed loader files are
        // treated as scripts even when isScriptUrl accepts them.
        if (vl.endsWith(".js") || vl.contains(".js?") || vl.contains("invoke.js")
            || vl.contains("tag.min.js") || vl.contains("vignette.min.js") || vl.contains("multitag")) {
            return false;
        }
        return com.rendanor.app.AdForgeConfig.isScriptUrl(v);
    }

    /**
     * Returns the first slot that singleAdHtml turns into non-empty output. It returns an empty
     * string in monetag-only mode or when no slot yields output.
     */
    public static String admavenBannerPayload() {
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return "";
        return firstSlotPayload(
                " ",
                " ",
                " ", " ");
    }

    /**
     * Same first-match rule as admavenBannerPayload, applied to a second set of slots used as the
     * extra top fill.
     */
    public static String admavenTopExtraPayload() {
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return "";
        return firstSlotPayload(
                " ", " ", " ", " ");
    }

    /** Bottom of gate / secondary bottom strip — Adsterra first. */
    public static String adsterraBottomPayload() {
        // When adsterraFillAllPayload finds a value, that raw config text is returned as is, not
        // converted to HTML. Only otherwise are the listed slots converted and joined by
        // payloadFrom.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return "";
        String fill = adsterraFillAllPayload();
        if (!com.rendanor.app.AdForgeConfig.isBlank(fill)) return fill;
        return payloadFrom(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ");
    }

    /** One Adsterra script only. */
    public static String adsterraPrimaryBottomPayload() {
        // Unlike the other adsterra methods, this one ignores monetag-only mode, and it stops at
        // the first slot with output rather than joining them.
        return firstSlotPayload(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ", " ");
    }

    /**
     * AdMaven banner slots for rotation (blank slots are skipped).
     */
    public static String[] buildAdMavenRotationList() {
        // In monetag-only mode no admaven slot takes part in rotation, so an empty array is
        // returned.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            return new String[0];
        }
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        // Each slot is converted by addRotationSlot, and slots with no output are dropped, so the
        // array holds between zero and six entries.
        addRotationSlot(list, " ");
        addRotationSlot(list, " ");
        addRotationSlot(list, " ");
        addRotationSlot(list, " ");
        addRotationSlot(list, " ");
        addRotationSlot(list, " ");
        return list.toArray(new String[0]);
    }

    public static String adsterraBannerPayload() {
        // Every slot with output is converted and concatenated, so several ad units can end up in
        // one fragment.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return "";
        return payloadFrom(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ",
                " ",
                " "
        );
    }

    public static String monetagBannerPayload() {
        // Not gated by monetagOnlyMode, so this banner source stays available in that mode.
        return payloadFrom(" ");
    }

    public static String adsterraFillAllPayload() {
        // Returns the first non-blank candidate, trimmed but unconverted, so the result is raw
        // config text rather than HTML.
        return firstRawConfig(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ",
                " ",
                " ",
                " ",
                " ");
    }

    /**
     * Strip rotation across the configured networks.
     */
    public static String[] buildStripRotationList() {
        // Entries are added in the fixed order adsterra, monetag, admaven. Each is added only when
        // AdForgeConfig reports that network configured and its payload is non-blank, and admaven
        // is also left out in monetag-only mode. The index used by rotatingStripPayload refers to
        // this order.
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        if (com.rendanor.app.AdForgeConfig.hasAdsterraConfigured()) {
            String adsterra = adsterraFillAllPayload();
            if (!com.rendanor.app.AdForgeConfig.isBlank(adsterra)) list.add(adsterra);
        }
        if (com.rendanor.app.AdForgeConfig.hasMonetagConfigured()) {
            String monetag = monetagBannerPayload();
            if (!com.rendanor.app.AdForgeConfig.isBlank(monetag)) list.add(monetag);
        }
        if (com.rendanor.app.AdForgeConfig.hasAdMavenConfigured() && !com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            String admaven = admavenBannerPayload();
            if (!com.rendanor.app.AdForgeConfig.isBlank(admaven)) list.add(admaven);
        }
        return list.toArray(new String[0]);
    }

    /** Rotate Adsterra / Monetag / AdMaven on each strip load (active networks only). */
    public static String rotatingStripPayload(int index) {
        // The list is rebuilt on every call, so the pick reflects what AdForgeConfig reports at
        // call time.
        String[] order = buildStripRotationList();
        if (order.length == 0) {
            // With no active network the raw adsterra fill is still tried, and it may itself be
            // empty.
            return adsterraFillAllPayload();
        }
        if (order.length == 1) {
            return order[0];
        }
        // The index wraps around the list length. For example, index 5 with three entries picks
        // order[2], which is the admaven entry when all three networks are present. Negative
        // indexes go through Math.abs, so -5 also picks order[2].
        int pick = Math.abs(index) % order.length;
        return order[pick];
    }

    /**
     * Top strip: Monetag first, then Adsterra/AdMaven rotation.
     */
    public static String topStripPayload(int rotationIndex) {
        // The checks run in priority order: monetag-only mode, adsterra-only mode, a non-blank
        // monetag banner, rotation when at least two networks are active, then raw adsterra, then
        // the admaven banner.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            return monetagBannerPayload();
        }
        if (com.rendanor.app.AdForgeConfig.adsterraOnlyMode()) {
            return adsterraFillAllPayload();
        }
        // When monetag is configured and yields output, rotation is never reached, so the rotation
        // index only matters when monetag is absent or empty.
        if (com.rendanor.app.AdForgeConfig.hasMonetagConfigured()) {
            String monetag = monetagBannerPayload();
            if (!com.rendanor.app.AdForgeConfig.isBlank(monetag)) {
                return monetag;
            }
        }
        if (com.rendanor.app.AdForgeConfig.activeNetworkCount() >= 2) {
            return rotatingStripPayload(rotationIndex);
        }
        if (com.rendanor.app.AdForgeConfig.hasAdsterraConfigured()) {
            return adsterraFillAllPayload();
        }
        return admavenBannerPayload();
    }

    /**
     * Bottom strip: rotate across networks when possible; premium quiet and Adsterra-only use raw config.
     */
    public static String bottomStripPayload(int rotationIndex) {
        // Unlike the top strip, monetag is not preferred here outside monetag-only mode, and
        // rotation comes before any single network.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            return monetagBannerPayload();
        }
        // These modes take the first non-blank raw value from a fixed list without converting it
        // to HTML.
        if (com.rendanor.app.AdForgeConfig.premiumQuietMode() || com.rendanor.app.AdForgeConfig.adsterraOnlyMode()) {
            return firstRawConfig(
                    " ",
                    "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                    "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                    " ");
        }
        if (com.rendanor.app.AdForgeConfig.activeNetworkCount() >= 2) {
            // Passing rotationIndex + 1 offsets the pick from the top strip's. For example, with
            // two entries and index 0, the top strip's rotation would choose order[0] and this one
            // order[1].
            return rotatingStripPayload(rotationIndex + 1);
        }
        // Single-network fallbacks follow in the order adsterra, monetag, admaven.
        if (com.rendanor.app.AdForgeConfig.hasAdsterraConfigured()) {
            return adsterraBottomPayload();
        }
        if (com.rendanor.app.AdForgeConfig.hasMonetagConfigured()) {
            return monetagBannerPayload();
        }
        return admavenBannerPayload();
    }

    /** Bottom strip below the video player. */
    public static String videoPlayerBottomPayload(int rotationIndex) {
        // Gives the same result as bottomStripPayload for the same index.
        return bottomStripPayload(rotationIndex);
    }

    /**
     * Crexify.tv strip payloads.
     */
    public static String crexifyTopStripPayload() {
        // Returns raw config text, trimmed, with no HTML conversion and no mode checks.
        return firstRawConfig(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ");
    }

    public static String crexifyBottomStripPayload() {
        // Same raw lookup as the top variant, over its own candidate list.
        return firstRawConfig(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ");
    }

    /**
     * Premium quiet mode strip: Adsterra first.
     */
    public static String premiumAdsterraStripPayload() {
        // Returns an empty string in monetag-only mode and otherwise the first non-blank raw
        // candidate.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            return "";
        }
        return firstRawConfig(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ");
    }

    public static String premiumMonetagStripPayload() {
        // Raw lookup with no mode check, so it also answers in monetag-only mode.
        return firstRawConfig(" ", " ", " ");
    }

    /**
     * Returns the first non-blank candidate, trimmed, or an empty string when all are blank or
     * none are passed. Unlike firstSlotPayload, it converts nothing to HTML.
     */
    private static String firstRawConfig(String... candidates) {
        for (String candidate : candidates) {
            if (!com.rendanor.app.AdForgeConfig.isBlank(candidate)) {
                return candidate.trim();
            }
        }
        return "";
    }

    /**
     * Builds a scrollable full page around inner, with padding and a dark background. The base
     * href lets relative URLs inside the ad resolve against baseUrl, or against the default origin
     * when baseUrl is blank.
     */
    public static String buildVisibleAdPage(String inner, String baseUrl) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'/>"
                + "<base href=\"" + safeBase(baseUrl) + "\"/>"
                + "<style>html,body{margin:0;padding:4px;min-height:100%;background:#1e293b;"
                + "overflow:auto;}iframe,img{display:block;max-width:100%;margin:0 auto;}</style>"
                + "</head><body>" + inner + "</body></html>";
    }

    /** Fallback payload for the given ad code id. */
    public static String stripFallbackPayload(int adCodeId) {
        // Each listed ad code id has its own candidate list, resolved as raw config. Any other id
        // yields an empty string.
        if (adCodeId == -1376780271) {
            return firstRawConfig(
                    "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                    " ",
                    "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js");
        }
        if (adCodeId == -1376780272) {
            return firstRawConfig(
                    " ",
                    " ",
                    " ",
                    " ");
        }
        if (adCodeId == -1376780267) {
            return firstRawConfig(
                    " ",
                    "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                    "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js");
        }
        return "";
    }

    /** Thin iframe for top/bottom strips — not full-screen ad document. */
    public static String stripDirectLinkHtml(String url) {
        // Produces a 48-pixel-tall, full-width, non-scrolling iframe. escapeAttr percent-encodes
        // quotes in the URL so they do not end the double-quoted src attribute early.
        if (com.rendanor.app.AdForgeConfig.isBlank(url)) return "";
        String safe = escapeAttr(url.trim());
        return "<iframe src=\"" + safe + "\" style=\"display:block;width:100%;"
                + "height:48px;min-height:48px;border:0;background:#1e293b;\" "
                + "scrolling=\"no\" frameborder=\"0\"></iframe>";
    }

    public static String admavenInterstitialPayload() {
        // Gated by monetag-only mode like the other admaven and adsterra payloads; otherwise every
        // slot with output is joined.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return "";
        return payloadFrom(
                " ",
                " ",
                " ",
                " "
        );
    }

    public static String adsterraInterstitialPayload() {
        // Same rule as the admaven interstitial, over its own slot list.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return "";
        return payloadFrom(
                " ",
                " ",
                " ",
                " "
        );
    }

    public static String monetagPopupPayload() {
        // Joins all slots with output and has no mode check.
        return payloadFrom(
                " ",
                " ",
                " ",
                " "
        );
    }

    public static String admavenPopPayload() {
        // Joined with payloadFrom and, unlike admavenInterstitialPayload, not suppressed in
        // monetag-only mode.
        return payloadFrom(
                " ",
                " ",
                " "
        );
    }


    public static String admavenLightboxPayload() {
        // Same joining rule over two slots, with no mode check.
        return payloadFrom(
                " ",
                " "
        );
    }

    public static String adsterraPopunderPayload() {
        // Same joining rule, with no mode check.
        return payloadFrom(
                " ",
                " ",
                " "
        );
    }

    /** AdMaven slot picked from the rotation list by index. */
    public static String admavenTopRotatingPayload(int rotationIndex) {
        // The rotation list holds only non-blank entries, since addRotationSlot drops empty
        // output. An empty list falls back to the first-match banner, which is also empty in
        // monetag-only mode.
        String[] order = buildAdMavenRotationList();
        if (order.length == 0) {
            return admavenBannerPayload();
        }
        // For example, rotationIndex 7 with three slots picks order[1].
        String slot = order[Math.abs(rotationIndex) % order.length];
        if (!com.rendanor.app.AdForgeConfig.isBlank(slot)) {
            return slot;
        }
        return admavenBannerPayload();
    }

    public static String admavenOneClickPayload() {
        // First-match conversion of a single slot. The result may be a "direct:" marker rather
        // than HTML.
        return firstSlotPayload(
                " "
        );
    }

    public static String adsterraAllPayload() {
        // Converts and joins all seven slots with no mode check, whereas adsterraFillAllPayload
        // reads a list of the same shape but returns only the first raw value.
        return payloadFrom(
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js",
                " ",
                " ",
                " ",
                " ",
                " "
        );
    }

    public static String monetagAllPayload() {
        // Converts and joins all five slots. The combo, gate and interval methods use it as the
        // whole fill in monetag-only mode.
        return payloadFrom(
                        " ",
                        " ",
                        " ",
                        " ",
                        " "
        );
    }

    public static String premiumBackgroundPayload() {
        // Appends every slot through appendAd into one builder, so the page loads all of them at
        // once. The first six slots and the last one are skipped in monetag-only mode, while the
        // middle five are always included.
        StringBuilder out = new StringBuilder();
        if (!com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            appendAd(out, "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js");
            appendAd(out, "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js");
            appendAd(out, " ");
            appendAd(out, " ");
            appendAd(out, " ");
            appendAd(out, " ");
        }
        appendAd(out, " ");
        appendAd(out, " ");
        appendAd(out, " ");
        appendAd(out, " ");
        appendAd(out, " ");
        if (!com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            appendAd(out, " ");
        }
        return out.toString();
    }

    public static String videoBackgroundPayload() {
        // Same all-at-once pattern over the public payload methods. Payloads that already contain
        // script or iframe markup pass through appendAd unchanged, while raw config text from
        // adsterraBottomPayload is converted here.
        StringBuilder out = new StringBuilder();
        if (!com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            appendAd(out, admavenBannerPayload());
            appendAd(out, admavenTopExtraPayload());
            appendAd(out, adsterraBottomPayload());
        }
        appendAd(out, monetagBannerPayload());
        appendAd(out, monetagPopupPayload());
        return out.toString();
    }

    public static String admavenAdsterraComboPayload() {
        // In monetag-only mode the joined monetag set replaces the admaven and adsterra mix.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return monetagAllPayload();
        StringBuilder out = new StringBuilder();
        // Builds the same three-part fragment as gateTripleWebViewPayload.
        appendAd(out, admavenBannerPayload());
        appendAd(out, admavenTopExtraPayload());
        appendAd(out, adsterraBottomPayload());
        return out.toString();
    }

    public static String gateTopPayload() {
        // Prefers the first admaven banner and falls back to the extra top slot when the banner
        // has no output.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return monetagBannerPayload();
        String slot1 = admavenBannerPayload();
        if (!com.rendanor.app.AdForgeConfig.isBlank(slot1)) return slot1;
        return admavenTopExtraPayload();
    }

    public static String gateAllAdsPayload() {
        // Returns the same fragment as gateTripleWebViewPayload, as gateCenterPayload does.
        return gateTripleWebViewPayload();
    }

    public static String gateCenterPayload() {
        return gateTripleWebViewPayload();
    }

    public static String gateBottomPayload() {
        // Shares the raw-first rule of adsterraBottomPayload, so it may return unconverted config
        // text.
        return adsterraBottomPayload();
    }

    public static String gateTripleWebViewPayload() {
        // Joins the banner, extra top and bottom payloads. adsterraBottomPayload may hand back raw
        // config, which appendAd converts here.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) return monetagAllPayload();
        StringBuilder out = new StringBuilder();
        appendAd(out, admavenBannerPayload());
        appendAd(out, admavenTopExtraPayload());
        appendAd(out, adsterraBottomPayload());
        return out.toString();
    }

    public static String inAppTopBannerPayload() {
        // In monetag-only mode the monetag banner is used; otherwise the admaven first-match
        // banner is used.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            return monetagBannerPayload();
        }
        return admavenBannerPayload();
    }

    public static String inAppBannerScript() {
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            // Returns a raw, trimmed value, not HTML, and unlike inAppTopBannerPayload nothing is
            // converted.
            return firstNonBlank(" ", " ", " ");
        }
        return firstNonBlank(
                " ",
                " ",
                " ",
                " ",
                "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js"
        );
    }

    public static String bannerHtmlPayload() {
        // Alias of inAppTopBannerPayload; bannerScript below returns the same value.
        return inAppTopBannerPayload();
    }

    public static String bannerScript() {
        return bannerHtmlPayload();
    }

    /** Interval rotation slot list: AdMaven rotation twice, then Adsterra and remaining slots. */
    public static String[] buildIntervalRotationList() {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        // In monetag-only mode the list is built only from its own slots. If none produce output,
        // the joined monetag set becomes the single entry.
        if (com.rendanor.app.AdForgeConfig.monetagOnlyMode()) {
            addRotationSlot(list, " ");
            addRotationSlot(list, " ");
            addRotationSlot(list, " ");
            addRotationSlot(list, " ");
            addRotationSlot(list, " ");
            addRotationSlot(list, " ");
            if (list.isEmpty()) {
                String all = monetagAllPayload();
                if (!com.rendanor.app.AdForgeConfig.isBlank(all)) list.add(all);
            }
            return list.toArray(new String[0]);
        }
        // The admaven rotation list is added twice, so each of its entries occupies two positions
        // in the interval cycle. For example, with two admaven entries and one other slot, four of
        // five positions are admaven.
        for (String slot : buildAdMavenRotationList()) list.add(slot);
        for (String slot : buildAdMavenRotationList()) list.add(slot);
        addRotationSlot(list, "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js");
        addRotationSlot(list, " ");
        addRotationSlot(list, " ");
        // When nothing converts, the combo fragment becomes the single entry. The array stays
        // empty if that fragment is blank too.
        if (list.isEmpty()) {
            String fallback = admavenAdsterraComboPayload();
            if (!com.rendanor.app.AdForgeConfig.isBlank(fallback)) list.add(fallback);
        }
        return list.toArray(new String[0]);
    }

    /** Convert a single slot into ad HTML and append to the rotation list (skip blanks). */
    private static void addRotationSlot(java.util.ArrayList<String> list, String slotUrl) {
        // Blank slot values are ignored, and the rest are trimmed and converted by singleAdHtml,
        // so list entries may be HTML or "direct:" markers.
        if (com.rendanor.app.AdForgeConfig.isBlank(slotUrl)) return;
        String html = singleAdHtml(slotUrl.trim());
        if (!com.rendanor.app.AdForgeConfig.isBlank(html)) list.add(html);
    }

    /**
     * True for an explicit "direct:" marker or a bare direct URL; the '<' check excludes any value
     * carrying markup.
     */
    public static boolean isDirectPayload(String scriptOrPayload) {
        if (com.rendanor.app.AdForgeConfig.isBlank(scriptOrPayload)) return false;
        String value = scriptOrPayload.trim();
        return value.startsWith("direct:") || (isDirectAdUrl(value)
                && !value.contains("<"));
    }

    public static String directUrlFromPayload(String scriptOrPayload) {
        // Strips the marker and returns the trimmed link, returns a bare direct URL as is, and
        // gives an empty string for anything else.
        if (com.rendanor.app.AdForgeConfig.isBlank(scriptOrPayload)) return "";
        String value = scriptOrPayload.trim();
        if (value.startsWith("direct:")) {
            return value.substring("direct:".length()).trim();
        }
        if (isDirectAdUrl(value)) {
            return value;
        }
        return "";
    }

    /** Plain ad HTML (no outer document). */
    public static String singleAdHtml(String scriptOrPayload) {
        // There are three possible results: a normalized script tag when the value already has
        // one, a "direct:" marker for a plain link, or the output of toScriptHtml for a script
        // URL. The marker is resolved later by appendAd or toScriptHtml.
        if (com.rendanor.app.AdForgeConfig.isBlank(scriptOrPayload)) return "";
        String value = scriptOrPayload.trim();
        if (value.contains("<script")) {
            return normalizeAdMavenScriptTag(value);
        }
        // extractScriptSrc returns the value itself when no src attribute is present, so a bare
        // URL reaches the checks below unchanged.
        String src = extractScriptSrc(value);
        if (isDirectAdUrl(src)) {
            return "direct:" + src.trim();
        }
        String html = toScriptHtml(src);
        return com.rendanor.app.AdForgeConfig.isBlank(html) ? "" : html;
    }

    public static String directLinkInAppHtml(String url) {
        // Larger variant of stripDirectLinkHtml: at least 120 pixels tall, filling its container's
        // height and allowing scrolling.
        if (com.rendanor.app.AdForgeConfig.isBlank(url)) return "";
        String safe = escapeAttr(url.trim());
        return "<iframe src=\"" + safe + "\" style=\"display:block;width:100%;"
                + "min-height:120px;height:100%;border:0;background:#1e293b;\" "
                + "scrolling=\"auto\" frameborder=\"0\"></iframe>";
    }

    private static void appendAd(StringBuilder out, String scriptOrPayload) {
        // Existing script or iframe markup is appended unchanged, and anything else goes through
        // singleAdHtml.
        if (com.rendanor.app.AdForgeConfig.isBlank(scriptOrPayload)) return;
        if (scriptOrPayload.contains("<script") || scriptOrPayload.contains("<iframe")) {
            out.append(scriptOrPayload);
            return;
        }
        String html = singleAdHtml(scriptOrPayload);
        // A "direct:" result is expanded into an in-app iframe here, so markers do not reach the
        // output, and blank results add nothing.
        if (com.rendanor.app.AdForgeConfig.isBlank(html) || html.startsWith("direct:")) {
            if (html.startsWith("direct:")) {
                out.append(directLinkInAppHtml(html.substring("direct:".length())));
            }
            return;
        }
        out.append(html);
    }

    private static String payloadFrom(String... slots) {
        // Converts every slot and concatenates the results in argument order, keeping all of them,
        // unlike firstSlotPayload.
        StringBuilder out = new StringBuilder();
        for (String slot : slots) appendAd(out, slot);
        return out.toString();
    }

    private static String escapeAttr(String value) {
        // Percent-encodes double and single quotes; for example, a"b becomes a%22b, so the value
        // stays inside a quoted src attribute.
        return value.trim().replace("\"", "%22").replace("'", "%27");
    }

    public static String baseUrlFor(String script) {
        // Derives an origin with a trailing slash for use as a base href. Blank input and values
        // it cannot parse fall back to the fixed default origin that admavenLoaderUrl also
        // returns.
        if (com.rendanor.app.AdForgeConfig.isBlank(script)) {
            return "https://www.effectivecpmnetwork.com/";
        }
        String value = script.trim();
        // The "direct:" marker is removed first, so marked links and bare links take the same
        // path.
        if (value.startsWith("direct:")) {
            value = value.substring("direct:".length()).trim();
        }
        if (isDirectAdUrl(value)) {
            try {
                int schemeEnd = value.indexOf("://");
                if (schemeEnd < 0) return "https://www.effectivecpmnetwork.com/";
                int pathStart = value.indexOf('/', schemeEnd + 3);
                if (pathStart < 0) return value + "/";
                return value.substring(0, pathStart + 1);
            } catch (Throwable t) {
                return "https://www.effectivecpmnetwork.com/";
            }
        }
        // For a tag, the src attribute value is pulled out first, with the double-quoted form
        // tried before the single-quoted one.
        if (value.contains("src=\"")) {
            int attr = value.indexOf("src=\"");
            int start = attr + 5;
            int end = value.indexOf('"', start);
            if (end > attr) {
                value = value.substring(start, end);
            }
        } else if (value.contains("src='")) {
            int attr = value.indexOf("src='");
            int start = attr + 5;
            int end = value.indexOf('\'', start);
            if (end > attr) {
                value = value.substring(start, end);
            }
        }
        // Only values that AdForgeConfig.isScriptUrl accepts get their own origin; others use the
        // default.
        if (!com.rendanor.app.AdForgeConfig.isScriptUrl(value)) {
            return "https://www.effectivecpmnetwork.com/";
        }
        try {
            if (value.startsWith("//")) {
                int pathStart = value.indexOf('/', 2);
                if (pathStart < 0) return "https:" + value + "/";
                return "https:" + value.substring(0, pathStart + 1);
            }
            int schemeEnd = value.indexOf("://");
            if (schemeEnd < 0) return "https://www.effectivecpmnetwork.com/";
            int pathStart = value.indexOf('/', schemeEnd + 3);
            if (pathStart < 0) return value + "/";
            return value.substring(0, pathStart + 1);
        } catch (Throwable t) {
            return "https://www.effectivecpmnetwork.com/";
        }
    }

    public static String stripScriptHtml(String script) {
        // Builds strip-sized markup: existing tags are normalized, non-script values go through
        // singleAdHtml, and script URLs become script tags.
        if (com.rendanor.app.AdForgeConfig.isBlank(script)) return "";
        String value = script.trim();
        if (value.contains("<script")) {
            return normalizeAdMavenScriptTag(value);
        }
        if (!com.rendanor.app.AdForgeConfig.isScriptUrl(value)) {
            return singleAdHtml(script);
        }
        String src = normalizeScriptSrc(value);
        // A non-empty invoke key means the loader is preceded by an atOptions block. Its size is
        // 320 wide and 36 or 50 high depending on isCrexifyTv, matching the strip height used by
        // buildStripBannerPage.
        String invokeKey = extractInvokeKey(src);
        if (!com.rendanor.app.AdForgeConfig.isBlank(invokeKey)) {
            String height = com.rendanor.app.AdForgeConfig.isCrexifyTv()
                    ? "36" : "50";
            // Crexify.tv 320x36 unit — use default Adsterra-style options
            return "<script type=\"text/javascript\">"
                    + "var atOptions={key:'" + invokeKey + "',format:'iframe',"
                    + "height:" + height + ",width:320,params:{}};"
                    + "</script>"
                    + "<script type=\"text/javascript\" src=\"" + src + "\"></script>";
        }
        // Without a key, the script is loaded asynchronously with no options block.
        return "<script type=\"text/javascript\" async src=\"" + src + "\"></script>";
    }

    public static String stripBannerHtml(String script) {
        // Markup passes through unchanged. Values that isAdMavenPayload recognises take the
        // general singleAdHtml path, and all others get the strip-sized script from
        // stripScriptHtml.
        if (com.rendanor.app.AdForgeConfig.isBlank(script)) return "";
        String value = script.trim();
        if (value.contains("<script") || value.contains("<iframe")) {
            return value;
        }
        if (isAdMavenPayload(value)) {
            return singleAdHtml(value);
        }
        return stripScriptHtml(value);
    }

    public static String buildStripBannerPage(String adHtml, String baseUrl) {
        // The same isCrexifyTv choice sets both the strip height and the background. The
        // fixed-position body and overflow rules clip anything the ad renders beyond that height.
        String height = com.rendanor.app.AdForgeConfig.isCrexifyTv() ? "36" : "50";
        String bg = com.rendanor.app.AdForgeConfig.isCrexifyTv()
                ? "transparent" : "#1e293b";
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'/>"
                + "<base href=\"" + safeBase(baseUrl) + "\"/>"
                + "<style>html,body{margin:0;padding:0;overflow:hidden;width:100%;height:100%;"
                + "background:" + bg + ";position:fixed;inset:0;}"
                + "#_strip{overflow:hidden;max-height:" + height + "px;height:" + height + "px;"
                + "width:100%;}"
                + "iframe,img,div{max-width:100%!important;max-height:" + height + "px!important;}"
                + "</style></head>"
                + "<body><div id='_strip'>" + adHtml + "</div></body></html>";
    }

    public static String toScriptHtml(String scriptOrUrl) {
        // Markers and existing tags are handled before any URL checks. Direct links are then
        // checked before the isScriptUrl gate, because isDirectAdUrl itself returns true only when
        // isScriptUrl accepts the value.
        if (com.rendanor.app.AdForgeConfig.isBlank(scriptOrUrl)) return "";
        String value = scriptOrUrl.trim();
        if (value.startsWith("direct:")) {
            return directLinkInAppHtml(value.substring("direct:".length()));
        }
        if (value.contains("<script")) {
            return normalizeAdMavenScriptTag(value);
        }
        if (isDirectAdUrl(value)) {
            return directLinkInAppHtml(value);
        }
        if (!com.rendanor.app.AdForgeConfig.isScriptUrl(value)) return "";
        String src = normalizeScriptSrc(value);
        String invokeKey = extractInvokeKey(src);
        // Keyed loaders get a 468x60 atOptions block, unlike the 320-wide strip variant in
        // stripScriptHtml.
        if (!com.rendanor.app.AdForgeConfig.isBlank(invokeKey)) {
            return "<script type=\"text/javascript\">"
                    + "var atOptions={key:'" + invokeKey + "',format:'iframe',"
                    + "height:60,width:468,params:{}};"
                    + "</script>"
                    + "<script type=\"text/javascript\" src=\"" + src + "\"></script>";
        }
        // Recognised admaven loaders get data-cfasync="false" and an https scheme when
        // protocol-relative.
        if (com.rendanor.app.AdForgeConfig.isAdMavenScriptUrl(src)) {
            String loader = src.startsWith("//") ? "https:" + src : src;
            return "<script data-cfasync=\"false\" type=\"text/javascript\" src=\"" + loader + "\"></script>";
        }
        return "<script type=\"text/javascript\" src=\"" + src + "\"></script>";
    }

    private static String normalizeAdMavenScriptTag(String value) {
        // Protocol-relative src attributes in either quote style are rewritten to https.
        String tag = value.trim();
        tag = tag.replace("src=\"//", "src=\"https://").replace("src='//", "src='https://");
        // data-cfasync="false" is inserted into the first script tag only when the tag lacks it
        // and isAdMavenScriptUrl accepts the whole tag text.
        if (!tag.toLowerCase().contains("data-cfasync")
                && com.rendanor.app.AdForgeConfig.isAdMavenScriptUrl(tag)) {
            tag = tag.replaceFirst("(?i)<script", "<script data-cfasync=\"false\"");
        }
        // "async defer" is added to the first script tag unless the text already contains " async
        // " or " defer " with a space on each side.
        if (!tag.toLowerCase().contains(" async ")
                && !tag.toLowerCase().contains(" defer ")) {
            tag = tag.replaceFirst("(?i)<script", "<script async defer");
        }
        return tag;
    }

    private static String normalizeScriptSrc(String value) {
        // Removes every quote character and upgrades a protocol-relative URL to https.
        String src = value.trim();
        src = src.replace("\"", "").replace("'", "");
        if (src.startsWith("//")) {
            src = "https:" + src;
        }
        return src;
    }

    public static String extractScriptSrc(String html) {
        // Returns the trimmed value of the first src attribute, trying double quotes before single
        // quotes. Without a closed attribute the trimmed input comes back unchanged.
        if (com.rendanor.app.AdForgeConfig.isBlank(html)) return "";
        String value = html.trim();
        if (value.contains("src=\"")) {
            int attr = value.indexOf("src=\"");
            int start = attr + 5;
            int end = value.indexOf('"', start);
            if (end > attr) return value.substring(start, end).trim();
        }
        if (value.contains("src='")) {
            int attr = value.indexOf("src='");
            int start = attr + 5;
            int end = value.indexOf('\'', start);
            if (end > attr) return value.substring(start, end).trim();
        }
        return value;
    }

    private static String extractInvokeKey(String src) {
        // Takes the path segment just before "/invoke.js"; for example, .../abcdefgh12/invoke.js
        // gives abcdefgh12. A segment shorter than eight characters or containing a dot, such as a
        // host name, gives an empty string.
        if (com.rendanor.app.AdForgeConfig.isBlank(src)
                || !src.toLowerCase().contains("invoke.js")) return "";
        try {
            int invokeIdx = src.toLowerCase().indexOf("/invoke.js");
            // Index 0 or no match means there is no segment before the file name.
            if (invokeIdx <= 0) return "";
            String prefix = src.substring(0, invokeIdx);
            int lastSlash = prefix.lastIndexOf('/');
            // A slash right before the file name leaves no segment to read.
            if (lastSlash < 0 || lastSlash >= prefix.length() - 1) return "";
            String key = prefix.substring(lastSlash + 1).trim();
            if (key.length() < 8) return "";
            if (key.contains(".")) return "";
            return key.replace("'", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String wrapPage(String body, String baseUrl) {
        // Prepends a script that makes window.open return null and, in the capture phase, cancels
        // clicks on any anchor, or anchor ancestor, whose target is _blank. Everything is then
        // placed in the strip page.
        return buildStripBannerPage(
                "<script>"
                        + "window.open=function(){"
                        + "return null;};"
                        + "document.addEventListener('click',function(e){"
                        + "var t=e.target;"
                        + "while(t){if(t.tagName==='A'&&t.target==='_blank')"
                        + "{e.preventDefault();return;}"
                        + "t=t.parentNode;}"
                        + "},true);"
                        + "</script>"
                        + body,
                baseUrl);
    }

    public static String buildAdMavenBannerPage(String adHtml, String baseUrl) {
        // The ad markup is placed inside head, after the style block, while the body holds only an
        // empty full-size slot div. Text is hidden by a zero font size and transparent colour.
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'/>"
                + "<base href=\"" + safeBase(baseUrl) + "\"/>"
                + "<style>"
                + "html,body{margin:0;padding:0;overflow:hidden;height:100%;max-height:100%;background:#1e293b;"
                + "color:transparent!important;font-size:0!important;line-height:0!important;}"
                + "#_adm_slot{width:100%;height:100%;overflow:hidden;}"
                + "</style>"
                + adHtml
                + "</head>"
                + "<body><div id='_adm_slot'></div></body></html>";
    }

    public static String buildAdMavenHostPage(String adHtml, String baseUrl) {
        // Returns exactly the output of buildAdMavenBannerPage, as wrapAdMavenPage below does
        // through this method.
        return buildAdMavenBannerPage(adHtml, baseUrl);
    }

    public static String wrapAdMavenPage(String adHtml, String baseUrl) {
        return buildAdMavenHostPage(adHtml, baseUrl);
    }

    public static String firstSlotPayload(String... slots) {
        // Returns the singleAdHtml output of the first slot that yields any, unchanged, so the
        // result may be a "direct:" marker rather than HTML.
        for (String slot : slots) {
            String payload = singleAdHtml(slot);
            if (!com.rendanor.app.AdForgeConfig.isBlank(payload)) return payload;
        }
        return "";
    }

    /** Origin for an AdMaven slot. */
    public static String admavenNetworkRoot(String payload) {
        // When no script source can be found the default loader origin is used; otherwise
        // baseUrlFor reduces the source to its origin.
        String script = admavenScriptSrc(payload);
        if (com.rendanor.app.AdForgeConfig.isBlank(script)) {
            return admavenLoaderUrl();
        }
        return baseUrlFor(script);
    }

    public static String admavenLoaderUrl() {
        return "https://www.effectivecpmnetwork.com/";
    }

    public static String admavenScriptSrc(String scriptOrUrl) {
        if (com.rendanor.app.AdForgeConfig.isBlank(scriptOrUrl)) return "";
        // extractScriptSrc returns the input itself when there is no src attribute, so the
        // isScriptUrl fallback applies only when the extracted value is blank, such as an empty
        // src attribute.
        String src = extractScriptSrc(scriptOrUrl);
        if (com.rendanor.app.AdForgeConfig.isBlank(src)
                && com.rendanor.app.AdForgeConfig.isScriptUrl(scriptOrUrl)) {
            src = scriptOrUrl.trim();
        }
        if (com.rendanor.app.AdForgeConfig.isBlank(src)) return "";
        if (src.startsWith("//")) {
            return "https:" + src;
        }
        return src;
    }


    public static boolean isAdMavenPayload(String payload) {
        // Case-insensitive substring test against a fixed set of markers, where any one match is
        // enough.
        if (com.rendanor.app.AdForgeConfig.isBlank(payload)) return false;
        String value = payload.trim().toLowerCase();
        return value.contains("cloudfront")
                || value.contains("wbbcd")
                || value.contains("admaven")
                || value.contains("dcbbwymp")
                || value.contains("data-cfasync");
    }

    private static String safeBase(String baseUrl) {
        // Blank input gives the default origin. Double quotes are removed because the value goes
        // inside a double-quoted href attribute.
        if (com.rendanor.app.AdForgeConfig.isBlank(baseUrl)) {
            return "https://www.effectivecpmnetwork.com/";
        }
        return baseUrl.trim().replace("\"", "");
    }

    private static String firstNonBlank(String... values) {
        // Same rule as firstRawConfig: the first non-blank value, trimmed, or an empty string.
        for (String value : values) {
            if (!com.rendanor.app.AdForgeConfig.isBlank(value)) {
                return value.trim();
            }
        }
        return "";
    }

    public static String primaryGateBrowserLink() {
        // Returns an empty string on every call.
        return "";
    }
}
