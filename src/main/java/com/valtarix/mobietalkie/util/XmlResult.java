/*
 * Pairs a SAX ContentHandler with accessors, so XmlParser can read results from any handler.
 */
package com.valtarix.mobietalkie.util;

import java.util.ArrayList;

import org.xml.sax.ContentHandler;

public interface XmlResult extends ContentHandler{
	
	public String getResult(); 
	
	public String getResultCode();

	public ArrayList getNodes();

}
