package app.picker.html;

/**
 * Tidies the HTML that Html.toHtml writes for a note: the left-to-right direction it puts on every
 * paragraph is the default, so it is dropped.
 */
public class HtmlCleaner {

    public static String cleanHtml(String html) {
        return html == null ? null : html.replace(" dir=\"ltr\"", "");
    }
}
