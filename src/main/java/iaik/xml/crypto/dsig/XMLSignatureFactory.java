package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {

	/**
	 * newXMLSignature
	 * 
	 * @param signedInfo SignedInfo
	 * @param keyInfo KeyInfo
	 * @return XMLSignature
	 */
	public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo keyInfo)
	{
		// Delegates to the full overload with no objects, no Id and no SignatureValue Id.
		return newXMLSignature(signedInfo, keyInfo, null, null, null);
	}

	/**
	 * newXMLSignature
	 * 
	 * @param signedInfo SignedInfo
	 * @param keyInfo KeyInfo
	 * @param objects List
	 * @param id String
	 * @param signatureValueId String
	 * @return XMLSignature
	 */
	public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId)
	{
		// These factory methods cast their arguments to this package's implementation classes. A
		// SignedInfo, DigestMethod or SignatureMethod built by another factory fails here with
		// ClassCastException.
		return new XMLSignatureImpl((SignedInfoImpl)signedInfo, keyInfo, objects, id, signatureValueId);
	}

	/**
	 * newReference
	 * 
	 * @param uri String
	 * @param dm DigestMethod
	 * @return Reference
	 */
	public Reference newReference(String uri, DigestMethod dm)
	{
		// Delegates with no transforms, no type and no Id.
		return newReference(uri, dm, null, null, null);
	}

	/**
	 * newReference
	 * 
	 * @param uri String
	 * @param dm DigestMethod
	 * @param transforms List
	 * @param type String
	 * @param id String
	 * @return Reference
	 */
	public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id)
	{
		return new ReferenceImpl(uri, (DigestMethodImpl)dm, transforms, type, id);
	}

	/**
	 * newReference
	 * 
	 * @param uri String
	 * @param dm DigestMethod
	 * @param transforms List
	 * @param type String
	 * @param id String
	 * @param digestValue byte[]
	 * @return Reference
	 */
	public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id, byte[] digestValue)
	{
		return new ReferenceImpl(uri, (DigestMethodImpl)dm, transforms, type, id, digestValue);
	}

	/**
	 * newReference
	 * 
	 * @param uri String
	 * @param dm DigestMethod
	 * @param appliedTransforms List
	 * @param result Data
	 * @param transforms List
	 * @param type String
	 * @param id String
	 * @return Reference
	 */
	public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result, List transforms,	String type, String id)
	{
		return new ReferenceImpl(uri, (DigestMethodImpl)dm, appliedTransforms, result, transforms, type, id);
	}

	/**
	 * newSignedInfo
	 * 
	 * @param cm CanonicalizationMethod
	 * @param sm SignatureMethod
	 * @param references List
	 * @return SignedInfo
	 */
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references)
	{
		// Delegates with no Id.
		return newSignedInfo(cm, sm, references, null);
	}

	/**
	 * newSignedInfo
	 * 
	 * @param cm CanonicalizationMethod
	 * @param sm SignatureMethod
	 * @param references List
	 * @param id String
	 * @return SignedInfo
	 */
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id)
	{
		// The SignatureMethod is cast to AbstractSignatureMethodImpl, so only signature methods
		// from this package are accepted.
		return new SignedInfoImpl(cm, (AbstractSignatureMethodImpl)sm, references, id);
	}

	/**
	 * newXMLObject
	 * 
	 * @param content List
	 * @param id String
	 * @param mimeType String
	 * @param encoding String
	 * @return XMLObject
	 */
	public XMLObject newXMLObject(List content, String id, String mimeType, String encoding)
	{
		return new XMLObjectImpl(content, id, mimeType, encoding);
	}

	/**
	 * newManifest
	 * 
	 * @param references List
	 * @return Manifest
	 */
	public Manifest newManifest(List references)
	{
		// Delegates with no Id.
		return newManifest(references, null);
	}

	/**
	 * newManifest
	 * 
	 * @param references List
	 * @param id String
	 * @return Manifest
	 */
	public Manifest newManifest(List references, String id)
	{
		return new ManifestImpl(references, id);
	}

	/**
	 * newSignatureProperty
	 * 
	 * @param content List
	 * @param target String
	 * @param id String
	 * @return SignatureProperty
	 */
	public SignatureProperty newSignatureProperty(List content, String target, String id)
	{
		return new SignaturePropertyImpl(content, id, target);
	}

	/**
	 * newSignatureProperties
	 * 
	 * @param properties List
	 * @param id String
	 * @return SignatureProperties
	 */
	public SignatureProperties newSignatureProperties(List properties, String id)
	{
		return new SignaturePropertiesImpl(properties, id);
	}

	/**
	 * newDigestMethod
	 * 
	 * @param algorithm String
	 * @param params DigestMethodParameterSpec
	 * @return DigestMethod
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		return new DigestMethodImpl(algorithm, params);
	}

	/**
	 * newSignatureMethod
	 * 
	 * @param algorithm String
	 * @param params SignatureMethodParameterSpec
	 * @return SignatureMethod
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		return new SignatureMethodImpl(algorithm, params);
	}

	/**
	 * newTransform
	 * 
	 * @param algorithm String
	 * @param params TransformParameterSpec
	 * @return Transform
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public Transform newTransform(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		return new TransformImpl(algorithm, params);
	}

	/**
	 * newTransform
	 * 
	 * @param algorithm String
	 * @param params XMLStructure
	 * @return Transform
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public Transform newTransform(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		// params must be a javax.xml.crypto.dom.DOMStructure; any other XMLStructure
		// implementation throws ClassCastException.
		return new TransformImpl(algorithm, (DOMStructure)params);
	}

	/**
	 * newCanonicalizationMethod
	 * 
	 * @param algorithm String
	 * @param params C14NMethodParameterSpec
	 * @return CanonicalizationMethod
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		return new CanonicalizationMethodImpl(algorithm, params);
	}

	/**
	 * newCanonicalizationMethod
	 * 
	 * @param algorithm String
	 * @param params XMLStructure
	 * @return CanonicalizationMethod
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		// As with newTransform, params must be a javax.xml.crypto.dom.DOMStructure or the cast
		// throws ClassCastException.
		return new CanonicalizationMethodImpl(algorithm, (DOMStructure)params);
	}

	/**
	 * isFeatureSupported
	 * 
	 * @param feature String
	 * @return boolean, always <code>false</code>
	 */
	public boolean isFeatureSupported(String feature)
	{
		// Every feature URI, recognised or not, is reported as unsupported.
		return false;
	}

	/**
	 * getURIDereferencer
	 * 
	 * @return URIDereferencer
	 */
	public URIDereferencer getURIDereferencer()
	{
		// XSecProvider와 의존성이 높다... 다른 Provider하고 사용시 문제 발생
		return ( (XSecProvider)getProvider()).getURIDereferencer();
	}

	/**
	 * unmarshalXMLSignature
	 * 
	 * @param context XMLValidateContext
	 * @return XMLSignature
	 * @throws MarshalException
	 */
	public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException
	{
		// Only DOM validate contexts are accepted. Any other mechanism is rejected up front as a
		// MarshalException rather than failing on a cast.
		if ( !(context instanceof DOMValidateContext))
		{
			throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
		}
		Node node = ((DOMValidateContext)context).getNode();
		try
		{
			// getInstance chooses the structure type from the node. A node that maps to anything
			// other than an XMLSignatureImpl surfaces as ClassCastException, which is turned into
			// a MarshalException below.
			return (XMLSignatureImpl)iaik.xml.crypto.dom.DOMStructure.getInstance(node, (DOMValidateContext)context);
		}
		catch (ClassCastException e)
		{
			throw new MarshalException("Node specified in context is not a valid Signature element.");
		}
	}

	/**
	 * unmarshalXMLSignature
	 * 
	 * @param xmlStructure XMLStructure
	 * @return XMLSignature
	 * @throws MarshalException
	 */
	public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException
	{
		if ( !(xmlStructure instanceof DOMStructure))
		{
			throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
		}
		// DOMStructure here is the javax.xml.crypto.dom type from the imports. The getInstance
		// call below belongs to the package's own DOMStructure, which is why it is written with
		// its full name.
		Node node = ((DOMStructure)xmlStructure).getNode();
		try
		{
			// This overload has no caller context, so a new empty DOMCryptoContext is used and no
			// dereferencer, key selector or properties from a caller apply.
			return (XMLSignatureImpl)iaik.xml.crypto.dom.DOMStructure.getInstance(node, new DOMCryptoContext());
		}
		catch (ClassCastException e)
		{
			throw new MarshalException("Node specified in context is not a valid Signature element.");
		}
	}	
}
