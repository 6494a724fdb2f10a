package com.elvinex.d2r;

import java.nio.charset.StandardCharsets;

/** Pure text-validation rules for the front menu's inputs. */
final class TextInputRules {
    private TextInputRules() {}

    /**
     * Normalizes the text of an input.
     * With {@code maxValue >= 0} only digits are kept, as a number capped at {@code maxValue}.
     * Otherwise, for a name field, ASCII letters, a single '-' or '_' and CJK ideographs are kept,
     * letters and the dash counting one unit and ideographs three, up to 15 units.
     * Finally the text is cut to {@code maxChars} when positive, without splitting a surrogate pair.
     */
    static String normalize(String input, int maxChars, boolean nameField, int maxValue) {
        String processed;
        if (maxValue >= 0) {
            long value = 0;
            boolean any = false;
            for (int index = 0; index < input.length(); index++) {
                char ch = input.charAt(index);
                if (ch >= '0' && ch <= '9') {
                    // The value is capped after every digit, so it never overflows. With maxValue
                    // 255, "9x9y9" gives 9, 99, then 255. Non-digits are dropped, so "1 2" gives
                    // 12.
                    value = value * 10 + (ch - '0');
                    any = true;
                    value = Math.min(maxValue, value);
                }
            }
            processed = any ? Long.toString(value) : "";
        } else if (nameField) {
            StringBuilder pending = new StringBuilder();
            boolean dash = false;
            int used = 0;
            for (int index = 0; index < input.length(); index++) {
                char ch = input.charAt(index);
                int width;
                if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') width = 1;
                else if ((ch == '-' || ch == '_') && !dash) {
                    dash = true;
                    width = 1;
                } else if (ch >= '\u4E00' && ch <= '\u9FFF' || ch >= '\u3400' && ch <= '\u4DBF') width = 3;
                else width = 0;
                // A character that does not fit is skipped, but a narrower one later can still be
                // appended. For example, at 13 units an ideograph is skipped and a following
                // letter is kept.
                if (width > 0 && used + width <= 15) {
                    pending.append(ch);
                    used += width;
                }
            }
            processed = pending.toString();
        } else {
            processed = input;
        }
        if (maxChars > 0 && processed.length() > maxChars) {
            int keep = maxChars;
            // Name fields only hold BMP characters, so this matters for free text. A pair
            // straddling the cut is dropped whole, leaving maxChars - 1 chars.
            if (Character.isHighSurrogate(processed.charAt(maxChars - 1))
                    && Character.isLowSurrogate(processed.charAt(maxChars))) {
                keep = maxChars - 1;
            }
            processed = processed.substring(0, keep);
        }
        return processed;
    }

    /** 0 when the name is acceptable (or empty), 1 when shorter than two UTF-8 bytes, 2 when it starts or ends with '-' or '_'. */
    static int nameError(String name) {
        if (name.isEmpty()) {
            return 0;
        }
        // Only a single one-byte (ASCII) character fails here. A single ideograph is three bytes
        // and passes.
        if (name.getBytes(StandardCharsets.UTF_8).length < 2) {
            return 1;
        }
        char first = name.charAt(0);
        char last = name.charAt(name.length() - 1);
        if (first == '-' || first == '_' || last == '-' || last == '_') {
            return 2;
        }
        return 0;
    }
}
