package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * SignatureMethodImpl is an implementation of SignatureMethod
 * interface as described in the JSR-105 Spec. It is used to represent
 * the signature algorithm, i. e. algorithm identifier and algorithm
 * parameters.
 * 
 */
public class SignatureMethodImpl
	extends AbstractSignatureMethodImpl
	implements SignatureMethod
{

	/**
	 * Holds the algorithm instance which is the Signature encapsulated
	 * by the SignatureMethod class.
	 */
	protected Signature signature_;

	/**
	 * Holds the algorithm instance which is the MAC encapsulated
	 * by the SignatureMethod class.
	 */
	protected Mac mac_;

	/**
	 * Constructs an instace of <code>SignatureMethodImpl</code>
	 * from the supplied parameters.
	 *
	 * @param algorithmURI A string specifiing the JCA algorithm.
	 * @param params algorithm parameter class. Must be an instance of SignatureMethodParameterSpec.
	 * @exception NoSuchAlgorithmException No UA algorithm for given URI was found
	 * @exception InvalidAlgorithmParameterException Given algorithm
	 *  parameters were not of expected type.
	 */
	public SignatureMethodImpl(
			String algorithmURI, SignatureMethodParameterSpec params
		) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		super(algorithmURI, params);

		// Unless late instantiation is configured, the Mac or Signature is looked up now, so an
		// unsupported algorithm fails construction instead of the first sign or verify call.
		if (!XSecProvider.lateAlgorithmInstantiation()) {
			// try to get algorithm instance ...
			// ... and let an exception through, if not found
			getAlgorithmInstanceUncaught(null);
		}
	}

	/**
	 * Constructs an instace of <code>SignatureMethodImpl</code>
	 * from the supplied DOM structure.
	 *
	 * @param context XML Crypto context
	 * @param node Node from which to create a SignatureMethodImpl instance
	 * @exception MarshalException Given node did not represent a valid signature method
	 */
	public SignatureMethodImpl(
			DOMCryptoContext context, Node node
		) throws MarshalException {

		super(context, node);

		// unmarshal this object from the element node
		unmarshal(context);

		if (!XSecProvider.lateAlgorithmInstantiation()) {
			// try to get algorithm instance ...
			// ... whrapping exceptions into a MarshalException
			try { getAlgorithmInstanceUncaught(null); }
			catch (final NoSuchAlgorithmException e) {
				// MarshalException is subclassed here only to report the lookup failure as its
				// cause through getCause().
				throw new MarshalException(){
					public Throwable getCause() { return e; }
				};
			}

		}
	}

	/**
	 * Try to get an algorithm instance from the JCE.
	 */
	protected void
	getAlgorithmInstanceUncaught(final XSecProvider.Purpose p) throws NoSuchAlgorithmException {
		final String algName = this.algorithm_.toString();

		// try to use delegation provider, if provided
		try {
			// The Mac lookup comes first. Any NoSuchAlgorithmException in this block, including
			// the unregistered-delegate one, drops to the Signature lookup below. At construction
			// the purpose is null.
			Provider delegate = XSecProvider.getDelegationProvider("Mac."+algName, p);
			if (delegate != null) {
				// try to use the delegation provider, falling back to its name
				try { this.mac_ = Mac.getInstance(algName, delegate); }
				catch (NoSuchMethodError e) {
					// If the provider-object form of getInstance is unavailable at runtime, retry
					// by the delegate's registered name.
					try { this.mac_ = Mac.getInstance(algName, delegate.getName()); }
					catch (final NoSuchProviderException ex) {
						throw new NoSuchAlgorithmException("Mac."+algName+" delegation provider not registered, any more.") {
							public Throwable getCause() { return ex; }
						};
					}
				}
			}
			// Still null means no delegate applied. A plain JCA lookup throws if no provider has a
			// Mac of this name.
			if (this.mac_ == null) {
				// no delegation provider found -> normal lookup
				this.mac_ = Mac.getInstance(algName);
			}
		}
		catch (final NoSuchAlgorithmException e) {
			// try to use delegation provider, if provided
			Provider delegate = XSecProvider.getDelegationProvider("Signature."+algName, p);
			// Reached only when no Mac was found. A failure here leaves the method, so one of mac_
			// and signature_ is set on normal return.
			if (delegate != null) {
				try { this.signature_ = Signature.getInstance(algName, delegate); }
				catch (NoSuchMethodError inner) {
					try { this.signature_ = Signature.getInstance(algName, delegate.getName()); }
					catch (final NoSuchProviderException ex) {
						throw new NoSuchAlgorithmException("Signature."+algName+" delegation provider not registered, any more.") {
							public Throwable getCause() { return ex; }
						};
					}
				}
			}
			if (this.signature_ == null) {
				// no delegation provider found -> normal lookup
				this.signature_ = Signature.getInstance(algName);
			}
		}

		// load parameter instance
		super.getParamInstanceUncaught(p);

		// get params as SignatureMethodParameterSpec
		if (params_ != null) {
			try {
				// The parameters are converted to the XML signature spec type. A conversion failure
				// is reported as NoSuchAlgorithmException with the original cause.
				this.spec_ =
					params_.
						getParameterSpec(SignatureMethodParameterSpec.class);
			}
			catch (final InvalidParameterSpecException e) {
				throw new NoSuchAlgorithmException() {
						public Throwable getCause() { return e; }
				};
			}
		}
	}

	/*
	 * ids and uris
	 */

	public String getLocalName() { return "SignatureMethod"; }

	public String getNamespace() { return XMLSignature.XMLNS; }      

	/**
	 * Checks if the MAC output size and overall length comply with the configured minimum values.
	 * 
	 * @param context XMLCryptoContext
	 * @param throwExAnyway flag whether exception should be thrown even though crypto context specifies soft handling
	 * @return <code>true</code> if MAC passes the lengths check; <code>false</code> otherwise
	 * @throws XMLSignatureException In case the Signature method is determined to be unsafe
	 */
	private boolean
	checkMAC(XMLCryptoContext context, boolean throwExAnyway) throws XMLSignatureException {

		// getMacLength() is in bytes. For HMAC-SHA256, 32 bytes give 256 bits.
		final int macLenBits = this.mac_.getMacLength() * 8;
		int macOutputLenBits = macLenBits;

		// An explicit HMAC output length overrides the full MAC length, so truncated HMACs are
		// checked at their truncated size.
		if (this.spec_ instanceof javax.xml.crypto.dsig.spec.HMACParameterSpec) {
			macOutputLenBits = ((javax.xml.crypto.dsig.spec.HMACParameterSpec)this.spec_).getOutputLength();
		}

		// unset until configured by context
		final Integer defaultMinMacOutputLenBits = null;
		final Boolean defaultMinHalfSize = null;
		final Boolean defaultMod8 = null;
		final Boolean defaultThrowExOnVerify = null;

		Integer minMacOutputLenBits;
		Boolean minHalfSize, mod8, throwExOnVerify;

		// configured by context?
		if (context != null) {
			// Each property must hold the exact wrapper type, or the cast throws
			// ClassCastException. Unset properties stay null and get the defaults below.
			minMacOutputLenBits =
				(Integer)context.getProperty("iaik.xml.crypto.dsig.HMAC.minimum.OutputLength");
			minHalfSize =
				(Boolean)context.getProperty("iaik.xml.crypto.dsig.HMAC.minimum.HalfLength");
			mod8 =
				(Boolean)context.getProperty("iaik.xml.crypto.dsig.HMAC.OutputLength.mod8");
			throwExOnVerify =
				(Boolean)context.getProperty("iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify");
		} else {
			minMacOutputLenBits = defaultMinMacOutputLenBits;
			minHalfSize = defaultMinHalfSize;
			mod8 = defaultMod8;
			throwExOnVerify = defaultThrowExOnVerify;
		}
		// default fallbacks
		minMacOutputLenBits = minMacOutputLenBits != null ? minMacOutputLenBits : new Integer(80);
		// Defaults: at least 80 output bits, at least half the full length, a multiple of 8, and
		// only logging on verify.
		minHalfSize = minHalfSize != null ? minHalfSize : Boolean.TRUE;
		mod8 = mod8 != null ? mod8 : Boolean.TRUE;
		throwExOnVerify = throwExOnVerify != null ? throwExOnVerify : Boolean.FALSE;

		boolean outputTooShort =
		           macOutputLenBits < minMacOutputLenBits.intValue()
		   ;
		// Flags outputs under half the full length. For a 256-bit MAC, 128 bits passes (ratio 2)
		// and 120 fails (about 2.13). An output length of 0 gives an infinite ratio and is
		// flagged.
		boolean halfLengthViolated =
		           minHalfSize && (2 < ((float)macLenBits) / macOutputLenBits)
		     ;
		// For example, 100 bits leaves 4 and is flagged.
		boolean notDivisibleBy8 =
		           mod8 && (macOutputLenBits % 8 != 0)
		     ;

		if (  outputTooShort
		    | halfLengthViolated
		    | notDivisibleBy8    ) {

			String message = "Insecure HMAC: " +

				(outputTooShort ?
					"\n * a) macOutputLenBits (" + macOutputLenBits + ") " +
					      "< minMacOutputLenBits (" + minMacOutputLenBits.intValue() + ")"
					: "") +

				(halfLengthViolated ?
					("\n * b) macOutputLenBits (" + macOutputLenBits + ") " +
					      "shorter than half macLenBits(" + macLenBits + ")")
					: "") +

				(notDivisibleBy8 ?
					"\n * c) macOutputLenBits (" + macOutputLenBits + ") " +
					      "is not divisible by 8"
					: "");

			// Signing passes throwExAnyway as true, so a violation always throws there.
			// Verification throws only if the context property asks for it.
			if (throwExOnVerify || throwExAnyway) {
				throw new XMLSignatureException(message);
			} else  {
				final OutputStreamWriter debug = Debug.getOutputStreamWriterFrom(context);
				if (debug != null) {
					try {
						debug.write(message);
						debug.flush();
					} catch (IOException e) {
						Debug.topLevelLog("Failed to write to debug output stream. "+e.getMessage()+"\n,"+
						                  " Could not log: "+message);
					}
				}

				// On the soft path the violation is logged, if a debug stream exists, and
				// verification reports failure.
				return false;
			}
		}

		return true;
	}


	/*
	 * processing
	 */

	/**
	 * Validates the signature value.
	 *
	 * @param key the Key to be used for validation
	 * @param signValue the signature value to be validated
	 * @param mParams the input to be validated as a stream.
	 * @return true, if validation succeeds, false otherwise.
	 */
	public boolean
	validateSignatureValue(
			Key key, byte[] signValue, InputStream mParams
		) throws XMLSignatureException, IOException {

		// Needs a node with a parent and grandparent. The context is rooted two levels up, at the
		// element enclosing SignedInfo.
		return validateSignatureValue(
				new DOMValidateContext(
						key,
						 getNode().getParentNode().getParentNode()),
					key, signValue, mParams);
	}

	/**
	 * Validates a signature value using an <code>XMLCryptoContext</code>.
	 * 
	 * @param context XMLCryptoContext
	 * @param key the Key to be used for validation
	 * @param signValue the signature value to be validated
	 * @param mParams the input to be validated as a stream.
	 * @return true, if validation succeeds, false otherwise.
	 */
	public boolean
	validateSignatureValue(
			XMLCryptoContext context, Key key, byte[] signValue, InputStream mParams
		) throws XMLSignatureException, IOException {

		// The purpose is passed to the delegation provider lookup.
		final XSecProvider.Purpose p = XSecProvider.Purpose.SignaturePurpose.VERIFY;

		// ensure that we have either a signature_ or a mac ...
		// ... i.e. ensure a sig or a mac algorithm instance was found
		if (this.signature_ == null && this.mac_  == null) {
			// Only needed when instantiation was deferred at construction.
			try { getAlgorithmInstance(p); }
			catch (final NoSuchAlgorithmException e) {
				throw new XMLSignatureException(e);
			}
		}

		// get the signature instance
		if (this.signature_ != null) {
			try {
				// ensure the correct key type for initialising a signature
				if (!(key instanceof PublicKey)) {
					// The key type is checked first, so a wrong key type surfaces as an
					// XMLSignatureException.
					throw new InvalidKeyException("Key '"+key+"' is not a valid public key.");
				}
				this.signature_.initVerify((PublicKey)key);
			} catch (final InvalidKeyException e) {
				throw new XMLSignatureException(e);
			}

			try {
				// The stream is read to its end in 1024-byte chunks and is not closed here.
				byte[] buf = new byte[1024]; int len;
				while ((len = mParams.read(buf)) != -1) {
					this.signature_.update(buf, 0, len);
				}
				// The Signature path returns here. The MAC code below runs only when no Signature
				// instance exists.
				return this.signature_.verify(signValue);
			} catch (final SignatureException e) {
				throw new XMLSignatureException(e);
			}
		}

		// flooring to multiple of 8 requested?
		final Boolean floored =
			(Boolean)context.getProperty("iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored");
		// The context must be non-null here. Flooring replaces spec_ on this instance, so later
		// calls also use the floored length. For example, 100 becomes 96, which then passes the
		// mod-8 check.
		if ((floored != null) && (floored)) {

			if (spec_ instanceof javax.xml.crypto.dsig.spec.HMACParameterSpec) {
				int ol = ((javax.xml.crypto.dsig.spec.HMACParameterSpec)spec_).getOutputLength();
				int olmod8 = ol % 8;
				if (olmod8 != 0) {
					spec_ = new javax.xml.crypto.dsig.spec.HMACParameterSpec(ol - olmod8);
				}
			}
		}

		// otherwise, initialize the MAC instance
		try { this.mac_.init(key, this.spec_); }
		catch (InvalidKeyException e) { throw new XMLSignatureException(e); }
		catch (InvalidAlgorithmParameterException ex) { throw new XMLSignatureException(ex); }

		// The check runs after init so the MAC length is known. On failure the input stream is
		// left unread.
		if (!checkMAC(context, false)) {
			this.mac_.reset();
			return false;
		}

		byte[] buf = new byte[1024]; int len;
		while ((len = mParams.read(buf)) != -1) { this.mac_.update(buf, 0, len); }
		buf = this.mac_.doFinal();
		// reset returns the MAC to its initialised state so this instance can be reused.
		this.mac_.reset();

		// validate the mac with the given signature value
		return signValue != null && MessageDigest.isEqual(buf, signValue);
	}

	/**
	 * Calculate the signature value.
	 *
	 * @param key The Key to be used for signing.
	 * @param mParams the data to be signed.
	 * @return signValue the calculated signature value
	 */
	public byte[]
	calculateSignatureValue(
			Key key, InputStream mParams
		) throws XMLSignatureException, IOException {

		// With a null context, checkMAC applies only its built-in defaults.
		return calculateSignatureValue(null, key, mParams);
	}

	/**
	 * Calculate the signature value using <code>XMLCryptoContext</code> instance.
	 * 
	 * @param context XMLCryptoContext
	 * @param key The Key to be used for signing.
	 * @param mParams the data to be signed.
	 * @return signValue the calculated signature value
	 */
	public byte[]
	calculateSignatureValue(
			XMLCryptoContext context, Key key, InputStream mParams
		) throws XMLSignatureException, IOException {

		// ensure that we have either a signature_ or a mac ...
		// ... i.e. ensure a sig or a mac algorithm instance was found
		if (this.signature_ == null && this.mac_  == null) {
			try { getAlgorithmInstance(XSecProvider.Purpose.SignaturePurpose.SIGN); }
			catch (final NoSuchAlgorithmException e) {
				throw new XMLSignatureException(e);
			}
		}

		// get the signature instance
		if (this.signature_ != null) {
			try {
				// ensure the correct key type for initialising a signature
				if (!(key instanceof PrivateKey)) {
					// Signing needs a private key. Other key types are rejected before initSign.
					throw new InvalidKeyException("Key '"+key+"' is not a valid private key.");
				}
				this.signature_.initSign((PrivateKey)key);
			} catch (final InvalidKeyException e) {
				throw new XMLSignatureException(e);
			}

			try {
				byte[] buf = new byte[1024]; int len;
				while ((len = mParams.read(buf)) != -1) {
					this.signature_.update(buf, 0, len);
				}
				return this.signature_.sign();
			} catch (final SignatureException e) {
				throw new XMLSignatureException(e);
			}
		}

		// otherwise, initialize the MAC instance
		try { this.mac_.init(key, this.spec_); }
		catch (InvalidKeyException e) { throw new XMLSignatureException(e); }
		catch (InvalidAlgorithmParameterException ex) { throw new XMLSignatureException(ex); }

		// Here any length violation throws, whatever the context says. The finally resets the MAC
		// on both outcomes.
		try {
			checkMAC(context, true);
		} catch (XMLSignatureException e) {
			throw e;
		} finally {
			this.mac_.reset();
		}

		byte[] buf = new byte[1024]; int len;
		while ((len = mParams.read(buf)) != -1) { this.mac_.update(buf, 0, len); }
		buf = this.mac_.doFinal();
		this.mac_.reset();

		return buf;
	}

	/*
	 * util
	 */

	/**
	 * Get class type to be used in unmarshalling. This is
	 * to be overriden in derived classes.
	 */
	protected Class
	getParameterSpecClass() {
		return SignatureMethodParameterSpec.class;
	}
}
