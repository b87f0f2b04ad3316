package jp.selmetia.app.Selmetia0161.Util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list: a dict becomes a HashMap, an array an ArrayList, and any other
 * value (all data values are strings) its text. A file that cannot be read gives null.
 */
public class PlistParser {

    public Object parse(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag(); // <plist>
            parser.nextTag();
            return value(parser);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // The parser stands on the value's start tag and is left on its end tag.
    private Object value(XmlPullParser parser) throws Exception {
        if (parser.getName().equals("dict")) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String key = parser.nextText();
                parser.nextTag();
                dict.put(key, value(parser));
            }
            return dict;
        }
        if (parser.getName().equals("array")) {
            ArrayList<Object> array = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(value(parser));
            }
            return array;
        }
        return parser.nextText();
    }
}
