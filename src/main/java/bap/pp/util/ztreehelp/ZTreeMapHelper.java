/*
 * Turns one ZTreeMap entity into a zTree node map by reading its node methods into fixed keys; a
 * LinkedHashMap keeps the keys in the order they are put.
 */
package bap.pp.util.ztreehelp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 将ZTreeMap实体转成zTree简单数据格式的节点
 * <br/>
 * 以ztreeDeptHelp、ztreeStaffHelp、ztreeRoleHelp三个bean注入（见ZTreeHelpConfig）
 */
public class ZTreeMapHelper<T extends ZTreeMap> {

	/**
	 * @param obj 节点实体
	 * @param contextPath 应用上下文路径，不为null时加在图标路径前
	 * @return id,pId,name,icon,nodeType,isParent,open
	 */
	public Map<String, Object> parseObjToMap(T obj, String contextPath) {
		Map<String, Object> node = new LinkedHashMap<String, Object>();
		node.put("id", obj.nodeId());
		node.put("pId", obj.nodePid());
		node.put("name", obj.nodeName());
		// With contextPath "/app" and nodeIcon "img/d.png" the icon becomes "/app/img/d.png"; with
		// a null contextPath it stays "img/d.png".
		node.put("icon", contextPath == null ? obj.nodeIcon() : contextPath + "/" + obj.nodeIcon());
		node.put("nodeType", obj.nodeType());
		node.put("isParent", obj.parentNode());
		node.put("open", obj.getOpen());
		return node;
	}
}
