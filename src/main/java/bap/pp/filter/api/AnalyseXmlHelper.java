/*
 * Applies the same widget permissions to a dom4j Document, using three passes over the tree
 * instead of editing per widget. First each public method sorts widgets into four lists: HTML ids
 * and names to hide, and HTML ids and names to make read-only. Next an AnalyseXmlVisitorForRemove
 * walks the tree and records the unique path of each matching element; only after the walk are
 * those nodes resolved and detached through replaceElement. Finally an
 * AnalyseXmlVisitorForReadOnly walks the remaining tree and adds readonly or disabled attributes
 * in place. An element is matched on its trimmed id attribute when it has one, and only otherwise
 * on its trimmed name.
 */
package bap.pp.filter.api;

import bap.pp.core.widget.domain.Widget;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.VisitorSupport;

public class AnalyseXmlHelper extends BaseAnalyseHtmlHelper{

    /**
     * The visitors are inner, non-static classes, so they need an enclosing instance; this shared
     * instance serves that purpose in the helper.new calls.
     */
    private static AnalyseXmlHelper helper = new AnalyseXmlHelper();

    /**
     * Unlike the HTML version, an id that is blank after trimming also falls back to the widget
     * name. Example: getWidgetId() returning "  " puts the widget's name in removeFieldNameList or
     * readOnlyFieldNameList.
     */
    public static Document processDocument(Document doc, List<Widget> widgets,List<String> removeWidgetIds,List<String> readOnlyWidgetIds ){
        //用于隐藏字段的htmlIdList
        List<String> removeWidgetIdList = new ArrayList<String>();
        //用于隐藏字段的fieldNameList
        List<String> removeFieldNameList = new ArrayList<String>();
        //用于设置只读字段的htmlIdList
        List<String> readOnlyWidgetIdList = new ArrayList<String>();
        List<String> readOnlyFieldNameList = new ArrayList<String>();

        for(Widget widget: widgets){
            String widgetId = widget.getId();
            // The else-if gives removal precedence, so a widget id in both lists is never added to
            // the read-only lists.
            if(removeWidgetIds.contains(widgetId)){
                String widgetHTMLId = widget.getWidgetId();
                if(widgetHTMLId != null && widgetHTMLId.trim().length() != 0){
                    removeWidgetIdList.add(widgetHTMLId);
                }else{
                    removeFieldNameList.add(widget.getWidgetName());
                }
            }else if(readOnlyWidgetIds.contains(widgetId)){
                String widgetHTMLId = widget.getWidgetId();
                if(widgetHTMLId != null && widgetHTMLId.trim().length() != 0){
                    readOnlyWidgetIdList.add(widgetHTMLId);
                }else{
                    readOnlyFieldNameList.add(widget.getWidgetName());
                }
            }else{
                continue;
            }
        }
        // accept visits this root element and then all of its descendants in document order, so a
        // parent's path is recorded before its children's.
        Element rootElement = doc.getRootElement();
        AnalyseXmlVisitorForRemove removeVisitor =  helper.new AnalyseXmlVisitorForRemove(removeWidgetIdList, removeFieldNameList);
        rootElement.accept(removeVisitor);
        List<String> removeNodePathList = removeVisitor.getNodePathList();

        //先收集待替换节点的信息，然后再统一进行替换
        List<Element> removeElementList = new ArrayList<Element>();
        List<Node> removeNodeList = new ArrayList<Node>();
        // All paths are resolved before the first node is detached, because a positional step such
        // as div[2] would point at a different node once an earlier sibling was gone.
        for(String path: removeNodePathList){
            Node removeNode = rootElement.selectSingleNode(path);
            removeElementList.add(removeNode.getParent());
            removeNodeList.add(removeNode);
        }
        // The two lists are filled in step and share indexes, so entry i of one is the parent of
        // entry i of the other.
        for(int i=0 ; i<removeElementList.size(); i++){
            replaceElement(removeElementList.get(i), removeNodeList.get(i));
        }
        // Read-only runs after removal, so it only touches elements that are still in the tree.
        AnalyseXmlVisitorForReadOnly readOnlyVisitor = helper.new AnalyseXmlVisitorForReadOnly(readOnlyWidgetIdList, readOnlyFieldNameList);
        rootElement.accept(readOnlyVisitor);
        return doc;
    }

