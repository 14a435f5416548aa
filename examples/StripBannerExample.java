import com.rendanor.app.AdForgeAdResolver;

/**
 * Prints the strip page an app loads into its web view for one ad code.
 * Run after the build: java -cp target/classes examples/StripBannerExample.java [ad code]
 */
public final class StripBannerExample {

    private StripBannerExample() {
    }

    public static void main(String[] args) {
        String code = args.length > 0 ? args[0] : AdForgeAdResolver.topStripPayload(0);
        String html = AdForgeAdResolver.isDirectPayload(code)
                ? AdForgeAdResolver.stripDirectLinkHtml(AdForgeAdResolver.directUrlFromPayload(code))
                : AdForgeAdResolver.stripBannerHtml(code);
        System.out.println(AdForgeAdResolver.buildStripBannerPage(html, AdForgeAdResolver.baseUrlFor(code)));
    }
}
