/*
 * Applies widget permissions to a Jsoup-parsed HTML page by hiding or disabling elements in place.
 * Each processDocument variant walks a widget list and decides, widget by widget, whether to hide
 * it or make it read-only. It finds the element by the widget's HTML id when it has one, and
 * otherwise by its name attribute. Hiding goes through filterHtmlElement with option "0" and then
 * replaceElement, and read-only goes through option "1" and then disableElement. Every step edits
 * the Document it was given and returns that same instance, so the returned reference and the
 * argument are interchangeable.
 */
package bap.pp.filter.api;

import bap.pp.core.access.domain.AccessWidget;
import bap.pp.core.widget.domain.Widget;

import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnalyseHtmlHelper extends BaseAnalyseHtmlHelper{

    /**
     * Widgets are matched to the lists by getId(), while elements are found by getWidgetId() or
     * getWidgetName(), so the lists must hold widget ids, not HTML ids. Both lists must be
     * non-null, because contains is called on them. Removal wins when an id is in both lists, and
     * a widget in neither list is left alone.
     */
    public static Document processDocument(Document doc, List<Widget> widgets,List<String> removeWidgetIds,List<String> readOnlyWidgetIds ){

        for(Widget widget: widgets){
            String widgetId = widget.getId();
            boolean isRemove = removeWidgetIds.contains(widgetId);
            boolean isReadOnly = readOnlyWidgetIds.contains(widgetId);
            if(!isRemove && !isReadOnly){
                continue;
            }
            String widgetHTMLId = widget.getWidgetId();
            if(isRemove){
                // Only a null HTML id falls back to the name, which may match several elements; a
                // non-null id is looked up as given.
                if(widgetHTMLId != null){
                    doc = removeElementById(doc, widgetHTMLId);
                }else{
                    doc = removeElementByName(doc,widget.getWidgetName());
                }
            }
            else{
                if(widgetHTMLId != null){
                    doc = readOnlyElementById(doc, widgetHTMLId);
                }else{
                    doc = readOnlyElementByName(doc,widget.getWidgetName());
                }
            }
        }

        return doc;
    }
    /**
     * Runs when widgetList has entries. Ids in authorizedWidgetIdList take the removal branch, and
     * ids only in readOnlyWidgetIdList take the read-only branch. When widgetList is null or
     * empty, the else branch removes every widget in allWidgetList.
     */
    public static Document processDocument(Document doc, List<Widget> widgetList,List<String> authorizedWidgetIdList,List<String> readOnlyWidgetIdList, List<Widget> allWidgetList ){

        if(widgetList!=null&&widgetList.size()>0){
            for(Widget widget: widgetList){
                String widgetId = widget.getId();
                boolean isAuthorized = authorizedWidgetIdList.contains(widgetId);
                boolean isReadOnly = readOnlyWidgetIdList.contains(widgetId);
                if(!isAuthorized && !isReadOnly){
                    continue;
                }
                String widgetHTMLId = widget.getWidgetId();
                if(isAuthorized){
                    if(widgetHTMLId != null){
                        doc = removeElementById(doc, widgetHTMLId);
                    }else{
                        doc = removeElementByName(doc,widget.getWidgetName());
                    }
                }
                else{
                    if(widgetHTMLId != null){
                        doc = readOnlyElementById(doc, widgetHTMLId);
                    }else{
                        doc = readOnlyElementByName(doc,widget.getWidgetName());
                    }
                }
            }
        }else{
            // Here the widget's HTML id decides the lookup directly, and getId() is not consulted.
            if(allWidgetList!=null&&allWidgetList.size()>0){
                for(Widget widget: allWidgetList){
                    String widgetId = widget.getWidgetId();
                    if(widgetId != null){
                        doc = removeElementById(doc, widgetId);
                    }else{
                        doc = removeElementByName(doc,widget.getWidgetName());
                    }
                }
            }
        }
        return doc;
    }

    /**
     * 考虑到权限和字段权限结合的场景，会存在字段为只读或隐藏的情况
     * （readOnlyWidgetIdList与removeWidgetIdList的冲突权限可以直接处理）
     * @param doc doc
     * @param allWidgetList
     * @param readOnlyWidgetIdList
     * @param removeWidgetIdList
     * @return doc
     */
    public static Document processDocumentByRight(Document doc, List<Widget> allWidgetList,List<String> readOnlyWidgetIdList, List<String> removeWidgetIdList, List<String> hasRightResultWidgetIdList ){
        // The action depends on each widget's rightMark. "1" uses the read-only and remove lists
        // independently. "2" makes a widget read-only unless hasRightResultWidgetIdList holds its
        // id. Any other mark, null included, removes a widget unless it is listed read-only or in
        // hasRightResultWidgetIdList. removeWidgetIdList is only consulted for mark "1".
        if(allWidgetList!=null&&allWidgetList.size()>0){
            for(Widget widget: allWidgetList){
                String widgetHTMLId = widget.getWidgetId();
                String rightMark = widget.getRightMark();
                /**
                 * 后台返回的字段权限情况：
                 * widgetRight 1:全部字段结果
                 * widgetRight 2:只显示有权限字段结果
                 * widgetRight 3:显示除无权限字段结果
                 */
                //存在右边权限结果集
                if("1".equals(rightMark)){
                    // These two checks are not exclusive. A widget in both lists is first disabled
                    // and then removed, so its element ends up hidden.
                    if(readOnlyWidgetIdList!=null&&readOnlyWidgetIdList.contains(widget.getId())){
                        if(widgetHTMLId != null){
                            doc = readOnlyElementById(doc, widgetHTMLId);
                        }else{
                            doc = readOnlyElementByName(doc,widget.getWidgetName());
                        }
                    }
                    if(removeWidgetIdList!=null&&removeWidgetIdList.contains(widget.getId())){
                        if(widgetHTMLId != null){
                            doc = removeElementById(doc, widgetHTMLId);
                        }else{
                            doc = removeElementByName(doc,widget.getWidgetName());
                        }
                    }
                }
                //只显示有权限字段结果集
                else if("2".equals(rightMark)){
                    /**
                     * 场景：
                     * case1:如果页面上存在相同name字段，则会出现只读和隐藏判断有冲突，为防止特殊需求，只读权限优先。
                     * widget v1 只读（字段权限，状态显示）
                     * widget v2 隐藏（字段权限，公式计算后才隐藏）
                     * case2:如果页面上存在相同name字段，并且其中一个权限不适用于限制返回结果集的规则，那么就直接将该权限放入只读集合
                     * widget v1 隐藏（字段权限，状态隐藏）
                     * widget v2 不做限制（字段权限，公式计算后才隐藏）
                     * case3:如果页面上存在相同name字段，并且某一个字段为隐藏，那么就需要遍历其他字段删除
                     * widget v1 隐藏
                     * widget v2 隐藏
                     */
                    if(readOnlyWidgetIdList!=null&&readOnlyWidgetIdList.contains(widget.getId())){
                        if(widgetHTMLId != null){
                            doc = readOnlyElementById(doc, widgetHTMLId);
                        }else{
                            doc = readOnlyElementByName(doc,widget.getWidgetName());
                        }
                    }
                    //不是当前权限校验规则内的结果集，说明上面已经处理过了
                    else if(hasRightResultWidgetIdList!=null&&hasRightResultWidgetIdList.contains(widget.getId())){
                        // Skips just this widget and leaves its element untouched; the loop
                        // continues with the next one.
                        continue;
                    }
                    //其他字段都为只读
                    else{
                        if(widgetHTMLId != null){
                            doc = readOnlyElementById(doc, widgetHTMLId);
                        }else{
                            doc = readOnlyElementByName(doc,widget.getWidgetName());
                        }
                    }
                }else{
                    // Reached for any mark other than "1" or "2", including a null mark. Example:
                    // mark "3" with the id in neither list goes to the final else and the element
                    // is removed.
                    if(readOnlyWidgetIdList!=null&&readOnlyWidgetIdList.contains(widget.getId())){
                        if(widgetHTMLId != null){
                            doc = readOnlyElementById(doc, widgetHTMLId);
                        }else{
                            doc = readOnlyElementByName(doc,widget.getWidgetName());
                        }
                    }
                    else if(hasRightResultWidgetIdList!=null&&hasRightResultWidgetIdList.contains(widget.getId())){
                        continue;
                    }else{
                        if(widgetHTMLId != null){
                            doc = removeElementById(doc, widgetHTMLId);
                        }else{
                            doc = removeElementByName(doc,widget.getWidgetName());
                        }
                    }
                }
            }
        }
        return doc;
    }

	/**
	 * 移除一个元素
	 * 
	 * @param doc
	 *            元素文档
	 * @param elementName
	 *            表单元素名
	 * @return 满足条件后的元素文档
	 */
	public static Document removeElementByName(Document doc, String elementName) {
		// Every element carrying this name is processed, and a name with no matches leaves the
		// page unchanged.
		Elements e = doc.getElementsByAttributeValue("name", elementName);
		filterHtmlElements(e, "0");

		return doc;
	}

	/**
	 * 移除一个元素
	 * 
	 * @param doc
	 * @param elementName
	 * @return
	 */
	public static Document removeElementById(Document doc, String elementName) {
		// getElementById yields the first element with that id, or null, and filterHtmlElement
		// ignores a null.
		Element e = doc.getElementById(elementName);
		filterHtmlElement(e, "0");

		return doc;
	}

	/**
	 * 设置元素只读
	 * 
	 * @param doc
	 * @param elementName
	 * @return
	 */
	public static Document readOnlyElementByName(Document doc,
                                                 String elementName) {
		Elements e = doc.getElementsByAttributeValue("name", elementName);
        filterHtmlElements(e, "1");

		return doc;
	}

	/**
	 * 设置元素只读
	 * 
	 * @param doc
	 * @param elementId
	 * @return
	 */
	public static Document readOnlyElementById(Document doc, String elementId) {
		Element e = doc.getElementById(elementId);
        filterHtmlElement(e, "1");

		return doc;
	}

    /**
     * 过滤元素
     *
     * @param list
     * @param option
     *            操作选项 0:移除 1：只读
     */
    public static void filterHtmlElements(Elements list, String option) {

        // Element.remove() detaches an element from the page but not from this Elements list, so
        // the iteration still reaches every match.
        for (Iterator<Element> iterator = list.iterator(); iterator.hasNext();) {
            Element element = iterator.next();
            filterHtmlElement(element, option);
        }
    }

    /**
     * A null element, or an option other than "0" or "1", does nothing.
     */
    public static void filterHtmlElement(Element e, String option) {
        if (e != null) {
            if ("0".equals(option)) {
                replaceElement(e);

            } else if ("1".equals(option)) {
                disableElement(e);
            }
        }
    }

    /**
     * 移除符合条件的表单
     */
    public static void replaceElement(Element e) {
        // Example with the default mask: a td is kept and its content becomes the mask text, while
        // an input is not in fieldNameSet and is removed from the page.
        String type = e.tagName();
        if (isButtonOrField(type)) {
            // Jsoup's text(...) replaces all of the element's children with this single text node.
            e.text(replaceText);
        }else{
            e.remove();
        }
    }

    /**
     * Like disableElement, except that textarea and text or password inputs get readonly instead
     * of disabled, so their values still show as editable-looking fields that cannot be changed.
     */
    public static void readOnlyElement(Element e) {
        String type = e.tagName().trim().toLowerCase();
        // onclick is set to an empty value rather than removed, so a handler cannot run even if
        // disabled is ignored.
        if("button".equals(type) || "select".equals(type)){
            e.attr("disabled", "true");
            e.attr("onclick", "");
        }else if("a".equals(type) || "img".equals(type)){
            stripEventAttributes(e);
        }else if ("textarea".equals(type)) {
            e.attr("readonly","readonly");
        } else if ("input".equals(type)) {
            String inputType = e.attr("type");
            // readonly has no effect on clickable input types, so these are disabled instead. Type
            // comparisons are case-sensitive, and an input with no type attribute reads as "" and
            // is left unchanged.
            boolean isClickable = "button".equals(inputType) || "checkbox".equals(inputType) || "radio".equals(inputType)
                    || "file".equals(inputType) || "reset".equals(inputType) || "submit".equals(inputType);
            if(!isClickable){
                if("text".equals(inputType) || "password".equals(inputType)){
                    e.attr("readonly","readonly");
                }else if("image".equals(inputType)){
                    stripEventAttributes(e);
                }
            }else{
                e.attr("disabled", "true");
            }
        }

    }

    /**
     * 禁用元素
     */
    public static void disableElement(Element e) {
        // Other tags, such as div or span, pass through every branch and are left unchanged.
        String type = e.tagName().trim().toLowerCase();
        if("button".equals(type) || "select".equals(type)){
            e.attr("disabled", "true");
            //无论按钮是什么类型，都清除其click事件
            e.attr("onclick", "");
        }else if("a".equals(type) || "img".equals(type)){
            stripEventAttributes(e);
        }else if ("textarea".equals(type)) {
            e.attr("disabled","true");
        } else if ("input".equals(type)) {
            // Jsoup's attr returns "" for a missing attribute, so an input without a type matches
            // no branch below and stays as it is.
            String inputType = e.attr("type");
            boolean isClickable = "button".equals(inputType) || "checkbox".equals(inputType) || "radio".equals(inputType)
                    || "file".equals(inputType) || "reset".equals(inputType) || "submit".equals(inputType);
            if(!isClickable){
                if("text".equals(inputType) || "password".equals(inputType)){
                    e.attr("disabled","true");
                }else if("image".equals(inputType)){
                    stripEventAttributes(e);
                }
            }else{
                e.attr("disabled", "true");
            }
        }
    }

    /**
     * Removes href and the focus, mouse and keyboard handlers so that a link or image can no
     * longer navigate or run script. Removing an attribute that is absent is a no-op.
     */
    private static void stripEventAttributes(Element element) {
        element.removeAttr("href");
        element.removeAttr("onfocus");
        element.removeAttr("onblur");
        element.removeAttr("onclick");
        element.removeAttr("ondblclick");
        element.removeAttr("onmousedown");
        element.removeAttr("onmouseup");
        element.removeAttr("onmouseover");
        element.removeAttr("onmousemove");
        element.removeAttr("onmouseout");
        element.removeAttr("onkeypress");
        element.removeAttr("onkeydown");
        element.removeAttr("onkeyup");
    }

    public static Document filterHtml(Document doc,
                                      List<AccessWidget> acessWidgetList) {
        return doc;
    }

    public static void main(String[] args) {
        String html = "" +
                "<tr><td>cccc</td></tr>";
        Document doc = Jsoup.parse(html);
        System.out.println(1);
    }

}
