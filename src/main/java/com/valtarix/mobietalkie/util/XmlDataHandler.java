/*
 * SAX handler that keeps the result and resultCode attributes of a "data" element and turns each
 * "node" element into a map from attribute local name to value, appended in document order.
 */
package com.valtarix.mobietalkie.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlDataHandler extends DefaultHandler implements XmlResult{
	
	private String result;
	private String resultCode;
	private ArrayList nodes = new ArrayList();
	

	public final String getResult(){
        return result;
	}
	
	public final String getResultCode(){
        return resultCode;
	}
	
	public final ArrayList getNodes(){
        return nodes;
	}

	final public void startElement(String namespaceURI, String localName, String qName, Attributes attribs) {

	    if(localName.equals("data")){                       
	        // getValue returns null for a missing attribute, and a later "data" element overwrites
	        // both fields.
	        result = attribs.getValue("result");
	        resultCode = attribs.getValue("resultCode");
	    }

        if(localName.equals("node")){
        	HashMap<String, String> nodeData = new HashMap<String, String>();
        	String key = "";
        	String value = "";
            for(int i = 0; i < attribs.getLength(); i++){
				key = attribs.getLocalName(i);
				value = attribs.getValue(i);
				nodeData.put(key, value);
            }
           	// A node with no attributes still adds an empty map.
           	this.nodes.add(nodeData);
        }

	}

}
