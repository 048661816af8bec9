package bap.pp.core.access.service;

import bap.core.service.BaseService;
import bap.pp.core.access.domain.form.SaveAccessWidgetForm;

import java.util.List;

import logic.AccessWidgetLogic;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 访问组件查询Service组件
 * 
 */
@Service
public class AccessWidgetService extends BaseService{
	
	/**
	 * Holds the logic object; each method forwards its arguments unchanged and adds no checks, so
	 * null or empty keys reach the logic as given.
	 */
	@Autowired
	private AccessWidgetLogic accessWidgetLogic;
	
	/**
	 * 获取访问组件数据service
	 * @param accessWidgetId 访问组件key
	 * @return List<String> 访问组件service
	 */
	public List<String> getServiceCodeService(String accessWidgetId){
		return accessWidgetLogic.getServiceCodes(accessWidgetId);
	}
	/**
	 * 根据访问组件key获取访问组件json数据 service
	 * @param accessWidgetId 访问组件key
	 * @return String 访问组件json数据 service
	 */
	public String getServiceCodeJsonService(String accessWidgetId){
		return  accessWidgetLogic.getServiceCodeJson(accessWidgetId);
	}
	/**
	 * 根据accessWidgetKey查询相关json组件 service
	 * @return String 相关组件json
	 */
	public String getAccessWidgetJsonService(String nodeId,String searchWords,String domainPath,String domain) {
		return  accessWidgetLogic.getAccessWidgetJson(nodeId,searchWords,domainPath,domain);
	}
	/**
	 * 将树型结构数据存入数据库 service
	 * @param form 保存树型数据组件
	 */
	public void accessWidgetSaveService(SaveAccessWidgetForm form){
		accessWidgetLogic.saveAccessWidget(form);
	}

}
