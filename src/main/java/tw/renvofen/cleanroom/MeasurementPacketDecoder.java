/*
 * Turns a raw instrument packet into a MeasurementEngine.Reading using the profile's payload
 * format, then rejects it unless the calibrated value is finite and between the profile's minimum
 * and maximum meters. decode picks one of four decoders. Text goes through
 * MeasurementReadingParser. The two unsigned formats are read little-endian as millimetres and
 * divided by 1000, and the float format is read directly as meters. parseHex and toHex convert
 * between byte arrays and hex text, and decode uses toHex to keep a copy of the packet with the
 * result.
 */
package tw.renvofen.cleanroom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * 將量測儀的封包依設定檔的格式解碼成公制讀值，並檢查校準後的值是否落在設定的安全範圍內。
 */
public final class MeasurementPacketDecoder {
    private MeasurementPacketDecoder() {}

    public static DecodedReading decode(
            MeasurementDeviceProfile profile,
            byte[] payload) {
        Objects.requireNonNull(profile, "profile");
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException(
                    "measurement packet is empty");
        }
        // Each binary branch requires the payload length to match its width exactly; for
        // UINT16_LE_MM the bytes 10 0E give 0x0E10 = 3600 mm, so rawMeters is 3.6.
        double rawMeters = switch (profile.payloadFormat()) {
            case TEXT_WITH_UNIT ->
                    decodeText(payload);
            case UINT16_LE_MM ->
                    unsignedLittleEndian(payload, 2) / 1000.0;
            case UINT32_LE_MM ->
                    unsignedLittleEndian(payload, 4) / 1000.0;
            case FLOAT32_LE_METERS -> floatLittleEndian(payload);
        };
        // The range check uses the calibrated product, while the returned Reading keeps rawMeters
        // and the multiplier separately; a multiplier of 1.05 on 3.6 m checks 3.78 against the
        // range, and the finite check also catches overflow from a very large multiplier.
        double calibrated = rawMeters * profile.calibrationMultiplier();
        if (!Double.isFinite(calibrated)
                || calibrated < profile.minimumMeters()
                || calibrated > profile.maximumMeters()) {
            throw new IllegalArgumentException(
                    "measurement is outside the configured safe range");
        }
        return new DecodedReading(
                new MeasurementEngine.Reading(
                        rawMeters,
                        profile.calibrationMultiplier()),
                toHex(payload),
                payload.length);
    }

    public static byte[] parseHex(String text) {
        if (text == null) {
            throw new IllegalArgumentException(
                    "hex packet is required");
        }
        // Separators are stripped first, so "0a:FF" and "0A FF" both become "0aFF" and decode to
        // two bytes; an odd digit count such as "ABC" is rejected rather than padded.
        String compact = text.replaceAll("[\\s,:-]", "");
        if (compact.isEmpty()
                || (compact.length() & 1) != 0
                || !compact.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException(
                    "hex packet must contain complete hexadecimal bytes");
        }
        byte[] value = new byte[compact.length() / 2];
        for (int index = 0; index < value.length; index++) {
            // parseInt yields 0..255 and the cast keeps the low eight bits, so "FF" is stored as
            // the signed byte -1.
            value[index] = (byte) Integer.parseInt(
                    compact.substring(
                            index * 2,
                            index * 2 + 2),
                    16);
        }
        return value;
    }

    public static String toHex(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("packet is required");
        }
        // Three chars per byte covers two hex digits plus one separator.
        StringBuilder value =
                new StringBuilder(payload.length * 3);
        for (byte item : payload) {
            // A space goes before every byte but the first, giving "0A FF" with no trailing space,
            // which parseHex reads back to the same bytes; an empty array yields "".
            if (value.length() > 0) {
                value.append(' ');
            }
            // Masking with 0xff maps the signed byte to 0..255, so -1 prints as FF instead of a
            // sign-extended value.
            value.append(String.format(
                    "%02X",
                    item & 0xff));
        }
        return value.toString();
    }

    private static double decodeText(byte[] payload) {
        // Text is capped at 128 bytes before decoding; the parser then requires a positive number
        // with an explicit m, cm or mm unit, and its multiplier of 1.0 is dropped in favour of the
        // profile's.
        if (payload.length > 128) {
            throw new IllegalArgumentException(
                    "text measurement packet is too large");
        }
        String text = new String(
                payload,
                StandardCharsets.UTF_8).trim();
        return MeasurementReadingParser.parseMeters(text)
                .meters();
    }

    private static long unsignedLittleEndian(
            byte[] payload,
            int width) {
        if (payload.length != width) {
            throw new IllegalArgumentException(
                    "binary packet length does not match its profile");
        }
        long value = 0;
        for (int index = 0; index < width; index++) {
            // The byte at index i fills bits 8i upward, so the first byte is least significant;
            // the 0xff mask keeps negative bytes from setting high bits, and a long holds the full
            // unsigned 32-bit range.
            value |= ((long) (payload[index] & 0xff))
                    << (index * 8);
        }
        return value;
    }

    private static double floatLittleEndian(byte[] payload) {
        if (payload.length != Float.BYTES) {
            throw new IllegalArgumentException(
                    "float packet must contain exactly four bytes");
        }
        float value = ByteBuffer.wrap(payload)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getFloat();
        // NaN and infinities are rejected here so a bad float reports its own error instead of the
        // generic range message.
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(
                    "float measurement is not finite");
        }
        return value;
    }

    /** 保存未校準的讀值與校準倍率，以及原始封包的 hex 與長度。 */
    public record DecodedReading(
            MeasurementEngine.Reading reading,
            String rawHex,
            int payloadLength) {}
}
