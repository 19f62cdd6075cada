/*
 * Turns a report's table of text cells into a JavaFX chart. forReport maps a report name to a spec
 * that names the category column, the measure columns and the chart kind. buildChart finds those
 * columns, sums the measure values for each distinct category value, and passes the totals to one
 * of three builders: a line chart in category order, a horizontal bar chart of the eight largest
 * values, or a pie chart of the seven largest positive values plus an "Other" slice. Cells are
 * parsed as BigDecimal, and tooltip numbers and percentages are formatted in the LanguageManager
 * locale.
 */
package in.ovid.retailpos.controller.report;

import in.ovid.retailpos.service.LanguageManager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;

/** Chart definitions for reports that can be summarised from their table rows. */
final class ReportCharts {
    /**
     * TREND draws every category as points on lines, RANKING draws bars for the largest
     * first-measure totals, and SHARE draws slices of a positive first-measure total.
     */
    private enum Type { TREND, RANKING, SHARE }

    /**
     * The category and measures are column headers that must match the table's headers exactly.
     * translateCategory is read only when labelling pie slices.
     */
    private record Spec(Type type, String category, boolean translateCategory, List<String> measures) {}

    private final Spec spec;

    private ReportCharts(Spec spec) {
        this.spec = spec;
    }

    /** Returns {@code null} for reports that have no chart. */
    static ReportCharts forReport(String reportName) {
        // Any report name not listed here gets no spec, so the caller receives null and builds no
        // chart pane.
        Spec spec = switch (reportName) {
            case "Sales Summary", "Daily Closing" ->
                    trendSpec("Date", "Sales total", "Returns total", "Sales less returns");
            case "Purchase Summary" -> trendSpec("Date", "Total");
            case "Hourly Sales" -> trendSpec("Hour", "Sales total");
            case "Product Sales" -> rankingSpec("Product", "Sales total");
            case "Customer Sales" -> rankingSpec("Customer", "Sales total");
            case "Cashier / User Performance" -> rankingSpec("Cashier", "Sales total");
            case "Menu Item Sales" -> rankingSpec("Item", "Net item sales");
            case "Sales by Channel" -> rankingSpec("Channel", "Net sales");
            case "Stock Valuation" -> rankingSpec("Product", "Estimated value");
            // SHARE specs list one measure because shareChart and topEntries read only index 0 of
            // each totals array.
            case "Sales by Service Type" -> new Spec(Type.SHARE, "Service type", true, List.of("Bills"));
            case "Kitchen Ticket Status" -> new Spec(Type.SHARE, "Status", true, List.of("Tickets"));
            case "Payments / Collections" -> new Spec(Type.SHARE, "Method", false, List.of("Payments"));
            default -> null;
        };
        return spec == null ? null : new ReportCharts(spec);
    }

    private static Spec trendSpec(String category, String... measures) {
        return new Spec(Type.TREND, category, false, List.of(measures));
    }

    private static Spec rankingSpec(String category, String measure) {
        return new Spec(Type.RANKING, category, false, List.of(measure));
    }

    /** Builds a chart from the rendered row totals; category translation is display-only. */
    Chart buildChart(List<String> columns, List<List<String>> rows) {
        // A header that is absent gives -1 here, and that disables the chart below.
        int categoryIndex = columns.indexOf(spec.category());
        List<Integer> measureIndexes = spec.measures().stream().map(columns::indexOf).toList();
        // Returning null tells the caller to show a "No data" label in place of the chart.
        if (categoryIndex < 0 || measureIndexes.contains(-1) || rows.isEmpty()) {
            return null;
        }

        // Aggregate on the raw category value and translate only the displayed names.
        Map<String, BigDecimal[]> totals = new TreeMap<>();
        for (List<String> row : rows) {
            // The first row for a category creates an array of zeros, with one slot for each
            // measure.
            BigDecimal[] target = totals.computeIfAbsent(row.get(categoryIndex),
                    key -> Stream.generate(() -> BigDecimal.ZERO)
                            .limit(measureIndexes.size())
                            .toArray(BigDecimal[]::new));
            for (int series = 0; series < measureIndexes.size(); series++) {
                String value = row.get(measureIndexes.get(series));
                // Blank cells add nothing. Any other text must be a plain decimal that the
                // BigDecimal constructor accepts, or it throws.
                if (!value.isBlank()) {
                    target[series] = target[series].add(new BigDecimal(value));
                }
            }
        }

        // Only shareChart can return null, which happens when its total is not positive. The
        // styling below is skipped in that case.
        Chart chart = switch (spec.type()) {
            case TREND -> trendChart(totals);
            case RANKING -> rankingChart(totals);
            case SHARE -> shareChart(totals);
        };
        if (chart != null) {
            chart.setAnimated(false);
            chart.setMinHeight(180);
            chart.setPrefHeight(255);
            chart.getStyleClass().add("report-chart");
            chart.getProperties().put("ovid.language.literal", true);
        }
        return chart;
    }

