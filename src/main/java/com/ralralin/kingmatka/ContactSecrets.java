package com.ralralin.kingmatka;

public final class ContactSecrets {
    public static String encryptedWhatsAppNumber() {
        // The value is hidden in the original build and is not in these sources.
        return "";
    }
}
