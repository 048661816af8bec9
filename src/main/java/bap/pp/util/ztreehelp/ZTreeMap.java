package bap.pp.util.ztreehelp;

/**
 * 可作为zTree节点的实体
 */
public interface ZTreeMap {

	/** 节点的图标 */
	String nodeIcon();

	/** 节点的ID */
	String nodeId();

	/** 节点名字 */
	String nodeName();

	/** 上级节点的ID */
	String nodePid();

	/** 节点类型 */
	String nodeType();

	/** 是否ParentNode */
	boolean parentNode();

	/** 是否展开 */
	boolean getOpen();

	void setIsParent(Boolean isParent);
}
