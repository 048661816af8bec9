/*
 * Serves the JSP pages for managing OAuth2 client details under system/clientdetail. The list page
 * receives the mapping path and a request fragment generated by CTProcesser. The detail, update
 * and add pages each load ResourceServer rows and expose the first one as "resource". When no row
 * exists, the add page also creates and saves a local resource keyed by
 * ResourceServerConfig.RESOURCE_ID, so the other pages then have one to show.
 */
package bap.pp.strongbox.client.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.pp.strongbox.client.domain.ResourceServer;
import bap.pp.strongbox.security.oauth2.config.ResourceServerConfig;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**********************************************************************
 * 类描述：oauth2 client app
 *********************************************************************/
@Controller
@RequestMapping("system/clientdetail")
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ClientDetailController extends BaseController {

	// View names are built by prefixing this path, for example "system/clientDetail/list"; its
	// letter case differs from the URL mapping below.
	private String jspPath = "system/clientDetail/";
	private String requestMapping = "system/clientdetail";

	/**
	 * 列表
	 * @param map
	 * @return
	 */
	@RequestMapping(value = "list", method = RequestMethod.GET)
	public String list(Map<String, Object> map) {
		map.put("rm", requestMapping);
		//CT请求生成
		map.put("requestAttributeHtml",CTProcesser.generateRequestHtml());
		return jspPath + "list";
	}

	/**
	 * 详情
	 * @param map
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "detail/{id}", method = RequestMethod.GET)
	public String detail(Map<String, Object> map, @PathVariable("id") String id) {
		// The first ResourceServer row found is shown; with no rows, the view gets no "resource"
		// entry at all.
		List<ResourceServer> resourceList = baseDao.findByHql("from ResourceServer",new Object[]{});
		if(resourceList!=null && resourceList.size()>0){
			//如存在本地配置资源，只能配置一个本地资源
			map.put("resource", resourceList.get(0));
		}
		return jspPath + "detail";
	}

	/**
	 * 修改
	 * @param map
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "update/{id}", method = RequestMethod.GET)
	public String update(Map<String, Object> map, @PathVariable("id") String id) {
		// Same lookup as detail; only the first row is offered for editing.
		List<ResourceServer> resourceList = baseDao.findByHql("from ResourceServer",new Object[]{});
		if(resourceList!=null && resourceList.size()>0){
			//如存在本地配置资源，只能配置一个本地资源
			map.put("resource", resourceList.get(0));
		}
		return jspPath + "update";
	}

	/**
	 * 新增，无本地资源时自动创建
	 * @param map
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "add", method = RequestMethod.GET)
	public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
		List<ResourceServer> resourceList = baseDao.findByHql("from ResourceServer",new Object[]{});
		if(resourceList!=null && resourceList.size()>0){
			//如存在本地配置资源，只能配置一个本地资源
			map.put("resource", resourceList.get(0));
		}else{
            // Reached only when the table is empty; once this row is saved, later visits find it
            // and take the branch above instead.
            ResourceServer resource = new ResourceServer();
            resource.setName("本地资源");
            resource.setResourceKey(ResourceServerConfig.RESOURCE_ID);
            baseDao.save(resource);
            map.put("resource", resource);
        }
		return jspPath + "add";
	}

}
