package iaik.xml.crypto.alg.cipher;

import java.security.InvalidAlgorithmParameterException;

/**
 * Unchecked carrier for an InvalidAlgorithmParameterException raised when an IV read from input is
 * applied to the cipher.
 */
class BlockCipherProxyCipher$2 extends RuntimeException {
    private final InvalidAlgorithmParameterException cause;
    private final BlockCipherProxyCipher owner;

    BlockCipherProxyCipher$2(BlockCipherProxyCipher cipher, String message, InvalidAlgorithmParameterException e) {
        super(message);
        owner = cipher;
        cause = e;
    }

    public Throwable getCause() {
        return cause;
    }
}
