package app.core.data;

/**
 * One statistics row: a label and its formatted value.
 */
public class StatisticsItem {
    public String label;
    public String value;
}
