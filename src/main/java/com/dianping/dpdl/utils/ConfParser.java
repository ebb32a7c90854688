/*
 * Reads an XML configuration from the classpath with dom4j and builds a ConfigMetaData bound to
 * the given BeanFactory. Each writeDS child sets the single write datasource by name, each readDS
 * child adds a named read datasource with an integer rate, and other elements are ignored.
 */
package com.dianping.dpdl.utils;

import com.dianping.dpdl.manager.ConfigMetaData;
import com.dianping.dpdl.manager.DPDLException;

import java.net.URL;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.BeanFactory;
import org.xml.sax.SAXException;

public class ConfParser {
    private static final String readDS = "readDS";

    private static final String writeDS = "writeDS";

    private static final String name = "name";

    private static final String rate = "rate";

    public static ConfigMetaData classPathParse(String xmlNameOfClassPath, BeanFactory bf) throws DocumentException, DPDLException {
        SAXReader reader = new SAXReader();
        try {
            // Turns off external entity and external DTD loading so the configuration file cannot
            // pull in outside content.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ignored) {
            // a parser without these features keeps its defaults
        }
        // The name is resolved by this class's classloader, so it is a classpath-relative resource
        // path.
        URL confURL = ConfParser.class.getClassLoader().getResource(xmlNameOfClassPath);
        Document document = reader.read(confURL);
        Element root = document.getRootElement();
        ConfigMetaData config = new ConfigMetaData(bf);
        // Only direct children of the root are visited, and element names are matched
        // case-insensitively.
        for (Iterator ei = root.elementIterator(); ei.hasNext();) {
            Element el = (Element) ei.next();
            if (el.getName().equalsIgnoreCase(writeDS)) {
                // A non-null return from setWriteDS is treated as an earlier writeDS and aborts
                // parsing.
                if (config.setWriteDS(el.attributeValue(name)) != null) {
                    throw new DPDLException("to more writeDS for this config");
                }
            } else if (el.getName().equalsIgnoreCase(readDS)) {
                // A missing or non-numeric rate attribute makes parseInt throw
                // NumberFormatException.
                config.putReadDS(el.attributeValue(name), Integer.parseInt(el.attributeValue(rate)));
            }
        }
        return config;
    }

    public static void main(String[] args) throws DocumentException, DPDLException {
    }
}
