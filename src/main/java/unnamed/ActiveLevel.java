package unnamed;

/**
 * Active level of a binary input (AlarmConfig2.bin1InputLevel/bin2InputLevel).
 */
public enum ActiveLevel {
    OPENING
}
