/*
 * Builds the whole property list as one string in memory, then writes it as UTF-8 to a private
 * file, replacing any earlier content. write wraps the header and footer around append, which
 * recurses: each Map becomes a dict and anything else a string element. Keys and values pass
 * through TextUtils.htmlEncode so markup characters in them stay text. An IOException ends the
 * write without being reported.
 */
package jp.selmetia.app.Selmetia0161.Util;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes a dict, nested dicts included, as an XML property list into the app's files dir.
 */
public class PlistWriter {

    public void write(Context context, Map<String, ?> dict, String fileName) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n");
        append(xml, dict);
        xml.append("</plist>\n");
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(xml.toString().getBytes("UTF-8"));
            fos.close();
        } catch (IOException e) {
        }
    }

    private void append(StringBuilder xml, Object value) {
        if (value instanceof Map) {
            xml.append("<dict>\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                xml.append("<key>").append(TextUtils.htmlEncode(String.valueOf(entry.getKey()))).append("</key>\n");
                append(xml, entry.getValue());
            }
            xml.append("</dict>\n");
        } else {
            // Numbers, booleans and lists all land here, so reading the file back with PlistParser
            // gives their String.valueOf text; a null value is written as the text null.
            xml.append("<string>").append(TextUtils.htmlEncode(String.valueOf(value))).append("</string>\n");
        }
    }
}
