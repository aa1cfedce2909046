package nfcmodel;

/**
 * Password protection change applied by MifareUltralightHelper.applyProtection.
 */
public enum ProtectionMode {
    SET,
    REMOVE
}
