package com.zentefen.shufa.web;

import java.util.regex.Pattern;

public final class StatusBarColor {
    private static final Pattern COLOR = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    private StatusBarColor() {
    }

    /**
     * True only for #RRGGBB or #AARRGGBB, the forms that Color.parseColor reads.
     */
    public static boolean isValid(String color) {
        return color != null && COLOR.matcher(color).matches();
    }
}
