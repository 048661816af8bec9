/*
 * Serves the page views for client details under system/clientdetail. Each handler fills the
 * Spring model map and returns a view name built from viewPrefix. The detail, update and add pages
 * put the first ResourceServer found through the inherited baseDao into the model as "resource".
 * add also creates and saves one when none exists, so later detail and update pages find it.
 */
package bap.pp.strongbox.client.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.pp.strongbox.client.domain.ResourceServer;
import bap.pp.strongbox.security.oauth2.common.OAuth2Constants;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("system/clientdetail")
public class ClientDetailViewController extends BaseController {
	/**
	 * View names resolve under this prefix; for example, list returns system/clientDetail/list.
	 * Unlike modulePath, which matches the request mapping, it spells clientDetail with a capital
	 * D.
	 */
	private String viewPrefix = "system/clientDetail/";

	private String modulePath = "system/clientdetail";

	@RequestMapping(value = "list", method = RequestMethod.GET)
	public String list(Map<String, Object> map) {
		// modulePath goes into the model as "rm" and the request attribute HTML from CTProcesser
		// as "requestAttributeHtml", for the list view.
		map.put("rm", modulePath);
		map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
		return viewPrefix + "list";
	}
	
	@RequestMapping(value = "detail/{id}", method = RequestMethod.GET)
	public String detail(Map<String, Object> map,@PathVariable("id") String id) {
		// Only the first row of the query is used; when there are none, "resource" is simply
		// absent from the model.
		List<ResourceServer> list = baseDao.findByHql("from ResourceServer");
		if (list != null && list.size() > 0) {
			map.put("resource", list.get(0));
		}
		return viewPrefix + "detail";
	}
	
	@RequestMapping(value = "update/{id}", method = RequestMethod.GET)
	public String update(Map<String, Object> map,@PathVariable("id") String id) {
		List<ResourceServer> list = baseDao.findByHql("from ResourceServer");
		if (list != null && list.size() > 0) {
			map.put("resource", list.get(0));
		}
		
		return viewPrefix + "update";
	}
	
	@RequestMapping(value = "add", method = RequestMethod.GET)
	public String add(Map<String, Object> map,@RequestParam(value="id",required=false) String id) {
		List<ResourceServer> list = baseDao.findByHql("from ResourceServer");
		if (list != null && list.size() > 0) {
			map.put("resource", list.get(0));
		}else{
			// no resource server yet: create the local one
			ResourceServer  res = new ResourceServer();
			// The new server gets OAuth2Constants.RESOURCE_KEY as its key. It is saved before
			// being put in the model, so it persists for later requests.
			res.setName("本地资源");
			res.setResourceKey(OAuth2Constants.RESOURCE_KEY);
			baseDao.save(res);
			map.put("resource", res);
		}
		return viewPrefix + "add";
	}

}
