/*
 * SAX handler that turns each "node" element into an instance of the class named at construction,
 * filling it through String setters chosen by attribute name. It also records the result and
 * resultCode attributes of any "data" element. Nodes collect in document order for XmlParser to
 * return.
 */
package com.valtarix.mobietalkie.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** @class ReflectiveXmlHandler
 *  @brief 
 *   XML SAX Parser handler that uses reflection
 */
public final class ReflectiveXmlHandler extends DefaultHandler implements XmlResult{
	private String result;
	private String resultCode;
	private ArrayList nodes = new ArrayList();
	private String className = "";

	public ReflectiveXmlHandler(String className){
		this.className = className;
        Log.i("robin clas.getClass().getName() : ", this.className);
	}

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
	        result = attribs.getValue("result");
	        resultCode = attribs.getValue("resultCode");
	    }

        if(localName.equals("node")){
			try {
				Class clas = Class.forName(this.className);
				Method methods[] = clas.getMethods();
				String key = "";
				String value = "";
				String methodName = "", firstLetter = "";
				Object node = clas.newInstance();
				
				for(int i = 0; i < attribs.getLength(); i++){
					key = attribs.getLocalName(i);
					value = attribs.getValue(i);
					//generate setter function name
					firstLetter = key.substring(0, 1);
					// The setter name is "set" plus the attribute name with its first letter
					// upper-cased, so attribute "userName" calls setUserName(String).
					methodName = "set" + key.replaceFirst(firstLetter, firstLetter.toUpperCase());
					for(int methodIndex = 0; methodIndex < methods.length; methodIndex++){
						if(methods[methodIndex].getName().equals(methodName)){
							// If a method has a matching name but no single-String overload, this
							// line throws. Any such exception drops the whole node, since the node
							// is added only after every attribute is set.
							Method method = clas.getMethod(methodName, new Class[]{String.class});
							method.invoke(node, attribs.getValue(i));	
						}
					}
		        }
	           	this.nodes.add(node);
			} catch (Exception e) {
				e.printStackTrace();
			}

        }

	}


}
