package com.valtarix.mobietalkie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valtarix.mobietalkie.database.entity.User;

import java.io.StringReader;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** Server replies as the app parses them: the data element and its nodes. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
	/**
	 * Feeds the string through a StringReader, so parsing needs no network.
	 */
	private static XmlParser parse(String xml, XmlResult handler) {
		return new XmlParser(new InputSource(new StringReader(xml)), handler);
	}

	@Test
	public void dataHandlerGivesResultCodeAndEachNodeAsMap() {
		// Two nodes: the first gives its attributes as a map, and the empty second node still
		// counts, as an empty map.
		XmlParser parser = parse("<data result=\"true\" resultCode=\"1\"><node ver=\"2.0\" path=\"http://h/a.apk\"/><node/></data>",
				new XmlDataHandler());
		assertEquals("true", parser.getResult());
		assertEquals("1", parser.getResultCode());
		assertEquals(2, parser.getNodes().size());
		assertEquals("2.0", ((HashMap) parser.getNodes().get(0)).get("ver"));
		assertEquals(0, ((HashMap) parser.getNodes().get(1)).size());
	}

	@Test
	public void reflectiveHandlerFillsUsersThroughTheirSetters() {
		// The unknown attribute is ignored without dropping the node, and userid stays the string
		// "7".
		XmlParser parser = parse("<data result=\"true\" resultCode=\"0\"><node userid=\"7\" username=\"anna\" nickname=\"Anna\" unknown=\"x\"/></data>",
				new ReflectiveXmlHandler(User.class.getName()));
		assertEquals("0", parser.getResultCode());
		User user = (User) parser.getNodes().get(0);
		assertEquals("7", user.getUserid());
		assertEquals("anna", user.getUsername());
		assertEquals("Anna", user.getNickname());
	}

	@Test
	public void nodeWhoseSetterTakesNoStringIsSkipped() {
		// User.setDistance takes an Activity, so a distance attribute drops the whole node.
		XmlParser parser = parse("<data result=\"true\"><node username=\"bob\" distance=\"3\"/><node username=\"cid\"/></data>",
				new ReflectiveXmlHandler(User.class.getName()));
		// Without a resultCode attribute the code is null, not an empty string.
		assertNull(parser.getResultCode());
		// Only the cid node survives, because the bob node carries distance.
		assertEquals(1, parser.getNodes().size());
		assertEquals("cid", ((User) parser.getNodes().get(0)).getUsername());
	}
}
