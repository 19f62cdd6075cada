/*
 * Lays out tabular report data as printable pages of text lines. Each record becomes a "Record n"
 * line plus one "Column: value" line per column, followed by a blank line. wrapLines wraps every
 * line to a width measured with the caller's function. The wrapped heading is repeated at the top
 * of every page, and a "Page n / total" footer is added once the page count is known. Labels pass
 * through LanguageManager for translation.
 */
package in.ovid.retailpos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Paginates report data without breaking extended grapheme clusters. */
public final class ReportPrinter {
    /**
     * \X matches one extended grapheme cluster, so wrapping never splits an accented letter or an
     * emoji sequence across lines.
     */
    private static final java.util.regex.Pattern GRAPHEME_PATTERN =
            java.util.regex.Pattern.compile("\\X");

    private ReportPrinter() { }

    public static List<List<String>> paginateReport(String title, String period,
            String filter, List<String> columns, List<List<String>> rows,
            double printableWidth, int linesPerPage,
            java.util.function.ToDoubleFunction<String> width) {
        if (printableWidth <= 0 || linesPerPage < 4 || columns == null
                || columns.isEmpty() || width == null)
            throw new IllegalArgumentException("The selected paper is too small to print this report.");
        var header = new ArrayList<String>();
        header.addAll(wrapLines(title, printableWidth, width));
        header.addAll(wrapLines(period, printableWidth, width));
        if (filter != null && !filter.isBlank())
            header.addAll(wrapLines(LanguageManager.translateMultiline("Filter: ") + filter,
                    printableWidth, width));
        // The heading, the footer and at least one body line must all fit; with 10 lines per page,
        // a heading of 8 lines is rejected.
        if (header.size() + 2 >= linesPerPage)
            throw new IllegalArgumentException("The report heading is too large for the selected paper.");

        var body = new ArrayList<String>();
        // An empty report still yields one page carrying this message.
        if (rows.isEmpty()) body.add(LanguageManager.translateMultiline("No matching rows."));
        for (int row = 0; row < rows.size(); row++) {
            var values = rows.get(row);
            if (values.size() != columns.size())
                throw new IllegalArgumentException("Report columns do not match its rows.");
            body.addAll(wrapLines(LanguageManager.translateMultiline("Record ") + (row + 1),
                    printableWidth, width));
            for (int column = 0; column < columns.size(); column++)
                body.addAll(wrapLines(LanguageManager.translate(columns.get(column)) + ": "
                        + Objects.toString(values.get(column), ""), printableWidth, width));
            body.add("");
        }
        int availableLines = linesPerPage - header.size() - 1;
        var pages = new ArrayList<List<String>>();
        for (int start = 0; start < body.size(); start += availableLines) {
            var page = new ArrayList<>(header);
            page.addAll(body.subList(start, Math.min(start + availableLines, body.size())));
            pages.add(page);
        }
        // Footers are added only after all pages exist, because each one shows the total count.
        for (int page = 0; page < pages.size(); page++) {
            var footer = LanguageManager.translateMultiline("Page ") + (page + 1) + " / " + pages.size();
            if (width.applyAsDouble(footer) > printableWidth)
                throw new IllegalArgumentException("The selected paper is too narrow for page numbers.");
            pages.get(page).add(footer);
        }
        // List.copyOf makes each returned page unmodifiable.
        return pages.stream().map(List::copyOf).toList();
    }

    public static List<String> wrapLines(String text, double printableWidth,
            java.util.function.ToDoubleFunction<String> width) {
        var result = new ArrayList<String>();
        // CRLF and lone CR are first turned into LF. The -1 limit keeps trailing empty lines, and
        // a null text becomes a single empty line.
        for (String line : Objects.toString(text, "").replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            if (line.isEmpty()) { result.add(""); continue; }
            int start = 0;
            // Wrapping is greedy: each pass grows the segment one cluster at a time and stops at
            // the first cluster that would exceed the width.
            while (start < line.length()) {
                int end = start;
                var matcher = GRAPHEME_PATTERN.matcher(line).region(start, line.length());
                while (matcher.find()) {
                    int next = matcher.end();
                    String candidate = line.substring(start, next);
                    if (width.applyAsDouble(candidate) > printableWidth) break;
                    end = next;
                }
                // If even one cluster is wider than the page, no progress is possible, so it
                // throws instead of looping forever.
                if (end == start)
                    throw new IllegalArgumentException("The selected paper is too narrow for the report text.");
                result.add(line.substring(start, end));
                start = end;
            }
        }
        return result;
    }
}
