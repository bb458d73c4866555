package com.talmefen.service.notification;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/** Test host: Robolectric has no native Expat for android.util.Xml.parse, so the JDK's SAX parser does it. */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws org.xml.sax.SAXException {
        try {
            // A new JDK parser is made per call, namespace-unaware by the factory's default.
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (javax.xml.parsers.ParserConfigurationException | java.io.IOException e) {
            // Wrapped so callers see only the SAXException the real method declares.
            throw new org.xml.sax.SAXException(e);
        }
    }
}
