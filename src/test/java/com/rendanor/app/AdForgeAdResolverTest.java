/*
 * Checks AdForgeAdResolver against the ad codes it holds now: how a code is classified, how it
 * becomes HTML, how pages and base URLs are built, and which payload each slot and mode returns.
 * Modes are JVM-wide system properties, so tests switch them on with mode() and the after-each
 * hook clears them. Many expectations repeat the same few constants, so a change to the resolver's
 * configured codes will change the expected payload strings throughout.
 */
package com.rendanor.app;

import static com.rendanor.app.AdForgeAdResolver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AdForgeAdResolverTest {

    /**
     * A bare invoke.js URL whose path segment before the file name is the key; singleAdHtml
     * expands it into AD, an atOptions block sized 468x60 followed by the loader tag.
     */
    static final String A = "https://www.highrevenueformat.com/YOUR_ADSTERRA_KEY/invoke.js";
    static final String AD = "<script type=\"text/javascript\">var atOptions={key:'YOUR_ADSTERRA_KEY',"
            + "format:'iframe',height:60,width:468,params:{}};</script>"
            + "<script type=\"text/javascript\" src=\"" + A + "\"></script>";
    /**
     * Protocol-relative loader with a query string; AM_HTML is the expected rendering, with https
     * added and data-cfasync="false" set.
     */
    static final String AM = "//d1abc.cloudfront.net/?z=1";
    static final String AM_HTML = "<script data-cfasync=\"false\" type=\"text/javascript\" "
            + "src=\"https://d1abc.cloudfront.net/?z=1\"></script>";
    /**
     * The fallback base URL that builders and baseUrlFor return when no origin can be found in a
     * code.
     */
    static final String ROOT = "https://www.effectivecpmnetwork.com/";
    static final String PAGE = "https://example.com/offer?id=7";

    /**
     * System properties outlive a test and test order isn't fixed, so any mode left set would
     * change the payloads later tests see.
     */
    @AfterEach
    void clearModes() {
        for (String mode : new String[] {"monetagOnly", "adsterraOnly", "premiumQuiet", "crexifyTv"}) {
            System.clearProperty("adforge." + mode);
        }
    }

    static void mode(String name) {
        System.setProperty("adforge." + name, "true");
    }

    @Test
    void classifiesAdValues() {
        // A direct URL is an absolute page link; script URLs ending in .js, protocol-relative
        // URLs, iframe markup, blanks and scheme-less hosts are all rejected.
        assertTrue(isDirectAdUrl(PAGE));
        for (String notDirect : new String[] {A, "https://cdn.example.com/a.js?v=1", AM,
                "<iframe src='" + PAGE + "'></iframe>", " ", "example.com/page"}) {
            assertFalse(isDirectAdUrl(notDirect), notDirect);
        }
        assertTrue(isDirectPayload("direct:" + PAGE));
        assertTrue(isDirectPayload(PAGE));
        assertFalse(isDirectPayload(A));
        assertEquals(PAGE, directUrlFromPayload(" direct: " + PAGE + " "));
        assertEquals(PAGE, directUrlFromPayload(PAGE));
        assertEquals("", directUrlFromPayload(A));
        assertTrue(isAdMavenPayload(AM));
        assertFalse(isAdMavenPayload(A));
    }

    @Test
    void turnsOneCodeIntoHtml() {
        assertEquals(AD, singleAdHtml(A));
        assertEquals(AM_HTML, singleAdHtml(AM));
        assertEquals("<script async defer src=\"https://cdn.example.com/a.js\"></script>",
                singleAdHtml("<script src=\"//cdn.example.com/a.js\"></script>"));
        // A bare page URL is not turned into markup here but tagged with the "direct:" prefix;
        // toScriptHtml, with or without that prefix, gives the in-app iframe.
        assertEquals("direct:" + PAGE, singleAdHtml(PAGE));
        assertEquals(directLinkInAppHtml(PAGE), toScriptHtml(PAGE));
        assertEquals(directLinkInAppHtml(PAGE), toScriptHtml("direct:" + PAGE));
        assertEquals("<script type=\"text/javascript\" src=\"https://cdn.example.com/a.js\"></script>",
                toScriptHtml("https://cdn.example.com/a.js"));
        assertEquals("", singleAdHtml("not an ad"));
        // The blank and unrecognised entries are skipped, and only the first usable code (A) is
        // rendered; AM after it is ignored.
        assertEquals(AD, firstSlotPayload(" ", "not an ad", A, AM));
        assertEquals("https://a.com/x.js", extractScriptSrc("<script src='https://a.com/x.js'></script>"));
    }

    @Test
    void rendersStripHtml() {
        // Strip rendering resizes the atOptions block to 320x50, and in crexifyTv mode to 320x36,
        // while an AM loader and raw iframe markup pass through only trimmed.
        assertTrue(stripBannerHtml(A).contains("height:50,width:320"));
        assertEquals(AM_HTML, stripBannerHtml(AM));
        assertEquals("<iframe src=x></iframe>", stripBannerHtml(" <iframe src=x></iframe> "));
        assertEquals("<script type=\"text/javascript\" async src=\"https://cdn.example.com/tag.min.js\"></script>",
                stripScriptHtml("//cdn.example.com/tag.min.js"));
        assertEquals(directLinkInAppHtml(PAGE), stripScriptHtml("direct:" + PAGE));
        String link = stripDirectLinkHtml("https://e.com/a\"b");
        // The quote in the URL is percent-encoded as %22 so it can't end the src attribute; the
        // strip link is 48px high.
        assertTrue(link.startsWith("<iframe src=\"https://e.com/a%22b\"") && link.contains("height:48px"));
        link = directLinkInAppHtml("https://e.com/it's");
        // An apostrophe becomes %27; the in-app variant uses a 120px minimum height, not the
        // strip's fixed 48px.
        assertTrue(link.startsWith("<iframe src=\"https://e.com/it%27s\"") && link.contains("min-height:120px"));
        mode("crexifyTv");
        assertTrue(stripBannerHtml(A).contains("height:36,width:320"));
    }

    @Test
    void buildsPages() {
        // A blank base URL falls back to ROOT in the base tag.
        assertTrue(buildVisibleAdPage("<p>x</p>", " ").contains("<base href=\"" + ROOT + "\"/>"));
        assertTrue(buildVisibleAdPage("<p>x</p>", ROOT).endsWith("<body><p>x</p></body></html>"));
        String strip = buildStripBannerPage("X", "https://a.com/\"");
        // The expected base tag shows the trailing quote in the given URL does not come out raw
        // inside href.
        assertTrue(strip.contains("<base href=\"https://a.com/\"/>"));
        assertTrue(strip.contains("height:50px") && strip.contains("background:#1e293b"));
        assertTrue(strip.endsWith("<div id='_strip'>X</div></body></html>"));
        String wrapped = wrapPage("B", ROOT);
        // The wrapped page overrides window.open to return null before the body content.
        assertTrue(wrapped.contains("<script>window.open=function(){return null;};"));
        assertTrue(wrapped.endsWith("</script>B</div></body></html>"));
        String admaven = wrapAdMavenPage(AM_HTML, "https://d1abc.cloudfront.net/");
        // All three loader-page builders give identical output: the loader tag goes in the head,
        // after the style block, and the body holds only the empty _adm_slot div.
        assertEquals(buildAdMavenBannerPage(AM_HTML, "https://d1abc.cloudfront.net/"), admaven);
        assertEquals(admaven, buildAdMavenHostPage(AM_HTML, "https://d1abc.cloudfront.net/"));
        assertTrue(admaven.contains("</style>" + AM_HTML + "</head><body><div id='_adm_slot'></div>"));
        mode("crexifyTv");
        strip = buildStripBannerPage("X", ROOT);
        assertTrue(strip.contains("height:36px") && strip.contains("background:transparent"));
    }

    @Test
    void findsOrigins() {
        // The origin is scheme, host and a trailing slash, taken from a script URL, a tag's src, a
        // direct link or a host with no path; anything unparseable gives ROOT.
        assertEquals("https://www.highrevenueformat.com/", baseUrlFor(A));
        assertEquals("https://cdn.example.com/", baseUrlFor("<script src=\"//cdn.example.com/a.js\"></script>"));
        assertEquals("https://example.com/", baseUrlFor("direct:" + PAGE));
        assertEquals("https://example.com/", baseUrlFor("https://example.com"));
        assertEquals(ROOT, baseUrlFor("not an ad"));
        assertEquals(ROOT, baseUrlFor(" "));
        String tag = "<script src='//d1abc.cloudfront.net/x.js'></script>";
        assertEquals("https://d1abc.cloudfront.net/x.js", admavenScriptSrc(tag));
        assertEquals("https://d1abc.cloudfront.net/?z=1", admavenScriptSrc(AM));
        assertEquals("https://d1abc.cloudfront.net/", admavenNetworkRoot(tag));
        assertEquals(ROOT, admavenNetworkRoot(" "));
        // With no AdMaven code configured the loader URL is ROOT.
        assertEquals(ROOT, admavenLoaderUrl());
    }

    @Test
    void networkPayloadsWithShippedCodes() {
        assertEquals(A, adsterraFillAllPayload());
        assertEquals(A, adsterraBottomPayload());
        assertEquals(AD, adsterraPrimaryBottomPayload());
        // The banner payload is two slots that both render the same code, hence AD twice.
        assertEquals(AD + AD, adsterraBannerPayload());
        assertEquals(AD + AD, adsterraAllPayload());
        // Every slot with no configured code must return the empty string rather than null.
        for (String empty : new String[] {admavenBannerPayload(), admavenTopExtraPayload(),
                monetagBannerPayload(), admavenInterstitialPayload(), adsterraInterstitialPayload(),
                monetagPopupPayload(), admavenPopPayload(), admavenLightboxPayload(),
                adsterraPopunderPayload(), admavenOneClickPayload(), monetagAllPayload(),
                primaryGateBrowserLink()}) {
            assertEquals("", empty);
        }
        mode("monetagOnly");
        assertEquals("", adsterraBottomPayload());
        assertEquals("", adsterraBannerPayload());
    }

    @Test
    void stripPayloadsByMode() {
        assertEquals(A, topStripPayload(0));
        assertEquals(A, bottomStripPayload(0));
        assertEquals(A, videoPlayerBottomPayload(3));
        assertEquals(A, crexifyTopStripPayload());
        assertEquals(A, crexifyBottomStripPayload());
        assertEquals(A, premiumAdsterraStripPayload());
        assertEquals("", premiumMonetagStripPayload());
        // Only these particular seeds are pinned; two of them select A and the others give empty,
        // so any change to how a seed picks its slot shows up here.
        assertEquals(A, stripFallbackPayload(-1376780271));
        assertEquals("", stripFallbackPayload(-1376780272));
        assertEquals(A, stripFallbackPayload(-1376780267));
        assertEquals("", stripFallbackPayload(0));
        mode("premiumQuiet");
        assertEquals(A, bottomStripPayload(0));
        // Clears premiumQuiet so the adsterraOnly checks below run with that mode alone.
        clearModes();
        mode("adsterraOnly");
        assertEquals(A, topStripPayload(0));
        assertEquals(A, bottomStripPayload(0));
        mode("monetagOnly"); // wins over adsterraOnly
        assertEquals("", topStripPayload(0));
        assertEquals("", bottomStripPayload(0));
        assertEquals("", premiumAdsterraStripPayload());
    }

    @Test
    void rotationLists() {
        assertArrayEquals(new String[] {A}, buildStripRotationList());
        // With a one-entry list a negative index still lands on that entry.
        assertEquals(A, rotatingStripPayload(-4));
        assertArrayEquals(new String[0], buildAdMavenRotationList());
        // Rotating over an empty list yields "" instead of failing on the index.
        assertEquals("", admavenTopRotatingPayload(2));
        assertArrayEquals(new String[] {AD}, buildIntervalRotationList());
        mode("monetagOnly");
        assertArrayEquals(new String[0], buildIntervalRotationList());
        assertArrayEquals(new String[0], buildAdMavenRotationList());
    }

    @Test
    void combinedPayloads() {
        assertEquals("", gateTopPayload());
        assertEquals(AD, gateTripleWebViewPayload());
        assertEquals(AD, gateAllAdsPayload());
        assertEquals(AD, gateCenterPayload());
        assertEquals(A, gateBottomPayload());
        assertEquals(AD, videoBackgroundPayload());
        assertEquals(AD + AD, premiumBackgroundPayload());
        assertEquals(AD, admavenAdsterraComboPayload());
        assertEquals("", inAppTopBannerPayload());
        assertEquals("", bannerHtmlPayload());
        assertEquals("", bannerScript());
        assertEquals(A, inAppBannerScript());
        mode("monetagOnly");
        for (String empty : new String[] {gateTopPayload(), gateTripleWebViewPayload(), gateBottomPayload(),
                videoBackgroundPayload(), premiumBackgroundPayload(), admavenAdsterraComboPayload(),
                inAppTopBannerPayload(), inAppBannerScript()}) {
            assertEquals("", empty);
        }
    }

    @Test
    void invokeKeyRules() {
        // A key is taken only from a segment of at least eight characters without a dot; a
        // seven-character key, a dotted one, a missing segment or an empty one before invoke.js
        // gives a plain tag with no atOptions.
        assertTrue(toScriptHtml("https://h.com/abc12345/invoke.js").contains("key:'abc12345'"));
        for (String noKey : new String[] {"https://h.com/abc1234/invoke.js", "https://h.com/ab.cd1234/invoke.js",
                "//host.com/invoke.js", "https://h.com/abcdefgh//invoke.js"}) {
            assertFalse(toScriptHtml(noKey).contains("atOptions"), noKey);
        }
    }

    @Test
    void givenScriptTagRules() {
        // Only the first script tag gets "async defer" after "<script", and only when async isn't
        // already right there; a trailing async still triggers insertion.
        assertEquals("<script async src='a.js'></script>", singleAdHtml("<script async src='a.js'></script>"));
        assertEquals("<script async defer src='a.js' async></script>", singleAdHtml("<script src='a.js' async></script>"));
        assertEquals("<script async defer src='a.js'></script><script src='b.js'></script>",
                singleAdHtml("<script src='a.js'></script><script src='b.js'></script>"));
        // A loader src also gains data-cfasync="false"; a tag that already has it plus defer is
        // left as is.
        assertEquals("<script async defer data-cfasync=\"false\" src=\"https://d1abc.cloudfront.net/?z=1\"></script>",
                singleAdHtml("<script src=\"" + AM + "\"></script>"));
        String marked = "<script data-cfasync=\"false\" defer src=\"https://d1abc.cloudfront.net/?z=1\"></script>";
        assertEquals(marked, singleAdHtml(marked));
    }

    @Test
    void srcQuoteHandling() {
        String unclosed = "<script src=\"https://a.com/x.js></script>";
        // With an unclosed quote the whole input comes back, and baseUrlFor then falls back to
        // ROOT, as it does for an empty src.
        assertEquals(unclosed, extractScriptSrc(unclosed));
        assertEquals(ROOT, baseUrlFor(unclosed));
        assertEquals("", extractScriptSrc("<script src=\"\"></script>"));
        assertEquals(ROOT, baseUrlFor("<script src=\"\"></script>"));
        // The expected result is the inner single-quoted URL, not the text after the first src=.
        assertEquals("https://b.com/y.js", extractScriptSrc("<script src=\"x src='https://b.com/y.js'></script>"));
        assertEquals("https://c.com/", baseUrlFor("<script src='https://c.com/a.js'></script>"));
    }
}
