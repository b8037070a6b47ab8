package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only HMACOutputLength and converts it between HMACParameterSpec and an XML encoding.
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi {

	private int outputLength_;
	
	protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {
		// Any other spec type, including null, is rejected.
		if (paramSpec instanceof HMACParameterSpec) {
			HMACParameterSpec hmacParams = (HMACParameterSpec) paramSpec;
			outputLength_ = hmacParams.getOutputLength();
		} else {
			throw new InvalidParameterSpecException();
		}
	}

	protected void engineInit(byte[] params) throws IOException {
		InputStream xmlParams = new WrapInputStream(new ByteArrayInputStream(params), null);
		Document paramsDoc;
		try {
			paramsDoc = DOMUtils.parse(xmlParams, (String) null, (String) null, (XMLCryptoContext) null);
		} catch (ParserConfigurationException e) {
			throw new IOException("Failed to parse HMAC parameter. " + e.getMessage());
		} catch (SAXException e) {
			throw new IOException("Failed to parse HMAC parameter. " + e.getMessage());
		} catch (IOException e) {
			throw new IOException("Failed to parse HMAC parameter. " + e.getMessage());
		}
		// Exactly one HMACOutputLength element in the XML signature namespace is required; none or
		// several fail.
		NodeList olElems = paramsDoc.getElementsByTagNameNS(XMLSignature.XMLNS,
				"HMACOutputLength");
		if (olElems.getLength() == 1) {
			String value = DOMUtils.getAllTextFromChildren((Element) olElems.item(0));
			try {
				// Non-numeric text fails here; the value is not range-checked, so zero or negative
				// lengths pass.
				outputLength_ = new Integer(value).intValue();
			} catch (NumberFormatException e) {
				throw new IOException("Failed to parse HMAC parameter. " + e.getMessage());
			}
		} else {
			throw new IOException("Failed to parse HMAC parameter.");
		}
	}

	protected void engineInit(byte[] params, String format) throws IOException {
		// Only the format name XML is accepted, in any letter case.
		if ("XML".equalsIgnoreCase(format)) {
			engineInit(params);
		} else {
			throw new IOException("Encoding format '" + format + "' is not supported.");
		}
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		// HMACParameterSpec and any supertype of it, such as AlgorithmParameterSpec, match.
		if (paramSpec.isAssignableFrom(HMACParameterSpec.class)) {
			return new HMACParameterSpec(outputLength_);
		} else {
			throw new InvalidParameterSpecException();
		}
	}

	protected byte[] engineGetEncoded() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(bos, "UTF8");
		// For length 128 this writes one HMACOutputLength element in the signature namespace
		// holding 128, with no XML declaration.
		writer.write("<" + "HMACOutputLength" + " xmlns=\"" + XMLSignature.XMLNS + "\">"
				+ outputLength_ + "</" + "HMACOutputLength" + ">");
		// The writer buffers, so without this flush the byte array could be empty or partial.
		writer.flush();
		return bos.toByteArray();
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		if ("XML".equalsIgnoreCase(format)) {
			return engineGetEncoded();
		} else {
			throw new IOException("Encoding format '" + format + "' is not supported.");
		}
	}

	protected String engineToString() {
		return super.toString() + "OutputLength=" + outputLength_;
	}
	
	
}
