/*
 * Converts manual text such as "3.60 m", "360 cm" or "3600 mm" into meters, accepting a comma as
 * the decimal separator and matching the unit case-insensitively, and returns a Reading with
 * multiplier 1.0.
 */
package tw.renvofen.cleanroom;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把手動輸入轉成內部公制 Double；任何找不到單位的輸入都拒絕。
 */
public final class MeasurementReadingParser {
    /**
     * Only unsigned digits with at most one decimal part are allowed, so signs and exponents fail
     * the match and "-3 m" is rejected.
     */
    private static final Pattern VALUE = Pattern.compile(
            "^\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(mm|cm|m)\\s*$",
            Pattern.CASE_INSENSITIVE);

    private MeasurementReadingParser() {
    }

    public static MeasurementEngine.Reading parseMeters(String text) {
        if (text == null) {
            throw new IllegalArgumentException("measurement text is required");
        }
        Matcher matcher = VALUE.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "use an explicit unit, for example 3.60 m, 360 cm, or 3600 mm");
        }
        double amount = Double.parseDouble(matcher.group(1).replace(',', '.'));
        // "3,60 M" becomes 3.60 and then stays 3.60 m; "360 cm" gives 3.6 m.
        double meters = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "m" -> amount;
            case "cm" -> amount / 100.0;
            case "mm" -> amount / 1000.0;
            default -> throw new IllegalArgumentException("unsupported unit");
        };
        // Zero passes the pattern, as in "0 mm", and is rejected here, as is a digit string so
        // long that it parses to infinity.
        if (!Double.isFinite(meters) || meters <= 0.0) {
            throw new IllegalArgumentException("measurement must be positive");
        }
        return new MeasurementEngine.Reading(meters, 1.0);
    }
}
