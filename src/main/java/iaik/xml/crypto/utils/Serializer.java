package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class Serializer {

  /**
   * Character references for the escaped characters. &#xD;, &#xA; and &#x9; keep carriage return,
   * newline and tab from being changed by a parser's line-end and attribute-value normalisation.
   */
  private static final char[] CR_XD = {'&', '#', 'x', 'D', ';'}, CR_AMP = {
      '&', 'a', 'm', 'p', ';'}, CR_X9 = {'&', '#', 'x', '9', ';'}, CR_XA = {
      '&', '#', 'x', 'A', ';'}, CR_LT = {'&', 'l', 't', ';'}, CR_GT = {'&',
      'g', 't', ';'}, CR_QOUT = {'&', 'q', 'u', 'o', 't', ';'},

      PI_START = {'<', '?'}, PI_END = {'?', '>'},

      CD_START = {'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['},
      CD_END = {']', ']', '>'},

      CN_START = {'<', '!', '-', '-'}, CN_END = {'-', '-', '>'};

  NodeList nodeList_;
  OutputStream result_;
  Writer writer_;

  /**
   * Constructs a new <tt>Serializer</tt> which can be used to serialize a 
   * <tt>NodeList</tt> to a provided <tt>OutputStream</tt>.
   * @param nodeList the nodes to serialize
   * @param result the stream the UTF-8 encoded output is written to
   */
  public Serializer(NodeList nodeList, OutputStream result) {
    nodeList_ = nodeList;
    result_ = result;

    try {
      // "UTF8" is a Java charset alias, and every Java platform must support UTF-8, so this
      // exception is not expected in practice.
      writer_ = new OutputStreamWriter(result_, "UTF8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }

  public void serialize() throws IOException {
    for (int i = 0; i < nodeList_.getLength(); i++) {
      renderNode(nodeList_.item(i));
    }
    // The writer buffers, so output is not complete until this flush. The stream is flushed but
    // never closed; the caller keeps ownership of it.
    writer_.flush();
  }

  private void renderNode(Node node) throws IOException {
    // Document, document type and entity reference nodes match no case and produce no output.
    switch (node.getNodeType()) {

    case Node.ELEMENT_NODE:
      renderElement((Element) node);
      break;

    case Node.ATTRIBUTE_NODE:
      renderAttr((Attr) node);
      break;

    case Node.TEXT_NODE:
      renderText((Text) node);
      break;

    case Node.CDATA_SECTION_NODE:
      renderCData((CDATASection) node);
      break;

    case Node.COMMENT_NODE:
      renderComment((Comment) node);
      break;

    case Node.DOCUMENT_FRAGMENT_NODE:
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        renderNode(children.item(i));
      }
      break;

    case Node.PROCESSING_INSTRUCTION_NODE:
      renderProcessingInstruction((ProcessingInstruction) node);
      break;
    }
  }

  private void renderElement(Element element) throws IOException {
    // <
    writer_.write('<');
    // nodename
    writer_.write(element.getNodeName());
    // attributes
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      renderAttr((Attr) attributes.item(i));
    }

    NodeList children = element.getChildNodes();
    // An element without children is written in the short form, e.g. <a/>.
    if (children.getLength() > 0) {
      // >
      writer_.write('>');
      // children
      for (int i = 0; i < children.getLength(); i++) {
        renderNode(children.item(i));
      }
      // </nodename>
      writer_.write('<');
      writer_.write('/');
      writer_.write(element.getNodeName());
      writer_.write('>');
    } else {
      // />
      writer_.write('/');
      writer_.write('>');
    }
  }

  private void renderText(Text text) throws IOException {
    // get nodevalue
    String nodeValue = text.getNodeValue();
    if (nodeValue != null && nodeValue.length() > 0) {

      // escape special characters ( '<', '>', '&', '\r' )
      int lastEscapedPos = 0, specCount = 0;
      for (int i = 0; i < nodeValue.length(); i++) {
        char tmp = nodeValue.charAt(i);

        switch (tmp) {
        case '&':
          // write all characters up to now
          writer_.write(nodeValue, lastEscapedPos, specCount);
          // Skips past the escaped character itself, so it is not written twice.
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_AMP);
          break;
        case '<':
          // write all characters up to now
          writer_.write(nodeValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_LT);
          break;
        case '>':
          // write all characters up to now
          writer_.write(nodeValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_GT);
          break;
        // A literal carriage return would be turned into a newline by a parser's line-end
        // handling, so it is written as &#xD;.
        case '\r':
          // write all characters up to now
          writer_.write(nodeValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_XD);
          break;
        default:
          specCount++;
        }
      }

      // write the rest of the nodevalue
      if (specCount > 0)
        writer_.write(nodeValue, lastEscapedPos, specCount);
    }
  }

  private void renderCData(CDATASection cds) throws IOException {
    // get nodevalue
    String nodeValue = cds.getNodeValue();
    if (nodeValue != null && nodeValue.length() > 0) {

      int lastPos = 0, markPos = 0;
      writer_.write(CD_START);
      // A "]]>" inside the data would end the section early, so the section is closed after "]]"
      // and reopened before ">". Example "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>.
      while ((markPos = nodeValue.indexOf("]]>", lastPos)) != -1) {
        // split the section between "]]" and ">"
        markPos += 2;
        // write up to found "]]"
        writer_.write(nodeValue, lastPos, markPos - lastPos);
        // end, start
        writer_.write(CD_END);
        writer_.write(CD_START);

        // Searching resumes at '>', which cannot start another "]]>" match on its own.
        lastPos = markPos;
      }

      // write the rest of the nodevalue
      writer_.write(nodeValue, lastPos, nodeValue.length() - lastPos);
      // end
      writer_.write(CD_END);
    }
  }

  private void renderComment(Comment comment) throws IOException {
    // get nodevalue
    String nodeValue = comment.getNodeValue();
    if (nodeValue != null && nodeValue.length() > 0) {

      int lastPos = 0, markPos = 0;
      writer_.write(CN_START);
      // A "-->" in the text would end the comment, so a space is inserted after its first dash.
      // Example "a-->b" becomes <!--a- ->b-->.
      while ((markPos = nodeValue.indexOf("-->", lastPos)) != -1) {
        markPos++;
        // write up to the first '-' of the found "-->"
        writer_.write(nodeValue, lastPos, markPos - lastPos);
        // separate the dashes
        writer_.write(' ');

        lastPos = markPos;
      }

      // write the rest of the comment
      writer_.write(nodeValue, lastPos, nodeValue.length() - lastPos);
      // end
      writer_.write(CN_END);
    }

  }

  /**
   * The leading space separates the attribute from the element name or the previous attribute. The
   * same path is used for standalone attribute nodes.
   */
  private void renderAttr(Attr attr) throws IOException {
    writer_.write(' ');
    writer_.write(attr.getNodeName());
    writer_.write('=');
    writer_.write('\"');
    String attrValue = attr.getNodeValue();

    if (attrValue != null && attrValue.length() > 0) {

      // escape special characters ( '<', '>', '&', '"', '\r', '\n', '\t' )
      int lastEscapedPos = 0, specCount = 0;
      for (int i = 0; i < attrValue.length(); i++) {
        char tmp = attrValue.charAt(i);

        switch (tmp) {
        case '&':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_AMP);
          break;
        case '<':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_LT);
          break;
        case '>':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_GT);
          break;
        // Needed because the value is delimited with double quotes.
        case '"':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_QOUT);
          break;
        case '\r':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_XD);
          break;
        // Newline and tab are escaped only in attributes. Attribute-value normalisation would
        // otherwise turn them into spaces; in text content they are kept literally.
        case '\n':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_XA);
          break;
        case '\t':
          // write all characters up to here
          writer_.write(attrValue, lastEscapedPos, specCount);
          lastEscapedPos = lastEscapedPos + specCount + 1;
          specCount = 0;
          // write escaped char
          writer_.write(CR_X9);
          break;
        default:
          specCount++;
        }
      }

      // write the rest of the attrValue
      if (specCount > 0)
        writer_.write(attrValue, lastEscapedPos, specCount);
    }

    writer_.write('\"');
  }

  private void renderProcessingInstruction(ProcessingInstruction pi)
      throws IOException {
    writer_.write(PI_START);
    // target
    writer_.write(pi.getTarget());
    // data
    String data = pi.getData();
    // The separating space is written only when there is data, so an empty PI becomes <?target?>.
    if (data != null && data.length() > 0) {
      // separator
      writer_.write(' ');
      // write data, check for special chars
      for (int i = 0; i < data.length(); i++) {
        // Only carriage return is escaped in PI data.
        if (data.charAt(i) == '\r')
          writer_.write(CR_XD);
        else
          writer_.write(data.charAt(i));
      }
    }
    writer_.write(PI_END);

  }

}
