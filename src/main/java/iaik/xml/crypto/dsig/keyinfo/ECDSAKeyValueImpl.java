/*
 * Converts an ECDSA public key between the ECC library's key objects and an ECDSAKeyValue element
 * in the xmldsig-more namespace. marshal takes the key held in publicKey_ and writes
 * DomainParameters, either a NamedCurve URN or explicit field, curve and base point values,
 * followed by the PublicKey point. unmarshalStructures walks the same structure the other way: it
 * builds an ECCParameterSpec, creates the curve and the public point, and stores the resulting
 * ECPublicKey in publicKey_. Prime-field values are written in decimal and binary-field values as
 * even-length hex. The private helpers rebuild int and byte arrays from that hex.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ECDSA XMLdsig-more KeyValue implementation.
 *   
 */
public class ECDSAKeyValueImpl extends ECDSAKeyValueTypeImpl
{

  /**
   * Constant which indicates the prime field  
   */
  public static final int PRIMEFIELD_TYPE = 1;
  
  /**
   * Constant which indicates the binary field  
   */
  public static final int BINARYFIELD_TYPE = 2;
  
  /**
   * XML Schema instance namespace for the xsi:type attributes; marshal maps it to the prefix "xsi"
   * at its start and maps it to null again just before returning.
   */
  public static final String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Constructor which unmarshals a <code>ECDSAKeyValueType</code> 
   * from an <code>ECDSAKeyValueType</code> DOM node.
   * 
   * @param context a DOMCryptoContext containing additional parameters/namespace
   *                mappings for this marshalling
   * @param node the ECDSAKeyValueType DOM node,
   * @throws MarshalException if unmarshalling fails.
   * @throws NullPointerException if <code>context</code> is null.
   */
  public ECDSAKeyValueImpl(DOMCryptoContext context,Node node) 
    throws MarshalException
  {
    // Java requires the superclass call first, so the null check on context only runs after the
    // superclass constructor has received the node.
    super(node);
    if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null");
    }
    // The context has already been checked for null at this point.
    unmarshal(context);
  }

  /**
   * Constructor which creates a <code>ECDSAKeyValueType</code> 
   * from an <code>ECDSAPublicKey</code>.
   * 
   * @param ecdsaPublicKey an ECDSAPublicKey
   * @throws IllegalArgumentException if <code>ecdsaPublicKey</code> is 
   * not an <code>ECDSAPublicKey</code> 
   */
  public ECDSAKeyValueImpl(PublicKey ecdsaPublicKey) 
  {
    // The type check can only come after the required superclass call, so a non-ECDSA key is
    // rejected after the superclass constructor has run.
    super(ecdsaPublicKey);
    
    if (!(ecdsaPublicKey instanceof ECDSAPublicKey)) {
        throw new IllegalArgumentException("Argument 'ecdsaPublicKey' must be of type '"
                                           +ECDSAPublicKey.class.getName()
                                           +"'.");
    }
  }
  

  /**
   * Method getLocalName
   *
   * @return the local name of this XML Element
   */
  public String getLocalName() 
  {
    return "ECDSAKeyValue";
  }

  /**
   * Method getNamespace
   *
   * @return the namespace URI of this XML Element
   */
  public String getNamespace() 
  {
    return "http://www.w3.org/2001/04/xmldsig-more#";
  }

  /**
   * @throws MarshalException
   *   
   * @see iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueTypeImpl#
   * marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException
  {
    // Adds no attributes of its own; everything comes from the superclass.
    super.marshalAttributes(context, element);
    
  }

  /**
   * @throws MarshalException
   *   
   * @see iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueTypeImpl#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context,
                      Node parent,
                      Node nextSibling)
    throws MarshalException
  {
    
    // The superclass creates the ECDSAKeyValue element; DomainParameters (when there are
    // parameters) and then PublicKey are appended to it below, in that order.
    Node ecdsaKeyValueNode = super.marshal(context, parent, nextSibling);
    
    context.putNamespacePrefix(xsiNS,"xsi");  
    
    Document doc = DOMUtils.getOwnerDocument(parent);
    // Uses the prefix mapped to the xmldsig-more namespace, or the context's default prefix when
    // none is mapped; every child element name is qualified with it.
    String nsPrefix = context.getNamespacePrefix(getNamespace(),
      context.getDefaultNamespacePrefix());
    String ecdsaNS = getNamespace();

    // The PublicKey constructor guarantees this cast; after unmarshalling, publicKey_ holds the
    // ECPublicKey built in unmarshalStructures.
    ECDSAPublicKey ecdsaPublicKey = (ECDSAPublicKey)publicKey_;

    ECDSAParams ecdsaParams = ecdsaPublicKey.getParameter(); 

    // The field comes from the public point's curve, and its id chooses decimal or hex output for
    // every value below, including the PublicKey coordinates when no parameters are written.
    EllipticCurve curve = ecdsaPublicKey.getW().getCurve();
    Field field = curve.getField(); 
    int fieldId = field.getFieldId();
    Element domainParamsElem; 
    String curveNameOID;

      
    // Without parameters only the PublicKey element is written; unmarshalStructures rejects that
    // form because DomainParameters is missing.
    if(ecdsaParams!=null) { // may be null for implicit parameters
      // Create DomainParameter element
      domainParamsElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "DomainParameters"));
        
      curveNameOID = ecdsaParams.getOID();
      // A known OID is written as a NamedCurve URN and nothing else; all explicit values are
      // skipped.
      if(curveNameOID!=null) {
        Element namedCurveElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "NamedCurve"));
        Attr urnAttr = doc.createAttributeNS("", "URN");
        urnAttr.setValue("urn:oid:" + ecdsaParams.getOID());
        namedCurveElem.setAttributeNodeNS(urnAttr);
          
        domainParamsElem.appendChild(namedCurveElem);
          
        ecdsaKeyValueNode.appendChild(domainParamsElem);
      } else {
        Element explicitParamsElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "ExplicitParams"));
        
        Element fieldParamsElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "FieldParams"));
        
        // Field id 1 is prime and 2 is binary; any other id aborts marshalling.
        switch(fieldId) {
          case PRIMEFIELD_TYPE:
            Element p = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "P"));
            // The value of field.getSize() becomes P's text; unmarshalStructures parses P in base
            // 10.
            DOMUtils.addBigIntegerToElement(p, field.getSize());
            fieldParamsElem.appendChild(p);
            
            fieldParamsElem.setAttributeNS(xsiNS,"xsi:type","PrimeFieldParamsType");
            DOMUtils.createNSDeclAttribute(context,fieldParamsElem,xsiNS);
          break;
          
          case BINARYFIELD_TYPE:
            BinaryField binaryField = (BinaryField) field;
            int[] irredPoly = binaryField.getIrreduciblePolynomial();
            FieldElement irreducible = binaryField.newElement(irredPoly);
            
            int order = binaryField.getOrder(); 
            int[] coeffPositions = new int[3];
            
            // coeffCount starts at 2 to account for the x^m and constant terms. Each set bit found
            // between them is recorded, and the scan stops after three so the array cannot
            // overflow. Example: bits 3, 6 and 7 give {3,6,7} and a count of 5 (PnB); a single bit
            // 74 gives {74} and a count of 3 (TnB).
            int coeffCount = 2;
            // The scan covers bits 1 up to order-2.
            for(int i=1; i<order-1; i++)
              if(irreducible.testBit(i)) {
                coeffPositions[coeffCount-2] = i;
                if((++coeffCount) == 5) // keep coeffPositions[] no larger than 3 
                  break;
              }
            
            Element m;
            // A count of 3 means a trinomial and 5 a pentanomial. Any other count, such as 4,
            // leaves FieldParams without M or K children and without an xsi:type.
            switch(coeffCount) {
              case 3: { // TnB basis
                m = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "M"));
                DOMUtils.addTextToElement(m, Integer.toString(binaryField.getOrder(), 10));
                fieldParamsElem.appendChild(m);
                Element k = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "K"));
                DOMUtils.addTextToElement(k, Integer.toString(coeffPositions[0], 10));
                fieldParamsElem.appendChild(k);
                
                // mark the TnB basis type explicitly with an xsi:type attribute
                fieldParamsElem.setAttributeNS(xsiNS,"xsi:type","TnBFieldParamsType");
                DOMUtils.createNSDeclAttribute(context,fieldParamsElem,xsiNS);
              break;
              }
              case 5: { // PnB basis
                m = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "M"));
                DOMUtils.addTextToElement(m, Integer.toString(binaryField.getOrder(), 10));
                fieldParamsElem.appendChild(m);
                Element k1 = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "K1"));
                DOMUtils.addTextToElement(k1, Integer.toString(coeffPositions[0], 10));
                fieldParamsElem.appendChild(k1);
                Element k2 = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "K2"));
                DOMUtils.addTextToElement(k2, Integer.toString(coeffPositions[1], 10));
                fieldParamsElem.appendChild(k2);
                Element k3 = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "K3"));
                DOMUtils.addTextToElement(k3, Integer.toString(coeffPositions[2], 10));
                fieldParamsElem.appendChild(k3);
                
                // mark the PnB basis type explicitly with an xsi:type attribute
                fieldParamsElem.setAttributeNS(xsiNS,"xsi:type","PnBFieldParamsType");
                DOMUtils.createNSDeclAttribute(context,fieldParamsElem,xsiNS);
              
              break;
              }
              default: {
                break;
              }
            }
          break;
          
          default:
            throw new MarshalException("Field type not supported!");
        }
        explicitParamsElem.appendChild(fieldParamsElem);
          
        
        // In the prime case A and B are decimal; otherwise they are hex padded to an even length,
        // e.g. "abc" becomes "0abc", because octetString2IntArray reads the hex in digit pairs.
        Element curveParamsElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "CurveParams"));
        Element a = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "A"));
        a.setAttributeNS("", "Value", 
                          (fieldId == PRIMEFIELD_TYPE) ? 
                           curve.getA().toBigInt().toString(10)
                          : evenStringLength(curve.getA().toBigInt().toString(16)));
        curveParamsElem.appendChild(a);
          
        Element b = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "B"));
        b.setAttributeNS("", "Value", 
                          (fieldId == PRIMEFIELD_TYPE) ?
                            curve.getB().toBigInt().toString(10)
                           : evenStringLength(curve.getB().toBigInt().toString(16)));
        curveParamsElem.appendChild(b);
          
        // Seed is optional and written as padded hex; unmarshalStructures parses it back in base
        // 16.
        if(ecdsaParams.getS()!=null) { // may be null for under defined parameters
          Element seed = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "Seed"));
          seed.appendChild(doc.createTextNode(evenStringLength(ecdsaParams.getS().toString(16))));
          curveParamsElem.appendChild(seed);
        }
        explicitParamsElem.appendChild(curveParamsElem);
          
        
        Element basePointParamsElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "BasePointParams"));
        ECPoint basePoint = ecdsaParams.getG();
        // The base point is converted to affine coordinates. A point at infinity produces a
        // BasePoint element with no X or Y.
        AffineCoordinate baseCoordinate = (AffineCoordinate)basePoint.getCoordinates().toAffine();
          
        Element basePointElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "BasePoint"));  
        basePointParamsElem.appendChild(basePointElem);
        if(!basePoint.isInfinity()) {                          
          Element basePointXElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "X"));
          Element basePointYElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "Y"));
          basePointElem.appendChild(basePointXElem);
          basePointElem.appendChild(basePointYElem);

          basePointXElem.setAttributeNS("", "Value", 
                                        (fieldId == PRIMEFIELD_TYPE) ?
                                          baseCoordinate.getX().toBigInt().toString(10) 
                                         : evenStringLength(baseCoordinate.getX().toBigInt().toString(16)));
          // The xsi:type value is qualified with the xmldsig-more prefix, so it names a schema
          // type in that namespace.
          basePointXElem.setAttributeNS(xsiNS,"xsi:type",
                                                  (fieldId == PRIMEFIELD_TYPE) ?
                                                     getQualifiedName(nsPrefix,"PrimeFieldElemType") 
                                                  : getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
          DOMUtils.createNSDeclAttribute(context, basePointXElem, xsiNS);

          basePointYElem.setAttributeNS("", "Value",
                                        (fieldId == PRIMEFIELD_TYPE) ? 
                                           baseCoordinate.getY().toBigInt().toString(10) 
                                       : evenStringLength(baseCoordinate.getY().toBigInt().toString(16)));
          basePointYElem.setAttributeNS(xsiNS,"xsi:type",
                                                  (fieldId == PRIMEFIELD_TYPE) ?
                                                         getQualifiedName(nsPrefix,"PrimeFieldElemType") 
                                                  : getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
          DOMUtils.createNSDeclAttribute(context, basePointYElem, xsiNS);
        }
          
        // The Order text comes from getR(); the optional Cofactor text comes from getK().
        Element order = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "Order"));
        basePointParamsElem.appendChild(order);
        DOMUtils.addBigIntegerToElement(order, ecdsaParams.getR());
          
        if(ecdsaParams.getK()!=null) { // may be null for under defined parameters
          Element cofactor = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "Cofactor"));
          basePointParamsElem.appendChild(cofactor);
          DOMUtils.addBigIntegerToElement(cofactor, ecdsaParams.getK());
        }
        explicitParamsElem.appendChild(basePointParamsElem);
          
        domainParamsElem.appendChild(explicitParamsElem);
        ecdsaKeyValueNode.appendChild(domainParamsElem);
      }
    }
      
    // Create PublicKey element
    ECPoint w = ecdsaPublicKey.getW(); 
    // As with the base point, a public point at infinity yields an empty PublicKey element.
    AffineCoordinate coordinate = (AffineCoordinate)w.getCoordinates().toAffine();
    Element pkElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "PublicKey"));
    if(!w.isInfinity()) {
      Element xElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "X"));
      Element yElem = doc.createElementNS(ecdsaNS, getQualifiedName(nsPrefix, "Y"));
      xElem.setAttributeNS("", "Value", 
                           (fieldId == PRIMEFIELD_TYPE) ?
                             coordinate.getX().toBigInt().toString(10)
                           : evenStringLength(coordinate.getX().toBigInt().toString(16)));
      xElem.setAttributeNS(xsiNS,"xsi:type",
                                         (fieldId == PRIMEFIELD_TYPE) ?
                                               getQualifiedName(nsPrefix, "PrimeFieldElemType")
                                          : getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
      DOMUtils.createNSDeclAttribute(context, xElem, xsiNS);
        
      yElem.setAttributeNS("", "Value", 
                           (fieldId == PRIMEFIELD_TYPE) ?
                              coordinate.getY().toBigInt().toString(10) 
                           : evenStringLength(coordinate.getY().toBigInt().toString(16)));
      yElem.setAttributeNS(xsiNS,"xsi:type",
                                         (fieldId == PRIMEFIELD_TYPE) ?
                                                getQualifiedName(nsPrefix, "PrimeFieldElemType")
                                         : getQualifiedName(nsPrefix, "CharTwoFieldElemType"));
      DOMUtils.createNSDeclAttribute(context, yElem, xsiNS);
      pkElem.appendChild(xElem);
      pkElem.appendChild(yElem);
    }
    ecdsaKeyValueNode.appendChild(pkElem);
    // Removes the xsi mapping added at the start so it does not remain in the caller's context.
    context.putNamespacePrefix(xsiNS,null);
    return ecdsaKeyValueNode;
  }

  /**
   * Unmarshals ECDSA public key from DOM
   * 
   * @throws MarshalException
   *   
   */
  protected void unmarshalStructures(NodeList ecdsaKeyValueChildNodes, DOMCryptoContext context) 
    throws MarshalException
  {
    // With no child nodes the method returns early and publicKey_ is left unchanged.
    if(ecdsaKeyValueChildNodes==null)
      return;
    
    String ecdsaNS = getNamespace();
 
    ECPoint w = null;
    ECPoint g = null;
    BigInteger kValue = null;
    BigInteger rValue = null;
      
    // getChildElement searches all descendants, not just direct children, and returns the first
    // match in document order.
    Element domainParamsElement = getChildElement((Element)getNode(), ecdsaNS, "DomainParameters", 1);
    if(domainParamsElement == null) 
      throw new MarshalException("Domain parameters must not be implicit.");
      
    ECCParameterSpec eccParameterSpec;

    Element namedCurve = getChildElement(domainParamsElement, ecdsaNS, "NamedCurve", 1);
    if(namedCurve != null) {
      try {
  	    // substring(4) drops the first four characters of the URI path, meant to be the "oid:"
  	    // part of the "urn:oid:..." value that marshal writes, leaving the dotted OID for the
  	    // factory lookup.
  	    URI curveNameURN = new URI(namedCurve.getAttributeNS(null, "URN"));
        ECCParameterFactory eccParamFactory = ECCParameterFactory.getInstance();
  	    eccParameterSpec = eccParamFactory.getParameterByOID(curveNameURN.getPath().substring(4)); 
      } catch(URIException e1) {
        throw new MarshalException("Error when producing a URI from OID: ",e1);
      }
    } else {
      Element excplicitParamsElement = getChildElement(domainParamsElement, ecdsaNS, "ExplicitParams", 1);
      Element fieldParamsElement = getChildElement(excplicitParamsElement, ecdsaNS,"FieldParams", 1);
      Element curveParamsElement = getChildElement(excplicitParamsElement, ecdsaNS,"CurveParams", 1);
      Element basePointParamsElement = getChildElement(excplicitParamsElement, ecdsaNS,"BasePointParams", 1);
      
      context.getNamespacePrefix(ecdsaNS, null);
      
      // kinds of field parameters found so far
      final int FIELD_TYPE_NULL  =    0;
      final int FIELD_TYPE_PRIME  =   1;
      final int FIELD_TYPE_BINARY =   2;
      final int FIELD_TYPE_TNB    =   3;
      final int FIELD_TYPE_PNB    =   4;
      
      BigInteger p = null;
      int fieldParamsType = FIELD_TYPE_NULL;
      int m = -1;
      int k = -1;
      int k1 = -1;
      int k2 = -1;
      int k3 = -1;
        
      NodeList fieldParamsChildNodes = fieldParamsElement.getChildNodes();
      for(int i = 0; i < fieldParamsChildNodes.getLength(); i++) {
        Node nextNode = fieldParamsChildNodes.item(i);
        if(nextNode.getNodeType() != Node.ELEMENT_NODE) 
          continue;
          
        if(nextNode.getLocalName().equals("P")) {
          if(fieldParamsType!=FIELD_TYPE_NULL) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          fieldParamsType = FIELD_TYPE_PRIME;
          // The value is read from the first P descendant of FieldParams, not from nextNode
          // itself; the K readings below work the same way.
          p = new BigInteger(getChildElementText(fieldParamsElement, ecdsaNS, "P", 1), 10);
        } else
        if(nextNode.getLocalName().equals("M")) {
          if(fieldParamsType!=FIELD_TYPE_NULL) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          fieldParamsType = FIELD_TYPE_BINARY;
          m = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "M", 1));
        } else
        if(nextNode.getLocalName().equals("K")) {
          if(fieldParamsType!=FIELD_TYPE_BINARY) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          fieldParamsType = FIELD_TYPE_TNB;
          k = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K", 1));
        } else
        if(nextNode.getLocalName().equals("K1")) {
          if(fieldParamsType!=FIELD_TYPE_BINARY) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          fieldParamsType = FIELD_TYPE_PNB;
          k1 = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K1", 1));
        } else
        if(nextNode.getLocalName().equals("K2")) {
          if(fieldParamsType!=FIELD_TYPE_PNB) {
            throw new MarshalException("Illegal FieldParameters supplied"); 
          }
          // Staying in PNB lets K2 and K3 appear in either order after K1.
          fieldParamsType = FIELD_TYPE_PNB; // the k's can come alternately
          k2 = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K2", 1));
        } else
        if(nextNode.getLocalName().equals("K3")) {
          if(fieldParamsType!=FIELD_TYPE_PNB) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          fieldParamsType = FIELD_TYPE_PNB; 
          k3 = Integer.parseInt(getChildElementText(fieldParamsElement, ecdsaNS, "K3", 1));
        }
      }

      if(fieldParamsType == FIELD_TYPE_NULL) {
        throw new MarshalException("No valid FieldParams found!");
      }

      // For binary fields m must be positive and each coefficient must lie in 1..m-1. M alone
      // (state BINARY) goes to the PnB check, where k1..k3 are still -1, so it is rejected; a PnB
      // basis also needs all three of K1, K2 and K3.
      if(fieldParamsType != FIELD_TYPE_PRIME) {
        if(m <= 0) {
          throw new MarshalException("Illegal FieldParameters supplied");
        }
        if(fieldParamsType == FIELD_TYPE_TNB) {
          if(!isValidCoefficient(k, m)) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
        } else if(!isValidCoefficient(k1, m) || !isValidCoefficient(k2, m) 
                  || !isValidCoefficient(k3, m)) {
          throw new MarshalException("Illegal FieldParameters supplied");
        }
      }
        
      // read values from DOM structure
      Element aElem = getChildElement(curveParamsElement, ecdsaNS, "A", 1);
      String aStr = aElem.getAttributeNS(null, "Value");

      Element bElem = getChildElement(curveParamsElement, ecdsaNS, "B", 1);
      String bStr = bElem.getAttributeNS(null, "Value");
        
      String seedStr = getChildElementText(curveParamsElement, ecdsaNS, "Seed", 1);
      // the seed is written as a hex string
      BigInteger seed = seedStr != null ? new BigInteger(seedStr, 16) : null; // may be null for under defined parameters
        
      Element basePoint = getChildElement(basePointParamsElement, ecdsaNS, "BasePoint", 1);
      Element basePointXElem = getChildElement(basePoint, ecdsaNS, "X", 1);
      String basePointXStr = basePointXElem.getAttributeNS(null, "Value"); 
        
      Element basePointYElem = getChildElement(basePoint, ecdsaNS,"Y", 1);
      String basePointYStr = basePointYElem.getAttributeNS(null, "Value"); 
        
      // Order and Cofactor are parsed as decimal text; a missing Cofactor becomes null.
      String orderStr = getChildElementText(basePointParamsElement, ecdsaNS,"Order", 1);
      BigInteger order = new BigInteger(orderStr, 10);

      String cofactorStr = getChildElementText(basePointParamsElement, ecdsaNS, "Cofactor", 1); 
      BigInteger cofactor = cofactorStr != null ? new BigInteger(cofactorStr, 10) : null; // may be null for under defined parameters
          
      // Prime-field values are decimal, matching what marshal writes.
      if(fieldParamsType == FIELD_TYPE_PRIME) {
        BigInteger a = new BigInteger(aStr, 10);
        BigInteger b = new BigInteger(bStr, 10);
        BigInteger basePointX = new BigInteger(basePointXStr, 10);
        BigInteger basePointY = new BigInteger(basePointYStr, 10);
        
        eccParameterSpec = new ECCParameterSpec(p, cofactor, order, seed, null, a, b, basePointX, basePointY, null);
      } else { // binary field
        // Builds the reduction polynomial as a bit array in which exponent i sits in word i/32 at
        // bit i%32. Example: m=163 with k1=3, k2=6, k3=7 gives 6 words, word 5 = 1<<3 and word 0 =
        // 8+64+128+1 = 201.
        int[] irreducible = new int[m/32 + 1];
        if(fieldParamsType == FIELD_TYPE_TNB) {
          irreducible[m/32] = 1 << (m % 32);
          irreducible[k/32] += 1 << (k % 32);
          // Sets bit 0 for the constant term; every accepted coefficient is at least 1, so this
          // bit is still clear here.
          irreducible[0] ++;
        } else { // PnB basis
          irreducible[m/32] = 1 << (m % 32);
          irreducible[k3/32] += 1 << (k3 % 32);
          irreducible[k2/32] += 1 << (k2 % 32);
          irreducible[k1/32] += 1 << (k1 % 32);  
          irreducible[0] ++;
        }
                                  
        // Binary-field A, B and base point coordinates are hex strings, turned into little-endian
        // int words.
        eccParameterSpec = new ECCParameterSpec(irreducible, cofactor, order,
                                                octetString2IntArray(aStr),
                                                octetString2IntArray(bStr),
                                                octetString2IntArray(basePointXStr),
                                                octetString2IntArray(basePointYStr), null);
      }
    }
    
    // The PublicKey coordinates are read the same way for both the named and the explicit
    // parameter paths.
    Element publicKeyElement = getChildElement((Element)getNode(), ecdsaNS,"PublicKey", 1);
    Element publicKeyXElement = getChildElement(publicKeyElement, ecdsaNS,"X", 1);
    String publicKeyXStr = publicKeyXElement.getAttributeNS(null, "Value");
        
    Element publicKeyYElement = getChildElement(publicKeyElement, ecdsaNS,"Y", 1);
    String publicKeyYStr = publicKeyYElement.getAttributeNS(null, "Value");
    try {
     
      ECDSAParameter ecdsaParams = new ECDSAParameter(eccParameterSpec);
      ECGroupFactory ecGroupFactory = ECGroupFactory.getInstance();
      EllipticCurve eCurve = ecGroupFactory.getCurve(eccParameterSpec.getA(),eccParameterSpec.getB(),eccParameterSpec.getR(),1); 
      Field field = eCurve.getField();
      final int FIELD_TYPE_PRIME = 1; 
      final int FIELD_TYPE_CHAR_TWO = 2;
      // The coordinate format is chosen from the field of the spec's base point X value, compared
      // with the class constant for prime fields.
      int fieldElemType = (eccParameterSpec.getGx().getField().getFieldId() == PRIMEFIELD_TYPE)? FIELD_TYPE_PRIME : FIELD_TYPE_CHAR_TWO; 
      FieldElement publicKeyPointX;
      FieldElement publicKeyPointY;
      if(fieldElemType == FIELD_TYPE_PRIME) {  
        PrimeField pf = (PrimeField)field;
        publicKeyPointX = pf.newElement(new BigInteger(publicKeyXStr, 10));
        publicKeyPointY = pf.newElement(new BigInteger(publicKeyYStr, 10));
      } else {
        // Binary-field coordinates are parsed as big-endian bytes, e.g. "0abc" becomes {0x0a,
        // 0xbc}.
        publicKeyPointX = field.newElement(octetString2ByteArray(publicKeyXStr));
        publicKeyPointY = field.newElement(octetString2ByteArray(publicKeyYStr));
      }
      AffineCoordinate publicKeyPointCoordinate = new AffineCoordinate(publicKeyPointX, publicKeyPointY);
      ECPoint publicKeyPoint = eCurve.newPoint(publicKeyPointCoordinate);
      ECPublicKey publicKey = new ECPublicKey(ecdsaParams, publicKeyPoint);

      // set the ECDSA public key value object
      publicKey_ = publicKey;
   
    }catch(ECCException e) {
      // The ECCException is not attached as the cause of the MarshalException.
      throw new MarshalException("An error occured during Marshaling the ECDSAKeyValue");
    }  
  }

  /**
   * True only for 1..m-1; for example, with m=163 both 0 and 163 fail.
   */
  private static boolean isValidCoefficient(int k, int m)
  {
    return k > 0 && k < m;
  }

  /**
   * BigInteger.toString(16) adds no leading zero, so odd-length hex is padded on the left, e.g.
   * "f" becomes "0f"; even-length input is returned unchanged.
   */
  private static String evenStringLength(String longNumberStringHex)
  {
    if(longNumberStringHex.length() % 2 != 0)
      return "0" + longNumberStringHex;
    else
      return longNumberStringHex;
  }  

  /**
   * instanceNr is 1-based. The search uses getElementsByTagNameNS, so matches at any depth count,
   * and null is returned when fewer than instanceNr exist.
   */
  private static Element getChildElement(Element parentElement, String namespaceURI, String localName, int instanceNr) {
      NodeList elementList = parentElement.getElementsByTagNameNS(namespaceURI, localName);
      if(elementList.getLength() < instanceNr)
        return null;
      else
        return (Element) elementList.item(instanceNr-1);
  }
    
  /**
   * Returns the value of the first direct text-node child only. CDATA sections and any later text
   * nodes are ignored, and null is returned when the element or a text child is missing.
   */
  private static String getChildElementText(Element parentElement, String namespaceURI, String localName, int instanceNr) {
    Element elementObj = getChildElement(parentElement, namespaceURI, localName, instanceNr);
    if(elementObj == null)
      return null;
    NodeList elementChildNodes = elementObj.getChildNodes();
      
    for(int i = 0; i<elementChildNodes.getLength(); i++) {
      Node nextNode = elementChildNodes.item(i);
      if(nextNode.getNodeType() == Node.TEXT_NODE) {
        return nextNode.getNodeValue();         
      }
    }
    
    return null;
  }
   
  /**
   * Converts an octetString to an int array.
   */
  private static int[] octetString2IntArray(String osStr) { 
    // Reads hex digit pairs from the right end of the string. Byte n goes into word n/4, shifted
    // left by 8*(n%4). Example: "0abc" gives bytes 0xbc and 0x0a, so word 0 is 0x0abc. An
    // odd-length string loses its first digit, which is why marshal pads with evenStringLength.
    int outArrayLen = osStr.length() / 2; 
    int[] outArray = new int[outArrayLen / 4 + ((outArrayLen % 4 != 0) ? 1 : 0)]; 
    for(int byteCount = 0; byteCount < outArrayLen; byteCount++) {
      int oSStartPos = osStr.length() - ((byteCount+1)*2);
      int currentByte = Integer.parseInt(osStr.substring(oSStartPos, oSStartPos + 2), 16);  
      // A byte in position 3 of a word sets the top bits, so that int can be negative even though
      // the bit pattern is as intended.
      outArray[byteCount / 4] += (currentByte & 0xFF) << ((byteCount % 4) *  8); 
    }
    return outArray; 
  }
    
  private static byte[] octetString2ByteArray(String osStr) { 
    // Also reads digit pairs from the right, but stores them from the end of the array, which
    // gives a big-endian byte order.
    int outArrayLen = osStr.length() / 2; 
    byte[] outArray = new byte[outArrayLen];
    for(int byteCount = 0; byteCount < outArrayLen; byteCount++) {
      int oSStartPos = osStr.length() - ((byteCount+1)*2);
      outArray[outArrayLen - byteCount -1] = (byte)Integer.parseInt(osStr.substring(oSStartPos, oSStartPos + 2), 16);   
    }
    return outArray; 
  }
  
}