    /**
     * Follows the same selection rules as the HTML variant with the same signature. The local
     * read-only list carries a trailing underscore because the parameter already uses that name.
     */
    public static Document processDocument(Document doc, List<Widget> widgetList,List<String> authorizedWidgetIdList,List<String> readOnlyWidgetIdList,List<Widget> allWidgetList){
        //用于隐藏字段的htmlIdList
        List<String> removeWidgetIdList = new ArrayList<String>();
        //用于隐藏字段的fieldNameList
        List<String> removeFieldNameList = new ArrayList<String>();
        //用于设置只读字段的htmlIdList
        List<String> readOnlyWidgetIdList_ = new ArrayList<String>();
        List<String> readOnlyFieldNameList = new ArrayList<String>();

        // Ids in authorizedWidgetIdList go to the removal lists, and those only in
        // readOnlyWidgetIdList go to the read-only lists.
        if(widgetList!=null&&widgetList.size()>0){
            for(Widget widget: widgetList){
                String widgetId = widget.getId();
                if(authorizedWidgetIdList.contains(widgetId)){
                    String widgetHTMLId = widget.getWidgetId();
                    if(widgetHTMLId != null && widgetHTMLId.trim().length() != 0){
                        removeWidgetIdList.add(widgetHTMLId);
                    }else{
                        removeFieldNameList.add(widget.getWidgetName());
                    }
                }else if(readOnlyWidgetIdList.contains(widgetId)){
                    String widgetHTMLId = widget.getWidgetId();
                    if(widgetHTMLId != null && widgetHTMLId.trim().length() != 0){
                        readOnlyWidgetIdList_.add(widgetHTMLId);
                    }else{
                        readOnlyFieldNameList.add(widget.getWidgetName());
                    }
                }else{
                    continue;
                }
            }
        }else{
            // In this fallback only a null HTML id falls back to the name, and a blank id is kept
            // as an id.
            if(allWidgetList!=null&&allWidgetList.size()>0){
                for(Widget widget: allWidgetList){
                    String widgetId = widget.getWidgetId();
                    if(widgetId != null){
                        removeWidgetIdList.add(widgetId);
                    }else{
                        removeFieldNameList.add(widget.getWidgetName());
                    }
                }
            }
        }
        // The same three passes as above: collect paths, then detach, then apply read-only.
        Element rootElement = doc.getRootElement();
        AnalyseXmlVisitorForRemove removeVisitor =  helper.new AnalyseXmlVisitorForRemove(removeWidgetIdList, removeFieldNameList);
        rootElement.accept(removeVisitor);
        List<String> removeNodePathList = removeVisitor.getNodePathList();

        //先收集待替换节点的信息，然后再统一进行替换
        List<Element> removeElementList = new ArrayList<Element>();
        List<Node> removeNodeList = new ArrayList<Node>();
        for(String path: removeNodePathList){
            Node removeNode = rootElement.selectSingleNode(path);
            removeElementList.add(removeNode.getParent());
            removeNodeList.add(removeNode);
        }
        for(int i=0 ; i<removeElementList.size(); i++){
            replaceElement(removeElementList.get(i), removeNodeList.get(i));
        }
        AnalyseXmlVisitorForReadOnly readOnlyVisitor = helper.new AnalyseXmlVisitorForReadOnly(readOnlyWidgetIdList_, readOnlyFieldNameList);
        rootElement.accept(readOnlyVisitor);
        return doc;
    }
  /*并权限结果集
   *
   */
    public static Document processDocumentByRight(Document doc, List<Widget> allWidgetList,List<String> readOnlyWidgetIdList, List<String> removeWidgetIdList, List<String> hasRightResultWidgetIdList ){
        List<String> removeFieldList = new ArrayList<String>();
        List<String> removeFieldNames = new ArrayList<String>();
        List<String> readOnlyFieldList = new ArrayList<String>();
        List<String> readOnlyFieldNames = new ArrayList<String>();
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
                    if("1".equals(rightMark)){
                        if(readOnlyWidgetIdList!=null&&readOnlyWidgetIdList.contains(widget.getId())){
                            if(widgetHTMLId != null){
                                readOnlyFieldList.add(widgetHTMLId);
                            }else{
                                readOnlyFieldNames.add(widget.getWidgetName());
                            }
                        }
                        if(removeWidgetIdList!=null&&removeWidgetIdList.contains(widget.getId())){
                            if(widgetHTMLId != null){
                                removeFieldList.add(widgetHTMLId);
                            }else{
                                removeFieldNames.add(widget.getWidgetName());
                            }
                        }
                    }else if("2".equals(rightMark)){
                        /**
                         * 场景：
                         * case1:如果页面上存在相同name字段，则会出现只读和隐藏判断有冲突，为防止特殊需求，只读权限优先。
                         * widget v1 只读（字段权限设计器配置）
                         * widget v2 隐藏
                         * case2:如果页面上存在相同name字段，并且其中一个权限不适用于限制返回结果集的规则，那么就直接将该权限放入只读集合
                         * widget v1 隐藏（字段权限设计器配置）
                         * widget v2 存在限制返回结果集的规则，并但页面中不存在
                         * case3:如果页面上存在相同name字段，并且某一个字段为隐藏，那么就需要遍历其他字段删除
                         * widget v1 隐藏
                         * widget v2 隐藏
                         */
                        if(readOnlyWidgetIdList!=null&&readOnlyWidgetIdList.contains(widget.getId())){
                            if(widgetHTMLId != null){
                                readOnlyFieldList.add(widgetHTMLId);
                            }else{
                                readOnlyFieldNames.add(widget.getWidgetName());
                            }
                        }
                        //不是当前权限校验规则内的结果集，说明上面已经处理过了
                        else if(hasRightResultWidgetIdList!=null&&hasRightResultWidgetIdList.contains(widget.getId())){

                        }
                        //其他字段都为只读
                        else{
                            if(widgetHTMLId != null){
                                readOnlyFieldList.add(widgetHTMLId);
                            }else{
                                readOnlyFieldNames.add(widget.getWidgetName());
                            }
                        }
                    }else{
                        if(readOnlyWidgetIdList!=null&&readOnlyWidgetIdList.contains(widget.getId())){
                            if(widgetHTMLId != null){
                                readOnlyFieldList.add(widgetHTMLId);
                            }else{
                                readOnlyFieldNames.add(widget.getWidgetName());
                            }
                        }
                        else if(hasRightResultWidgetIdList!=null&&hasRightResultWidgetIdList.contains(widget.getId())){

                        }else{
                            if(widgetHTMLId != null){
                                removeFieldList.add(widgetHTMLId);
                            }else{
                                removeFieldNames.add(widget.getWidgetName());
                            }
                        }
                    }
            }
        }
        // Removal is done before read-only, so an id in both resulting lists ends up removed.
        Element rootElement = doc.getRootElement();
        AnalyseXmlVisitorForRemove removeVisitor =  helper.new AnalyseXmlVisitorForRemove(removeFieldList, removeFieldNames);
        rootElement.accept(removeVisitor);
        List<String> removeNodePathList = removeVisitor.getNodePathList();

        //先收集待替换节点的信息，然后再统一进行替换
        List<Element> removeElementList = new ArrayList<Element>();
        List<Node> removeNodeList = new ArrayList<Node>();
        for(String path: removeNodePathList){
            Node removeNode = rootElement.selectSingleNode(path);
            removeElementList.add(removeNode.getParent());
            removeNodeList.add(removeNode);
        }
        for(int i=0 ; i<removeElementList.size(); i++){
            replaceElement(removeElementList.get(i), removeNodeList.get(i));
        }
        AnalyseXmlVisitorForReadOnly readOnlyVisitor = helper.new AnalyseXmlVisitorForReadOnly(readOnlyFieldList, readOnlyFieldNames);
        rootElement.accept(readOnlyVisitor);
        return doc;
    }


    /**
     * Removes the node from its parent. If the node's tag is in fieldNameSet, the mask text is
     * then appended at the end of the parent's content rather than where the node stood. Example:
     * removing a td from a tr adds the mask as the last text of the tr, while removing an input
     * adds nothing.
     */
    public static void replaceElement(Element parent, Node node){
        String filedName = node.getName();
        parent.remove(node);
        if(isButtonOrField(filedName)){
            parent.addText(replaceText);
        }
    }

    /**
     * Collects the unique paths of elements to hide, so that the caller can detach them after the
     * traversal has finished.
     */
    public class AnalyseXmlVisitorForRemove extends VisitorSupport{

        /**
         * Paths accumulate across visits and across calls to accept, so a reused visitor keeps its
         * earlier paths.
         */
        private List<String> nodePathList = new ArrayList<String>();
        private List<String> nameList = new ArrayList<String>();
        private List<String> idList = new ArrayList<String>();

        /**
         * Leaves both match lists empty, so the visitor records nothing until setIdList or
         * setNameList supply values.
         */
        public AnalyseXmlVisitorForRemove(){

        }
        /**
         * @param idList
         * @param nameList
         */
        public AnalyseXmlVisitorForRemove(List<String> idList, List<String> nameList) {
            super();
            // The caller's lists are stored by reference, not copied.
            this.idList = idList;
            this.nameList = nameList;
        }

        @Override
        public void visit(Element node) {
            // An element with an id attribute is judged only by its id. Example: an element with
            // id a and name f, checked with idList [] and nameList [f], is not recorded.
            Attribute idAttr = node.attribute("id");
            Attribute nameAttr = node.attribute("name");
            if(idAttr != null){
                String idValue = idAttr.getStringValue();
                if(idValue != null && idList.contains(idValue.trim())){
                    // getUniquePath adds position indexes where siblings share a name, which is
                    // why the paths must be resolved before any removal.
                    nodePathList.add(node.getUniquePath());
                }
            }else if(nameAttr != null){
                String nameValue = nameAttr.getStringValue();
                if(nameValue != null && nameList.contains(nameValue.trim())){
                    nodePathList.add(node.getUniquePath());
                }
            }
        }

        /**
         * @return the nodePathList
         */
        public List<String> getNodePathList() {
            return nodePathList;
        }

        /**
         * @param nodePathList the nodePathList to set
         */
        public void setNodePath(List<String> nodePathList) {
            this.nodePathList = nodePathList;
        }

        /**
         * @return the nameList
         */
        public List<String> getNameList() {
            return nameList;
        }

        /**
         * @param nameList the nameList to set
         */
        public void setNameList(List<String> nameList) {
            this.nameList = nameList;
        }

        /**
         * @return the idList
         */
        public List<String> getIdList() {
            return idList;
        }

        /**
         * @param idList the idList to set
         */
        public void setIdList(List<String> idList) {
            this.idList = idList;
        }

    }

    /**
     * Uses the same id-before-name matching as the removal visitor, but edits each matching
     * element's attributes immediately during the walk instead of recording paths.
     */
    public class AnalyseXmlVisitorForReadOnly extends VisitorSupport{

        private List<String> htmlReadOnlyIdList = new ArrayList<String>();
        private List<String> htmlReadOnlyNameList = new ArrayList<String>();

        public AnalyseXmlVisitorForReadOnly(){

        }
        /**
         * @param htmlReadOnlyIdList
         * @param htmlReadOnlyNameList
         */
        public AnalyseXmlVisitorForReadOnly(List<String> htmlReadOnlyIdList, List<String> htmlReadOnlyNameList) {
            super();
            this.htmlReadOnlyIdList = htmlReadOnlyIdList;
            this.htmlReadOnlyNameList = htmlReadOnlyNameList;
        }

        @Override
        public void visit(Element node) {
            Attribute idAttr = node.attribute("id");
            Attribute nameAttr = node.attribute("name");
            if(idAttr != null){
                String idValue = idAttr.getStringValue();
                if( idValue != null && htmlReadOnlyIdList.contains(idValue.trim())){
                    readOnlyElement(node);
                }
            }else if(nameAttr != null){
                String nameValue = nameAttr.getStringValue();
                if(nameValue != null && htmlReadOnlyNameList.contains(nameValue.trim())){
                    readOnlyElement(node);
                }
            }
        }

    }
    /**
     * @param element
     */
    public static void readOnlyElement(Element element) {
        String fieldName = element.getName().trim().toLowerCase();
        if ("button".equals(fieldName) || "select".equals(fieldName)) {
            element.addAttribute("disabled", "true");
        }else if("a".equals(fieldName) || "img".equals(fieldName)){
            stripEventAttributes(element);
        }else if ("textarea".equals(fieldName)) {
            if(element.isReadOnly()){
                //do nothing
            }else{
                element.addAttribute("readonly", "readonly");
            }
        }else if ("input".equals(fieldName)) {
            // attributeValue returns null when there is no type attribute, so such an input
            // matches no branch and is left unchanged. The comparisons are case-sensitive.
            String inputType = element.attributeValue("type");
            boolean isClickable = "button".equals(inputType) || "checkbox".equals(inputType) || "radio".equals(inputType)
                    || "file".equals(inputType) || "reset".equals(inputType) || "submit".equals(inputType);

            if(!isClickable){
                if("text".equals(inputType) || "password".equals(inputType)){
                    if(element.isReadOnly()){
                        //do nothing
                    }else{
                        element.addAttribute("readonly", "readonly");
                    }
                }else if("image".equals(inputType)){
                    stripEventAttributes(element);
                }
            }else{
                element.addAttribute("disabled", "true");
            }
        }
    }

    /**
     * dom4j's remove takes the Attribute object, so each attribute is looked up first and removed
     * only if it is present.
     */
    private static void stripEventAttributes(Element element) {
        Attribute href = element.attribute("href");
        Attribute onfocus = element.attribute("onfocus");
        Attribute onblur = element.attribute("onblur");
        Attribute onclick = element.attribute("onclick");
        Attribute ondbclick = element.attribute("ondblclick");
        Attribute onmousedown = element.attribute("onmousedown");
        Attribute onmouseup = element.attribute("onmouseup");
        Attribute onmouseover = element.attribute("onmouseover");
        Attribute onmousemove = element.attribute("onmousemove");
        Attribute onmouseout = element.attribute("onmouseout");
        Attribute onkeypress = element.attribute("onkeypress");
        Attribute onkeydown = element.attribute("onkeydown");
        Attribute onkeyup = element.attribute("onkeyup");
        if (href != null) {
            element.remove(href);
        }
        if (onfocus != null) {
            element.remove(onfocus);
        }
        if (onblur != null) {
            element.remove(onblur);
        }
        if (onclick != null) {
            element.remove(onclick);
        }
        if (ondbclick != null) {
            element.remove(ondbclick);
        }
        if (onmousedown != null) {
            element.remove(onmousedown);
        }
        if (onmouseup != null) {
            element.remove(onmouseup);
        }
        if (onmouseover != null) {
            element.remove(onmouseover);
        }
        if (onmousemove != null) {
            element.remove(onmousemove);
        }
        if (onmouseout != null) {
            element.remove(onmouseout);
        }
        if (onkeypress != null) {
            element.remove(onkeypress);
        }
        if (onkeydown != null) {
            element.remove(onkeydown);
        }
        if (onkeyup != null) {
            element.remove(onkeyup);
        }
    }
}
