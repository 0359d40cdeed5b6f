package com.valtarix.mobietalkie.util;

import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** @class XmlParser
 *  @brief 
 *   XML parsing code
 */
public final class XmlParser {
	private XmlResult resultHandler;


	/** @fn public XmlParser(InputSource inputSource, XmlResult result) 
	 *  @param inputSource The XML code
	 *  @param result pass in any class that implements XmlResult
	 */
	public XmlParser(InputSource inputSource, XmlResult result){
		try {
			//XMLReader XML Parser object
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

			// The handler is stored before parsing so the getters can reach it even when parsing
			// throws partway through.
			resultHandler = result;  
			xmlReader.setContentHandler(resultHandler);
			// do not resolve external entities; ignored if the parser does not support these features
			try {
				// These features stop the reader from fetching external entities. A reader that
				// rejects them throws, and that is swallowed so parsing still goes ahead.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception featureException) {
			}
			// Parsing runs inside the constructor, so the getters already hold whatever the
			// handler gathered once the object exists.
			xmlReader.parse(inputSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** @fn public String getResult()
	 *  @brief gets the XML parsed result.
	 */
	public final String getResult(){
		return resultHandler.getResult();
	}

	/** @fn public String getResultCode() 
	 *  @brief gets the XML parsed result code.
	 */
	public final String getResultCode(){
		return resultHandler.getResultCode();
	}

	/** @fn public ArrayList getNodes()
	 *  @brief gets the parsed XML nodes.
	 */
	public final ArrayList getNodes(){
		return resultHandler.getNodes();
	}

}
