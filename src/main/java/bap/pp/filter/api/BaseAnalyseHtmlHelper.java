/*
 * Holds what the HTML and XML helpers share: the mask text written where hidden content was, and
 * the set of tag names whose content is masked. replaceText is read from the WidgetReplaceText
 * config item once, when the class is initialized. Later configuration changes are not seen unless
 * the public field is reassigned.
 */
package bap.pp.filter.api;

import bap.pp.core.config.item.domain.ConfigItem;

import java.util.HashSet;
import java.util.Set;

public class BaseAnalyseHtmlHelper {

    public static String replaceText = getReplaceText();

    /**
     * A public, mutable set filled by an instance initializer of an anonymous HashSet subclass.
     * Every entry is lowercase, which isButtonOrField relies on.
     */
    public static Set<String> fieldNameSet = new HashSet<String>(){
        {
            add("abbr");
            add("acronym");
            add("address");
            add("applet");
            add("b");
            add("base");
            add("basefont");
            add("bdo");
            add("big");
            add("blockquote");
            add("caption");
            add("center");
            add("ote");
            add("code");
            add("col");
            add("colgroup");
            add("dd");
            add("del");
            add("dir");
            add("dfn");
            add("dl");
            add("dt");
            add("em");
            add("fieldset");
            add("font");
            add("h1");
            add("h2");
            add("h3");
            add("h4");
            add("h5");
            add("h6");
            add("hr");
            add("i");
            add("ins");
            add("isindex");
            add("kbd");
            add("label");
            add("legend");
            add("li");
            add("link");
            add("map");
            add("menu");
            add("object");
            add("ol");
            add("optgroup");
            add("p");
            add("param");
            add("pre");
            add("q");
            add("s");
            add("samp");
            add("small");
            add("strike");
            add("strong");
            add("sub");
            add("sup");
            add("span");
            add("table");
            add("tbody");
            add("td");
            add("tfoot");
            add("th");
            add("thead");
            add("title");
            add("tr");
            add("tt");
            add("u");
            add("ul");
            add("var");
        }
    };

    /**
     * Returns false for null and compares case-insensitively. Example: "TD" becomes "td" and
     * matches, while "input" does not.
     */
    public static boolean isButtonOrField(String fieldName) {
        boolean isMatch = false;
        if(fieldName != null){
            fieldName = fieldName.toLowerCase();
            isMatch = fieldNameSet.contains(fieldName);
        }
        return isMatch;
    }

    public static String getReplaceText() {
        String text = "******";
        // A null config value keeps the six-asterisk default; any non-null value replaces it.
        String configVal = ConfigItem.WidgetReplaceText.getVal();
        if(configVal != null){
            text = configVal.toString();
        }
        return text;
    }
}
