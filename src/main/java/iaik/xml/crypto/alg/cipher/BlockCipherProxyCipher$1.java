package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;

/**
 * Unchecked carrier for an InvalidKeyException raised while reinitialising with an IV read from
 * input.
 */
class BlockCipherProxyCipher$1 extends RuntimeException {
    private final InvalidKeyException cause;
    private final BlockCipherProxyCipher owner;

    BlockCipherProxyCipher$1(BlockCipherProxyCipher cipher, String message, InvalidKeyException e) {
        super(message);
        owner = cipher;
        cause = e;
    }

    public Throwable getCause() {
        return cause;
    }
}
