/*
 * Enumerates the encodings a metadata field can take, pairing each with a width in bits and seven
 * flags that classify it. The values are fixed per constant when the class loads and are held in
 * private final fields, so they cannot change at run time.
 */
package app.metadata;

public enum FieldType {

    /**
     * Arguments are positional in constructor order: bit count, then the integer, bit, char,
     * signed, float, variable and repeatable flags. The bite and char sizes are whole bytes, so
     * bite10 is 10 × 8 = 80 bits and char20 is 20 × 8 = 160.
     */
    none                (0,     true,   false,  false,  false,  false,  false,  false), 
    int8_t              (8,     true,   false,  false,  true,   false,  false,  false),
    int16_t             (16,    true,   false,  false,  true,   false,  false,  false),
    int32_t             (32,    true,   false,  false,  true,   false,  false,  false),
    uint8_t             (8,     true,   false,  false,  false,  false,  false,  false),
    uint16_t            (16,    true,   false,  false,  false,  false,  false,  false),
    uint32_t            (32,    true,   false,  false,  false,  false,  false,  false),
    uint64_t            (64,    true,   false,  false,  false,  false,  false,  false),
    bite                (8,     false,  true,   false,  false,  false,  false,  false),
    bite2               (16,    false,  true,   false,  false,  false,  false,  false),
    bite4               (32,    false,  true,   false,  false,  false,  false,  false),
    bite10              (80,    false,  true,   false,  false,  false,  false,  false),
    bite13              (104,   false,  true,   false,  false,  false,  false,  false),
    bite15              (120,   false,  true,   false,  false,  false,  false,  false),
    bite63              (504,   false,  true,   false,  false,  false,  false,  false),
    /**
     * The repeatable byte type and none both carry a width of 0.
     */
    biteRepeatable      (0,     false,  false,  false,  false,  false,  false,  true),
    char4               (32,    false,  false,  true,   false,  false,  false,  false),
    char15              (120,   false,  false,  true,   false,  false,  false,  false),
    char20              (160,   false,  false,  true,   false,  false,  false,  false),
    char32              (256,   false,  false,  true,   false,  false,  false,  false),
    float32_t           (32,    true,   false,  false,  false,  true,   false,  false),
    /**
     * The variable type sets only its own flag and takes 0x7fff, that is 32767, as its bit count
     * instead of 0.
     */
    variable            (0x7fff,false,  false,  false,  false,  false,  true,   false);
    
    private final int       bitCount;
    /**
     * Set on none, on every signed and unsigned integer type, and on float32_t.
     */
    private final boolean   isInteger;
    private final boolean   isBit;
    private final boolean   isChar;
    /**
     * Set only on int8_t, int16_t and int32_t; the uint types leave it false.
     */
    private final boolean   isSigned;
    private final boolean   isFloat;
    private final boolean   isVariable;
    private final boolean   isRepeatable;


    private FieldType ( int bitCount, boolean isInteger, boolean isBit, boolean isChar, boolean isSigned, 
                        boolean isFloat, boolean isVariable, boolean isRepeatable) {
        
        this.bitCount       = bitCount;
        this.isInteger      = isInteger;
        this.isBit          = isBit;
        this.isChar         = isChar;
        this.isSigned       = isSigned;
        this.isFloat        = isFloat;
        this.isVariable     = isVariable;
        this.isRepeatable   = isRepeatable;
    }
    
}