    private Chart trendChart(Map<String, BigDecimal[]> totals) {
        // When the category is Date and there are more than 90 distinct dates, points are grouped
        // by the first seven characters of each date key, and the axis is labelled Month.
        boolean monthly = "Date".equals(spec.category()) && totals.size() > 90;
        Map<String, BigDecimal[]> plotted = new LinkedHashMap<>();
        // The merge adds the later array into the first one in place. That first array is the one
        // held in totals, so totals is changed too. The LinkedHashMap keeps the TreeMap's order.
        totals.forEach((category, values) -> plotted.merge(
                monthly ? category.substring(0, 7) : category,
                values,
                (first, second) -> {
                    for (int i = 0; i < first.length; i++) {
                        first[i] = first[i].add(second[i]);
                    }
                    return first;
                }));

        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel(LanguageManager.translate(monthly ? "Month" : spec.category()));
        NumberAxis yAxis = new NumberAxis();
        if (spec.measures().size() == 1) {
            yAxis.setLabel(LanguageManager.translate(spec.measures().getFirst()));
        }
        LineChart<String, Number> chart = new LineChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setLegendVisible(spec.measures().size() > 1);
        // With more than 12 points, the labels are tilted so they do not overlap.
        xAxis.setTickLabelRotation(plotted.size() > 12 ? -45 : 0);
        for (int series = 0; series < spec.measures().size(); series++) {
            XYChart.Series<String, Number> data =
                    new XYChart.Series<>();
            data.setName(LanguageManager.translate(spec.measures().get(series)));
            int measure = series;
            plotted.forEach((category, values) -> {
                XYChart.Data<String, Number> point = new XYChart.Data<>(category, values[measure]);
                // data.getName() is the translated measure name set just above, so the tooltip
                // matches the legend.
                addTooltip(point, category + "\n" + data.getName() + ": " + formatValue(values[measure]));
                data.getData().add(point);
            });
            chart.getData().add(data);
        }
        return chart;
    }

    private Chart rankingChart(Map<String, BigDecimal[]> totals) {
        CategoryAxis yAxis = new CategoryAxis();
        NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel(LanguageManager.translate(spec.measures().getFirst()));
        BarChart<Number, String> chart = new BarChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        XYChart.Series<Number, String> data =
                new XYChart.Series<>();
        // topEntries returns the largest entries first, so the list is reversed and the bars are
        // added from smallest to largest.
        for (Map.Entry<String, BigDecimal[]> entry : topEntries(totals, 8).reversed()) {
            BigDecimal value = entry.getValue()[0];
            XYChart.Data<Number, String> bar = new XYChart.Data<>(value, entry.getKey());
            addTooltip(bar, entry.getKey() + "\n" + formatValue(value));
            data.getData().add(bar);
        }
        chart.getData().add(data);
        return chart;
    }

    private Chart shareChart(Map<String, BigDecimal[]> totals) {
        // The total sums the first measure over every category, not only the seven that are shown.
        BigDecimal total = totals.values().stream().map(values -> values[0])
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (total.signum() <= 0) {
            return null;
        }
        PieChart chart = new PieChart();
        chart.setAnimated(false);
        chart.setTitle(LanguageManager.translate(spec.measures().getFirst()));
        BigDecimal assigned = BigDecimal.ZERO;
        // Example: nine categories of 10 each give a total of 90. The top seven give assigned 70,
        // so others is 20 and becomes the "Other" slice.
        for (Map.Entry<String, BigDecimal[]> entry : topEntries(totals, 7)) {
            BigDecimal value = entry.getValue()[0];
            // Entries that are zero or negative get no slice and are not added to assigned.
            if (value.signum() > 0) {
                addSlice(chart, categoryLabel(entry.getKey()), value, total);
                assigned = assigned.add(value);
            }
        }
        BigDecimal others = total.subtract(assigned);
        if (others.signum() > 0) {
            addSlice(chart, LanguageManager.translate("Other"), others, total);
        }
        chart.setLabelsVisible(false);
        return chart;
    }

    private static void addSlice(PieChart chart, String label, BigDecimal value, BigDecimal total) {
        // The share is a fraction of the overall total, formatted with the locale's default
        // percent pattern, which has no decimals. For example, 20 of 90 is about 0.222, shown as
        // 22%.
        String share = NumberFormat.getPercentInstance(LanguageManager.getInstance().getLocale())
                .format(value.doubleValue() / total.doubleValue());
        PieChart.Data slice = new PieChart.Data(label + " (" + share + ")", value.doubleValue());
        // A slice's node exists only after the chart has created it, so the tooltip is installed
        // when the node appears.
        slice.nodeProperty().addListener((observable, oldNode, newNode) -> {
            if (newNode != null) {
                Tooltip.install(newNode, new Tooltip(slice.getName() + "\n" + formatValue(value)));
            }
        });
        chart.getData().add(slice);
    }

    private String categoryLabel(String value) {
        return spec.translateCategory() ? LanguageManager.translate(value) : value;
    }

    private static List<Map.Entry<String, BigDecimal[]>> topEntries(
            Map<String, BigDecimal[]> totals, int maximum) {
        // Sorts by the first measure from largest to smallest, breaks ties by category name in
        // ascending order, and keeps at most maximum entries.
        return totals.entrySet().stream()
                .sorted(Map.Entry.<String, BigDecimal[]>comparingByValue(Comparator.comparing(
                        values -> values[0])).reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(maximum)
                .toList();
    }

    private static String formatValue(BigDecimal value) {
        NumberFormat format = NumberFormat.getNumberInstance(LanguageManager.getInstance().getLocale());
        // Shows at least two decimals, and more when the value's own scale is larger. For example,
        // a value with scale 3 can show three decimals.
        format.setMaximumFractionDigits(Math.max(2, value.scale()));
        return format.format(value);
    }

    private static void addTooltip(XYChart.Data<?, ?> data, String content) {
        // Same deferred install as addSlice, because the data point's node is created later by the
        // chart.
        data.nodeProperty().addListener((observable, oldNode, newNode) -> {
            if (newNode != null) {
                Tooltip.install(newNode, new Tooltip(content));
            }
        });
    }
}
