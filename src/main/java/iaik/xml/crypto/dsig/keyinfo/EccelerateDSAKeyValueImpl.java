package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldElement;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.PrimeField;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.utils.Util;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides an implementation of a KeyValue that contains an Elliptic Curce DSA (ECDSA) key
 */
public class EccelerateDSAKeyValueImpl extends ECDSAKeyValueTypeImpl
{
	/**
	 * Enum value, describing that the domain parameters are based on a prime field
	 */
	public static final int PRIMEFIELD_TYPE = 1;
	/**
	 * Enum value, describing that the domain parameters are based on a binary field
	 */
	public static final int BINARYFIELD_TYPE = 2;
	
	/** Namespace URI of XML Schema instance attributes (xsi:type) */
	public final static String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Creates a new <code>ECcelerateDSAKeyValueImpl</code> instance with given <code>DOMCryptoContext</code>.<br/>
	 * @param context The DOMCryptoContext.
	 * @param keyValueElement the Element corresponding to the KeyValue.
	 * @throws MarshalException If the key value cannot be unmarshalled, e.g. if the domain parameters are implicit
	 * @throws NullPointerException if param context is <code>null</code>
	 */
	public EccelerateDSAKeyValueImpl(DOMCryptoContext context, Node keyValueElement)
      throws MarshalException {
      
      super(keyValueElement);
      
      // The context is checked only after the superclass call, because Java requires that call to
      // be the first statement of a constructor.
      if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		} 
      unmarshal(context);
   }

   /**
	 * Creates a new <code>ECcelerateDSAKeyValueImpl</code> instance with given <code>PublicKey</code>.<br/>
	 *
	 * @param ecdsaPublicKey The ECDSA PublicKey that is contained in this KeyValue structure. 
	 * @see iaik.security.ec.common.ECPublicKey
	 * @throws IllegalArgumentException if the supplied public key is not an elliptic curve key.
	 */
	public EccelerateDSAKeyValueImpl(PublicKey ecdsaPublicKey)
   {
      super(ecdsaPublicKey);
      if (!(ecdsaPublicKey instanceof ECPublicKey)) {
			throw new IllegalArgumentException("Argument 'ecdsaPublicKey' must be of type '"
					+ ECPublicKey.class.getName() + "'.");
		}
   }

   /* (non-Javadoc)
    * @see javax.xml.crypto.XMLStructure#getLocalName()
    */
   public String getLocalName() 
   {
   	// The element name and the namespace from getNamespace determine where marshalling places the key value
   	// and where unmarshalling searches for its children.
   	return "ECDSAKeyValue";
   }

   /* (non-Javadoc)
    * @see javax.xml.crypto.XMLStructure#getNamespace()
    */
   public String getNamespace() 
   {
   	return "http://www.w3.org/2001/04/xmldsig-more#";
   }	
	
	/*******************************************************************************************
    * Marshaling methods
    */
   
	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dsig.KeyValueImpl#marshalAttributes(javax.xml.crypto.dsig.XMLCryptoContext, org.w3c.dom.Element)
	 */
	protected void marshalAttributes(DOMCryptoContext context, Element kvElem) 
		throws MarshalException 
	{
		super.marshalAttributes(context, kvElem);
	}
	

	/**
	 * Adds DomainParameters (named or explicit) and then PublicKey to the element created by the
	 * superclass. The xsi prefix is registered only while this method runs.
	 */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
    	throws MarshalException 
    {
		
      Node dsaKeyValueElem = super.marshal(context, parent, nextSibling);
      
      /* put xsi namespace prefix */
      context.putNamespacePrefix(xsiNS, "xsi");
      
      Document doc = DOMUtils.getOwnerDocument(parent);
      
      String nsPrefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
      String ecNS = getNamespace();

      ECPublicKey pKey = (ECPublicKey)publicKey_;
      /* extract Elliptic curve parameters of public key */
      ECParameterSpec pKeyParams = pKey.getParams();
      
      
      /* extract curve of public key */
      EllipticCurve pKeyCurve = pKeyParams.getCurve();
      
      /* extract field of public key curve */
      Field field = pKeyCurve.getField();
      /* initially, check the field type -> binary and prime - only! */
      FieldTypes fieldType = field.getFieldType();
      	  

	 		Element docParElem; 	
	 		if (pKeyParams != null) {	 			
	 			/* Domain parameters */
	 			docParElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "DomainParameters"));	 						
	 			String strOid = pKeyParams.getOID();
	 			if (strOid != null) {
	 				/* named curve is used */
	 				Element namedCurve = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "NamedCurve"));
	 				Attr urn = doc.createAttributeNS("", "URN");

 			    	// The OID is stored as a URN, which the unmarshalling side strips back to the
 			    	// bare OID.
 			    	urn.setValue("urn:oid:" + pKeyParams.getOID());
	 				namedCurve.setAttributeNodeNS(urn);
	 				docParElem.appendChild(namedCurve);
	 				dsaKeyValueElem.appendChild(docParElem);	 				
	 			} else {
	 				/* explicit parameters are used */
	 				Element expPars = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "ExplicitParams"));
					Element fieldParams = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "FieldParams"));
					Element cPars;

					/* field parameters */
					/* differ prime and characteristic 2 field */					
					if (fieldType == FieldTypes.PRIME_FIELD) {
						Element pElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "P"));
						DOMUtils.addBigIntegerToElement(pElem, field.getCardinality());
						fieldParams.appendChild(pElem);						
						// xsi:type tells a reader which FieldParams variant follows. The namespace
						// declaration for xsi is added to the same element.
						fieldParams.setAttributeNS(xsiNS, "xsi:type", "PrimeFieldParamsType");
						DOMUtils.createNSDeclAttribute(context, fieldParams, xsiNS);
					} else if (fieldType == FieldTypes.BINARY_FIELD) {
						BinaryField charTwoField = (BinaryField)field;
						
						charTwoField.getReductionPolynomial();
						charTwoField.getM();
						
						int[] midTerms = charTwoField.getMidTermsOfReductionPolynomial();
								
						Element nextElem;
						
						/* number of terms of the reduction polynomial */
						int midtermCount = 2;
						midtermCount += midTerms.length;

						// Term count is 2 (the x^m and constant terms) plus the middle terms: a
						// trinomial has 1 middle term, giving 3, and a pentanomial has 3, giving
						// 5. Any other count appends no M or K elements and sets no xsi:type on
						// FieldParams.
						switch (midtermCount) {
							case 5:		/* PnB */
								/* dump reduction polynomial of a pentanomial basis */
								nextElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "M"));
								DOMUtils.addTextToElement(nextElem, Integer.toString(charTwoField.getM()));
								fieldParams.appendChild(nextElem);

								Element k1 = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "K1"));
								DOMUtils.addTextToElement(k1, Integer.toString(midTerms[0], 10));
								fieldParams.appendChild(k1);
								
								Element k2 = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "K2"));
								DOMUtils.addTextToElement(k2, Integer.toString(midTerms[1], 10));
								fieldParams.appendChild(k2);	

								Element k3 = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "K3"));
								DOMUtils.addTextToElement(k3, Integer.toString(midTerms[2], 10));
								fieldParams.appendChild(k3);
								// The three middle terms are written as K1, K2, K3 in the order
								// getMidTermsOfReductionPolynomial returns them.
								fieldParams.setAttributeNS(xsiNS, "xsi:type", "PnBFieldParamsType");
								DOMUtils.createNSDeclAttribute(context, fieldParams, xsiNS);
								break;
							case 3:		/* TnB */
								/* dump reduction polynomial of a trinomial basis */
								nextElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "M"));
								DOMUtils.addTextToElement(nextElem, Integer.toString(charTwoField.getM()));
								fieldParams.appendChild(nextElem);
								
								Element k = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "K"));
								DOMUtils.addTextToElement(k, Integer.toString(midTerms[0], 10));
								fieldParams.appendChild(k);	
								fieldParams.setAttributeNS(xsiNS, "xsi:type", "TnBFieldParamsType");
								DOMUtils.createNSDeclAttribute(context, fieldParams, xsiNS);
								break;
						}						
					} else {
						throw new MarshalException("Field type not supported!");
					}
					
					/* end field parameters */
					
					/* Curve parameters - differenciate between prime and characteristic two curves */
					cPars = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "CurveParams"));
					
					/* create 'a' and 'b' elements */
					Element A = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "A"));
					// Prime-field values are written in decimal and binary-field values in
					// even-length hex. This must match the parsing radix used for A and B when
					// unmarshalling.
					A.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? pKeyCurve.getA().toString(10)
						: evenStringLength(pKeyCurve.getA().toString(16)));
					cPars.appendChild(A);
					
					Element B = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "B"));
					B.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? pKeyCurve.getB().toString(10):
					 evenStringLength(pKeyCurve.getB().toString(16)));
					cPars.appendChild(B);

					/* Append the seed value - if set */
					if (pKeyParams.getCurve().getSeed() != null) {
						Element Seed = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "Seed"));
						Seed.appendChild(doc.createTextNode(evenStringLength(Util.toString(pKeyParams.getCurve().getSeed()))));
						cPars.appendChild(Seed);
					}
					Element bPar = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "BasePointParams"));
					
					Element basePointParams, bpSubElem;
							
							
					basePointParams = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "BasePoint"));
					ECPoint pointG = pKeyParams.getGenerator();
					
					Element x, y;
					// The point at infinity has no affine coordinates (ECPoint returns null for
					// them). X and Y are then omitted, and BasePoint stays empty.
					if (pointG != ECPoint.POINT_INFINITY) {
						x = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "X"));
						y = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "Y"));
						basePointParams.appendChild(x);
						basePointParams.appendChild(y);
						
						x.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? pointG.getAffineX().toString(10)
							: evenStringLength(pKeyParams.getGenerator().getAffineX().toString(16)));
						x.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? 
								getQualifiedName(nsPrefix, "PrimeFieldElemType")
							:getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
						DOMUtils.createNSDeclAttribute(context, x, xsiNS);
						
						y.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? pointG.getAffineY().toString(10)
						:evenStringLength(pKeyParams.getGenerator().getAffineY().toString(16)));
						y.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? 
								getQualifiedName(nsPrefix, "PrimeFieldElemType")
							:getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
						DOMUtils.createNSDeclAttribute(context, y, xsiNS);
					}
					bPar.appendChild(basePointParams); /* append to BasePointParams */

					bpSubElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "Order"));
					bPar.appendChild(bpSubElem); /* append to bpar */
					DOMUtils.addBigIntegerToElement(bpSubElem, pKeyParams.getOrder());

					bpSubElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "Cofactor"));
					bPar.appendChild(bpSubElem); /* append to bpar */							

					// The int cofactor is widened to BigInteger so it is written with the same
					// helper as the order.
					DOMUtils.addBigIntegerToElement(bpSubElem, BigInteger.valueOf(pKeyParams.getCofactor()));

	 				expPars.appendChild(fieldParams);
	 				expPars.appendChild(cPars);
	 				expPars.appendChild(bPar);

					docParElem.appendChild(expPars);
					
					dsaKeyValueElem.appendChild(docParElem);
	 			}
	 		
			
		}

		ECPoint pKeyPoint = pKey.getW();
		Element ecPkElem = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "PublicKey"));
		
		// As with the base point, a public key at infinity produces an empty PublicKey element.
		if (pKeyPoint != ECPoint.POINT_INFINITY) {
			Element x = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "X"));
			Element y = doc.createElementNS(ecNS, getQualifiedName(nsPrefix, "Y"));
			x.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? pKeyPoint.getAffineX().toString(10)
				: evenStringLength(pKeyPoint.getAffineX().toString(16))); 
			
			x.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? 
					getQualifiedName(nsPrefix, "PrimeFieldElemType")
				:getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
			DOMUtils.createNSDeclAttribute(context, x, xsiNS);
			
			y.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? pKeyPoint.getAffineY().toString(10)
				:evenStringLength(pKeyPoint.getAffineY().toString(16)));
			y.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? 
					getQualifiedName(nsPrefix, "PrimeFieldElemType")
				:getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
			DOMUtils.createNSDeclAttribute(context, y, xsiNS);
			
			ecPkElem.appendChild(x);
			ecPkElem.appendChild(y);
		}
		dsaKeyValueElem.appendChild(ecPkElem);
		
		/* remove xsi namespace prefix */
      context.putNamespacePrefix(xsiNS, null);
      
		
      return dsaKeyValueElem;
    }

	/**
	 * Unmarshals the structures contained within the <code>&lt;ECDSAKeyValue></code> element.
	 *
	 * @param children The children of the &lt;KeyValue> element, e.g. domain parameters, publick key data.
	 * @param context The DOMCryptoContext.
	 * @throws MarshalException If a parsing error occurs.
	 */
	protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
    	throws MarshalException
   {
		// With no children, nothing is parsed and the public key is left unchanged.
		if (children == null) // no children to unmarshall
			return;

		/* we need the Namespace here */
		String ecdsaNS = getNamespace();

		int fieldElemType;

		ECPoint curveG = null, pubKeyFE = null;
		
		BigInteger p = null, 
			a = null, 
			b = null, 
			seed = null, 
			order = null, 
			fieldPoly = null;
		
		int m = -1, 
			k1 = -1, 
			k2 = -1, 
			k3 = -1, 
			k = -1;
			
		ECParameterSpec ecdsaParams;
		
		String
			basePointXStr, /* temporary used strings */
			basePointYStr, 
			strA, 
			strB,
			strCofactor, 
			strOrder, 
			pubKeyXStr, 
			pubKeyYStr;
		
		EllipticCurve eCurve;
		
		/* Elemente, die implizite Parameter referenzieren sind hier nicht unterstützt  */
		
		/* extract ECCDomainParameters */

		int fieldParamsType = 0;
		
		// Implicit domain parameters are not supported, so a missing DomainParameters element
		// always fails unmarshalling.
		Element ecdsaElem = getChildElement((Element)getNode(), ecdsaNS, "DomainParameters", 1);
		
		if(ecdsaElem == null) {
			throw new MarshalException("Domain parameters must not be implicit.");			
		} else {
			// A NamedCurve takes precedence. ExplicitParams is read only when no NamedCurve is
			// present.
			Element namedCurve = getChildElement(ecdsaElem,ecdsaNS,"NamedCurve",1);
			if (namedCurve != null) {
				/* NamedCurve is given! */
				try {
					URI strOID = new URI(namedCurve.getAttributeNS(null, "URN"));
					
					/* strip the "oid:" prefix from the URN path */
					ecdsaParams = ECStandardizedParameterFactory.getParametersByOID(strOID.getPath().substring(4));
				} catch (URIException e) {
					throw new MarshalException("Error when producing a URI from OID: ", e);
				}				
			} else {
				/* we have to use explicit params */
				Element excplicitParamsElement = getChildElement(ecdsaElem,ecdsaNS,"ExplicitParams",1);
				
				/* FieldParams, CurveParams, BasePointParams */
				Element fieldParamsElement = getChildElement(excplicitParamsElement,ecdsaNS,"FieldParams",1);
				Element curveParamsElement = getChildElement(excplicitParamsElement,ecdsaNS,"CurveParams",1);				
				Element basePointParamsElement = getChildElement(excplicitParamsElement,ecdsaNS,"BasePointParams",1);
				Node curNode;
							
				context.getNamespacePrefix(ecdsaNS, null);			
				
				int FIELD_TYPE_PRIME = 1, FIELD_TYPE_BINARY = 2, FIELD_TYPE_TNB = 3, FIELD_TYPE_PNB = 4;

				/* NodeList for temporary iteration */
				NodeList nList;

				/* Field Params */
				/* First, find out the type of the field params child element */
				nList = fieldParamsElement.getChildNodes();

				// The child order acts as a small state machine. P or M must come first and only
				// once. K or K1 needs a preceding M. K2 and K3 need a preceding K1. Any other
				// order throws. Each value is read from the first matching descendant, not from
				// curNode itself.
				for (int i = 0; i < nList.getLength(); i++) {
					/* iterate over children and extract what is necessary */
					curNode = nList.item(i);
					if (curNode.getNodeType() == Node.ELEMENT_NODE) {
						/* we have a child element */

						if (curNode.getLocalName().equals("P")) {
							if (fieldParamsType != 0) {
								throw new MarshalException("Illegal FieldParameters supplied");
							} else {
								/* we found a prime field */
								fieldParamsType = FIELD_TYPE_PRIME;								
								/* get p! */
								p = new BigInteger(getChildElementText(fieldParamsElement, ecdsaNS, "P", 1), 10);
							}
							
						} else if (curNode.getLocalName().equals("M")) {
							if (fieldParamsType != 0) {
								throw new MarshalException("Illegal FieldParameters supplied");
							} else {
								/* we found a binary field - either trinomial or pentanomial */
								fieldParamsType = FIELD_TYPE_BINARY;
								m = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "M", 1));
							}							
								
						} else if (curNode.getLocalName().equals("K")) {
							if (fieldParamsType != FIELD_TYPE_BINARY) {
								throw new MarshalException("Illegal FieldParameters supplied");
							} else {
								/* TnB found */
								fieldParamsType = FIELD_TYPE_TNB;
								k = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K", 1));
							}							
								
						/* add Kx */					
						} else if (curNode.getLocalName().equals("K1")) {
							if (fieldParamsType != FIELD_TYPE_BINARY) {
								throw new MarshalException("Illegal FieldParameters supplied");
							} else {
								/* PnB found */
								fieldParamsType = FIELD_TYPE_PNB;
								k1 = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K1", 1));
							}							
						} else if (curNode.getLocalName().equals("K2")) {
							if (fieldParamsType != FIELD_TYPE_PNB) {
								throw new MarshalException("Illegal FieldParameters supplied");
							} else {
								/* continuing PnB definition*/
								fieldParamsType = FIELD_TYPE_PNB;
								k2 = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K2", 1));
							}
						} else if (curNode.getLocalName().equals("K3")) {
							if (fieldParamsType != FIELD_TYPE_PNB) {
								throw new MarshalException("Illegal FieldParameters supplied");
							} else {
								/* continuing PnB definition*/
								fieldParamsType = FIELD_TYPE_PNB;
								k3 = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K3", 1));
							}
						}
					}
				}
				
				if (fieldParamsType == 0) {
					throw new MarshalException("No valid FieldParams found!");
				}
				
				
				/* CurveParams */
				
				Element aElem = getChildElement(curveParamsElement, ecdsaNS, "A", 1);				 
				strA = aElem.getAttributeNS(null, "Value");
				
				Element bElem = getChildElement(curveParamsElement, ecdsaNS, "B", 1);				 
				strB = bElem.getAttributeNS(null, "Value");
				
				String seedStr = getChildElementText(  curveParamsElement, ecdsaNS,"Seed", 1);
				// The seed is written as a hex octet string; it is null when not present.
				seed = (seedStr != null) ? new BigInteger(seedStr, 16) : null;				
				
				
				/* basePointParams */

				/* extract base point node */
				
				Element basePoint = getChildElement( basePointParamsElement, ecdsaNS, "BasePoint", 1);
				Element basePointXElem = getChildElement(basePoint, ecdsaNS, "X", 1);				
				basePointXStr = basePointXElem.getAttributeNS(null, "Value");

				Element basePointYElem = getChildElement(basePoint, ecdsaNS, "Y", 1);				
				basePointYStr = basePointYElem.getAttributeNS(null, "Value");
				strOrder = getChildElementText( basePointParamsElement, ecdsaNS, "Order", 1);				
				
				/* prepare  parameter generation */
				order = new BigInteger(strOrder, 10);				
				
				strCofactor = getChildElementText( basePointParamsElement, ecdsaNS, "Cofactor", 1);
				
				// The cofactor must fit in an int. A non-numeric value throws
				// NumberFormatException.
				int cofactor = Integer.parseInt(strCofactor, 10);
					
				try {
					if (fieldParamsType == FIELD_TYPE_PRIME) {
						/* Build up the elliptic curve over a prime field */
						a = new BigInteger(strA, 10);
						b = new BigInteger(strB, 10);
						BigInteger pX = new BigInteger(basePointXStr, 10);
						BigInteger pY = new BigInteger(basePointYStr, 10);
				
						/* Point on the curve used for signature */
						curveG = new ECPoint(pX, pY);
				
						eCurve = EllipticCurve.getCurve(PrimeFieldByPrimeFactory.getField(p), a, b, order, (seed == null) ? null : octetString2ByteArray(seedStr));
				
						ecdsaParams = ECParameterSpec.getParameterSpec(eCurve, curveG, order, cofactor, null , null );
					} else {
						/* the group order n * h of a curve over GF(2^m) has at least m bits */
						if (m <= 0 || m > order.bitLength() + BigInteger.valueOf(cofactor).bitLength()) {
							throw new MarshalException("Illegal FieldParameters supplied");
						}
						if (fieldParamsType == FIELD_TYPE_TNB) {
							if (!isMidTermInRange(k, m)) {
								throw new MarshalException("Illegal FieldParameters supplied");
							}
						} else if (!isMidTermInRange(k1, m) || !isMidTermInRange(k2, m) || !isMidTermInRange(k3, m)) {
							throw new MarshalException("Illegal FieldParameters supplied");
						}

						/* Build up the field polynomial */
						fieldPoly = BigInteger.ZERO.setBit(m).setBit(0);
					
						/* field polynomial specified as trinomial */
						if (fieldParamsType == FIELD_TYPE_TNB) {
							fieldPoly = fieldPoly.setBit(k);
						} else { /* field polynomial specified as pentanomial */
							fieldPoly = fieldPoly.setBit(k1);
							fieldPoly = fieldPoly.setBit(k2);
							fieldPoly = fieldPoly.setBit(k3);
						}						
						
						/* characteristic two field elements are written as hex strings */
						a  = new BigInteger(strA, 16);
						b =  new BigInteger(strB, 16);
						curveG = new ECPoint(new BigInteger(basePointXStr, 16),new BigInteger(basePointYStr, 16));
				
						eCurve = EllipticCurve.getCurve(BinaryFieldByIrreducibleFactory.getField(fieldPoly), 
								a, b, order, (seed == null) ? null : octetString2ByteArray(seedStr));
				
						ecdsaParams = ECParameterSpec.getParameterSpec(eCurve, curveG, order, cofactor, null , null );
					}
				
				} catch (InvalidCurveException e) {
					// Curve and parameter validation failures from the library are rethrown as
					// MarshalException with the cause kept.
					throw new MarshalException("Invalid curve!", e);
				} catch (InvalidCurveParameterSpecException e) {
					throw new MarshalException("Invalid curve parameters!", e);
				}
			}
		}
			

		/* we have seen the domain parameters - now, extract the public key */
		Element publicKeyElement = getChildElement((Element)getNode(), ecdsaNS, "PublicKey", 1);
		Element publicKeyXElement = getChildElement(publicKeyElement, ecdsaNS, "X", 1);
		
		pubKeyXStr = publicKeyXElement.getAttributeNS(null, "Value");
		
		Element publicKeyYElement = getChildElement(publicKeyElement, ecdsaNS, "Y", 1);
		pubKeyYStr = publicKeyYElement.getAttributeNS(null, "Value");

		try {
			eCurve = ecdsaParams.getCurve();
			Field field = eCurve.getField();
			int FIELD_TYPE_PRIME = 1, FIELD_TYPE_CHAR_TWO = 2;
			
			// The field type is taken from the resulting parameters, so named curves are handled
			// the same way as explicit ones.
			fieldElemType = (ecdsaParams.getCurve().getField().getFieldType() == FieldTypes.PRIME_FIELD)
				? FIELD_TYPE_PRIME
				: FIELD_TYPE_CHAR_TWO;

			FieldElement pubKeyFE_X, pubKeyFE_Y;
			
			if (fieldElemType == FIELD_TYPE_PRIME) {
				PrimeField pf = (PrimeField)field;
				/* creating Public Key Point PAIR */					
				pubKeyFE_X = pf.newElement(new BigInteger(pubKeyXStr, 10));
				pubKeyFE_Y = pf.newElement(new BigInteger(pubKeyYStr, 10));					
				
			} else {					
				// Binary-field coordinates are hex octet strings, turned into bytes before
				// building field elements.
				pubKeyFE_X = field.newElement(octetString2ByteArray(pubKeyXStr));
				pubKeyFE_Y = field.newElement(octetString2ByteArray(pubKeyYStr));
			}
			
			// Both coordinates are turned back into BigIntegers because java.security.spec.ECPoint
			// holds affine BigInteger values.
			pubKeyFE = new ECPoint(pubKeyFE_X.toBigInteger(), pubKeyFE_Y.toBigInteger());	
		
			ECPublicKey publicKey = new ECPublicKey(ecdsaParams, pubKeyFE);
			this.publicKey_ = publicKey;		
			return;
		} catch (Exception e) {
			// Any failure while building the public key, including number-format errors in X or Y,
			// surfaces as MarshalException.
			throw new MarshalException("An error occured during Marshaling the ECDSAKeyValue");					
		}
   }
	private static boolean isMidTermInRange(int term, int degree) {
		// Middle terms must lie strictly between 0 and the degree. A term still at its initial
		// value of -1 is therefore rejected.
		return term > 0 && term < degree;
	}

	 /**
    * This method pads a 0 to the hex string, if the length is not even. Necessary, because the hex string may represent a slightly smaller number
    * that it should, e.g. 1 instead of 01. 
    * @param hexString the hex string to pad
    * @return the hex string with an even number of characters
    */
	private static String evenStringLength(String hexString) {
   	// Pads to whole octets. "abc" becomes "0abc", while "ab" is returned unchanged.
   	if ((hexString.length() % 2) != 0) {
   		hexString = "0" + hexString;
   	}
   	return hexString;
   }

	/* local helper method to obtain a child element */
	private static Element getChildElement(Element rootElement,
			String childDeclarationNS, String childDeclarationName, int occurence) {
		/* get a list of all descendant elements with the given name */
		NodeList xmldsigElementList = rootElement.getElementsByTagNameNS(childDeclarationNS, childDeclarationName);	
		if (xmldsigElementList.getLength() >= occurence) {
			// Occurrence is 1-based, so 1 selects item(0). The search covers all descendants, not
			// only direct children, so a lookup for "X" under BasePoint returns the first X
			// anywhere below it. Null means fewer matches than the requested occurrence.
			return (Element)xmldsigElementList.item(occurence -1); // subtract 1 because item numbering starts at 0
		} else {
			/* return a null pointer, no valid element in range found */
			return null;
		}
	}
	
	/* local helper method to obtain the first text node of a child element */
	private static String getChildElementText(Element rootElement,
			String childDeclarationNS, String childDeclarationName, int occurence) {
		
			Element targetElem = getChildElement(rootElement , childDeclarationNS, childDeclarationName, occurence);
				if (targetElem == null) {
					return null;
				}
				NodeList nl = targetElem.getChildNodes();
				Node nextNode;
				for (int i = 0; i < nl.getLength(); i++) {
					nextNode = nl.item(i);
					if (nextNode.getNodeType() == Node.TEXT_NODE) {
						// Only the first text child is returned. The result is null when the
						// element is missing or has no text child.
						return nextNode.getNodeValue();
					}
				}
				return null;
	}
	
	private static int[] octetString2IntArray(String octetStr) {		
		/* determine the output arrays length */
		int outputLength = octetStr.length()/2;
		// Bytes are packed little-endian into ints from the end of the string, four per int.
		// "0102030405" gives 5 bytes, so 2 ints: 0x02030405 and 0x01.
		int[] output = new int[ (outputLength/4) + ((outputLength % 4 != 0) ? 1 : 0)];
		for (int i = 0; i < outputLength; i++ ) {
			/* read the octets from the end of the string */
			int pos = octetStr.length() - (i+1) * 2;
			int outByte = Integer.parseInt(octetStr.substring(pos, pos+2),16);
			output[i/4] += (outByte & 0xFF)<< (i%4)*8;
		}
		return output;
	}
	
	private static byte[] octetString2ByteArray(String octetStr) {		
		/* determine the output arrays length */
		int outputLength = octetStr.length()/2;
		byte[] output = new byte[outputLength];
		for (int i = 0; i < outputLength; i++ ) {
			/* read the octets from the end of the string */
			int pos = octetStr.length() - (i+1) * 2;
			// Pairs of hex digits are read from the end of the string into a big-endian byte
			// array. "0a1b" gives {0x0a, 0x1b}. For an odd length, the leading single digit is not
			// read, so "abc" gives {0xbc}.
			output[outputLength-i-1] = (byte)Integer.parseInt(octetStr.substring(pos, pos+2), 16);
		}
		return output;
	}
}
