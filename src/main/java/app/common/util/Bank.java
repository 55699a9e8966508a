/*
 * Immutable value holding a bank's display name, its code and an icon resource id; the deposit
 * screen lists these and sends the chosen code with the payment request.
 */
package app.common.util;

/**
 * A bank on offer for deposits.
 */
public class Bank {
    private final String name;
    private final String code;
    private final int iconResId;

    public Bank(String name, String code, int iconResId) {
        this.name = name;
        this.code = code;
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getIconResId() {
        return iconResId;
    }
}
