package unnamed;

/**
 * Bits of the header byte (byte 0) of a CRC-checked advertisement: the model code in the low three
 * bits (masked it gives 5, 1 or 2, the codes modelFromType names), the flags above it. The LB-511
 * and LB-512 flags are read only for their own model, so LB511_T_FLAG and LB512_T_FLAG share a bit.
 */
public enum DeviceType {
    LB509(5),
    LB511(1),
    LB512(2),
    LB509_TYPE_MASK(0x07),
    LB511_TYPE_MASK(0x07),
    LB512_TYPE_MASK(0x07),
    LB511_T_FLAG(0x08),
    LB512_T_FLAG(0x08),
    LB512_H_FLAG(0x10),
    LB512_B_FLAG(0x20),
    CAL_FLAG(0x40),
    ENC_FLAG(0x80);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
