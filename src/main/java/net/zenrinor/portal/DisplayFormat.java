package net.zenrinor.portal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Format mata uang dan tanggal bergaya Indonesia untuk tampilan.
 */
final class DisplayFormat {
    private static final Locale ID = Locale.forLanguageTag("id-ID");

    /** "1234567.50" -> "Rp 1.234.567,50". */
    static String money(String numeric) {
        // A null or non-numeric input throws inside the try and shows "—".
        try {
            NumberFormat nf = NumberFormat.getNumberInstance(ID);
            // Whole amounts keep no fraction digits, so "1234567" gives "Rp 1.234.567"; any other
            // amount shows two, and longer decimals are rounded to two places.
            nf.setMaximumFractionDigits(2);
            BigDecimal value = new BigDecimal(numeric).setScale(2, RoundingMode.HALF_EVEN);
            if (value.stripTrailingZeros().scale() > 0) nf.setMinimumFractionDigits(2);
            return "Rp " + nf.format(value);
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Nilai tanpa zona waktu dibaca sebagai tanggal dari 10 karakter pertama;
     * timestamp dengan "Z" atau offset ditampilkan pada zona Asia/Jakarta.
     */
    static String date(String raw) {
        if (raw == null || raw.isEmpty() || raw.equals("null")) return "—";
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd MMM yyyy", ID);
        try {
            // For example, a value at 20:00Z is already the next day in Jakarta, which is seven
            // hours ahead.
            if (raw.endsWith("Z") || raw.matches(".*[+-]\\d\\d:\\d\\d$")) {
                return OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.of("Asia/Jakarta")).format(format);
            }
            // Inputs shorter than 10 characters throw here and show "—".
            return LocalDate.parse(raw.substring(0, 10)).format(format);
        } catch (Exception ignored) {
            return "—";
        }
    }
}
