package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The languages the first run and the drawer offer (ru, es, et beside the default English) hold every
 * string and string array of res/values that is user text (not marked translatable="false"), arrays with as many items.
 */
public class TranslationsTest {

    /** name ("string/x", "string-array/y") -> item count (1 for a string) of the translatable names in res/values-suffix. */
    private static Map<String, Integer> names(String folder, boolean translatableOnly) throws Exception {
        Map<String, Integer> names = new TreeMap<>();
        File[] files = new File("src/main/res/" + folder).listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files)
            for (String type : new String[]{"string", "string-array"}) {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(type);
                for (int i = 0; i < list.getLength(); i++) {
                    Element element = (Element) list.item(i);
                    if (translatableOnly && "false".equals(element.getAttribute("translatable"))) continue;
                    names.put(type + "/" + element.getAttribute("name"), type.equals("string") ? 1 : element.getElementsByTagName("item").getLength());
                }
            }
        return names;
    }

    @Test
    public void everyLanguageHoldsEveryTranslatableName() throws Exception {
        Map<String, Integer> english = names("values", true);
        for (String language : new String[]{"ru", "es", "et"}) {
            Map<String, Integer> translated = names("values-" + language, false);
            translated.keySet().retainAll(english.keySet());
            assertEquals(language, english, translated);
        }
    }
}
