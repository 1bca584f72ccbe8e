package kd.bos.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Stand-in for the host platform's SAXReaderUtil; dom4j does the parsing.
 */
public class SAXReaderUtil {
    public static Document parseText(String text) throws DocumentException {
        return DocumentHelper.parseText(text);
    }
}
