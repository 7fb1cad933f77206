package Converters.ComPortDevice.Enums;

import java.util.Arrays;

/**
 * Four-byte model signatures: the device's answer to command 5, also written at the start of
 * every program list file (see ProgramListFileDataSweeper).
 */
public class DeviceSignature {
    public static final byte[] SIGN_SWEEPER_CT = {'S', 'W', 'C', '1'};
    public static final byte[] SIGN_SWEEPER_CT_200 = {'S', 'W', 'C', '2'};
    public static final byte[] SIGN_SWEEPER_CT_300 = {'S', 'W', 'C', '3'};
    public static final byte[] SIGN_PARTNER_CT = {'P', 'T', 'C', '1'};

    /**
     * Model name of a signature: "SWEEPER_CT", "SWEEPER_CT_2", "SWEEPER_CT_3" or "PARTNER_CT";
     * anything else gives "".
     */
    public static String getDeviceName(byte[] signature) {
        if (Arrays.equals(signature, SIGN_SWEEPER_CT)) return "SWEEPER_CT";
        if (Arrays.equals(signature, SIGN_SWEEPER_CT_200)) return "SWEEPER_CT_2";
        if (Arrays.equals(signature, SIGN_SWEEPER_CT_300)) return "SWEEPER_CT_3";
        if (Arrays.equals(signature, SIGN_PARTNER_CT)) return "PARTNER_CT";
        return "";
    }

    /**
     * Signature of a model name, the inverse of getDeviceName; null for an unknown name.
     */
    public static byte[] getSignature(String deviceName) {
        switch (deviceName) {
            case "SWEEPER_CT": return SIGN_SWEEPER_CT;
            case "SWEEPER_CT_2": return SIGN_SWEEPER_CT_200;
            case "SWEEPER_CT_3": return SIGN_SWEEPER_CT_300;
            case "PARTNER_CT": return SIGN_PARTNER_CT;
            default: return null;
        }
    }
}
