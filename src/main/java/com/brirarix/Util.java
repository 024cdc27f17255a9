package com.brirarix;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helpers shared by activities, fragments and the service.
 */
class Util {
    /**
     * Opens a new session over the app's database. Callers close it with getDatabase().close().
     */
    static DaoSession db(Context context) {
        return DaoMaster.newDevSession(context, "brirarix");
    }

    /**
     * Returns null when the text doesn't parse.
     */
    static Document parsexml(byte[] xml) {
        return parsexml(new ByteArrayInputStream(xml));
    }

    static Document parsexml(InputStream xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the preferences MotoActivity writes. Missing keys read as an empty string.
     */
    static String getstr(Context context, String key) {
        return context.getSharedPreferences("", Context.MODE_PRIVATE).getString(key, "");
    }
}
