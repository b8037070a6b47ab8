package iaik.xml.crypto.alg.mac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

public abstract class HMACProxyMac extends ProxyMac {

	protected HMACProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	/**
	 * Set during field initialisation from the subclass override; stays at the full MAC length
	 * unless init supplies HMACParameterSpec.
	 */
	protected int outputLength_ = getDefaultOutputLength();

	protected abstract int getDefaultOutputLength();

	protected void engineInit(final Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params instanceof HMACParameterSpec) {
			int outputLength = ((HMACParameterSpec) params).getOutputLength();
			if (outputLength <= 0) {
				throw new InvalidAlgorithmParameterException("HMACOutputLength cannot be <= 0");
			}
			// Truncation floor is half the full length but at least 80 bits; for example, SHA-256
			// gives 128.
			int minOutputLength = Math.max(80, getDefaultOutputLength() / 2);
			if (outputLength < minOutputLength) {
				throw new InvalidAlgorithmParameterException("HMACOutputLength cannot be < "
						+ minOutputLength);
			}
			if (outputLength > getDefaultOutputLength()) {
				throw new InvalidAlgorithmParameterException("HMACOutputLength cannot be > "
						+ getDefaultOutputLength());
			}
			outputLength_ = outputLength;
		}
		
		// Other parameter types leave the length unchanged and still go to the delegate.
		super.engineInit(key, params);
	}
	
	protected byte[] engineDoFinal() {
		byte[] macBytes = super.engineDoFinal();
		// Example: length 90 gives 6 pad bits and 12 output bytes, and the last byte keeps only
		// its top 2 bits.
		int padTrailingZeroes = (8 - outputLength_ % 8) % 8;
		int paddedOutputByteLength = (outputLength_ + padTrailingZeroes) / 8;
		
		// mask away trailing bits
		if (padTrailingZeroes != 0) {
			int padTrailingZeroesBitMask = 0xFFFFFFFF << padTrailingZeroes;
			// Clone so masking never writes into the array returned by the delegate.
			macBytes = macBytes.clone();
			int lastByte = macBytes[paddedOutputByteLength - 1];
			macBytes[paddedOutputByteLength - 1] = (byte) (lastByte & padTrailingZeroesBitMask);
		}
		
		// output requested length
		byte[] outputBytes = new byte[paddedOutputByteLength];
		System.arraycopy(macBytes, 0, outputBytes, 0, paddedOutputByteLength);
		
		return outputBytes;
	}
	
}
