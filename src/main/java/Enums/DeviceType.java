package Enums;

/**
 * Device models the program writes for. A device reporting SWEEPER_CT_3 is handled as SWEEPER_CT_4.
 */
public enum DeviceType {
    SWEEPER_CT,
    SWEEPER_CT_2,
    SWEEPER_CT_4,
    PARTNER_CT
}
