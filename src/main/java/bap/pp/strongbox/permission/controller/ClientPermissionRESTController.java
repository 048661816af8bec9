/*
 * REST endpoints under rest/system/client/permission that read and change which interface
 * resources a client may call. The unpaged lookups, add and delete go through
 * ClientPermissionService. getResourcePage instead builds its own HQL against ClientPermission and
 * runs it through the baseDao inherited from BaseController. Each handler catches every exception,
 * logs it and answers 500 with a JSON body carrying the exception text. Add and delete answer 200
 * with statusCode 1000 on success, or 1001 when input is missing.
 */
package bap.pp.strongbox.permission.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.permission.service.ClientPermissionService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;

import java.util.List;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 客户端权限控制器
 */
@Controller
@RequestMapping("rest/system/client/permission")
public class ClientPermissionRESTController  extends BaseController{
	
	@Autowired
    private ClientPermissionService clientPermissionService;
	
	/**
	 * 根据客户端权限ID获取资源(无分页)
	 * 
	 * @param clientId
	 * @return
	 */
	@RequestMapping(value = "getResource", method = RequestMethod.GET)
	public ResponseEntity<String> getResource(@RequestParam(value = "clientId") String clientId) {
		try {
			List<Resource> resourceList = clientPermissionService.findResourcesByClient(clientId);
			// Only the id, name, requestType and path fields of each resource are written to the
			// JSON array.
			return new ResponseEntity<String>(new AliJSONUtil().toJson(resourceList,new String[] { "id","name","requestType","path" },true),HttpStatus.OK);
	    } catch (Exception e) {
	        JSONObject jsonObject = new JSONObject();
	        // statusCode carries the HttpStatus constant itself, and errorMessage carries the
	        // exception's toString, which includes its class name.
	        jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
	        LoggerBox.EXCEPTION_LOGGER.record("接口资源权限读取现错误。", e);
	        return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}
	
	/**
	 * 根据客户端权限ID获取资源(有分页)
	 * 
	 * @param clientId
	 * @param page
	 * @return
	 */
	@RequestMapping(value = "getResourcePage", method = RequestMethod.GET)
	public ResponseEntity<String> getResourcePage(
			@RequestParam(value = "clientId") String clientId,
			Page page) {
		try {
			// The search condition is combined with the client filter " cp.clientId=? " through
			// CTProcesser; the code below puts clientId in the first parameter slot, which relies
			// on that filter's placeholder being the first one in the resulting statement.
			WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition," cp.clientId=? ");
			page.searchCondition = statementWrapper.getStatement();
			Object[] params = statementWrapper.getParams();
			// Shift the parsed parameters one place right behind clientId, e.g. parsed params
			// ["a", "b"] become [clientId, "a", "b"]; with zero parsed params the array holds
			// clientId alone.
			Object[] resultParams = new Object[params.length + 1];
			resultParams[0] = clientId;
			for (int i = 1; i < resultParams.length; i++) {
				resultParams[i] = params[i-1];
			}
			// The count and page queries share the same condition and parameters, so total matches
			// the rows the page query can return.
			page.total = baseDao.getCountByHql("select count(*) from ClientPermission as cp "+page.getSearchCondition(), resultParams);
			// The page query runs only when the count is positive, and data is assigned only for a
			// non-empty page, so an empty result keeps whatever data the bound Page already held.
			if (page.total.intValue() > 0) {
				List<Resource> resourceList = baseDao.pageByHql("select resource from ClientPermission as cp "
								+ page.getSearchCondition(), page.page,page.pageSize, resultParams);
				if (resourceList != null && resourceList.size() > 0) {
					page.data = resourceList;
				}
			}
			return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
		} catch (Exception e) {
		    JSONObject jsonObject = new JSONObject();
	        jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
	        LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
	        return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}

	}
	
	
	/**
	 * 根据接口资源获取相关权限的软件列表（无分页）
	 * 
	 * @param resourceId
	 * @return
	 */
	@RequestMapping(value = "getClient", method = RequestMethod.GET)
	public ResponseEntity<String> getClient(@RequestParam(value = "resourceId") String resourceId) {
	    try {
	        List<ClientDetail> clientList = clientPermissionService.findClientDetailsByResource(resourceId);
	        // Each client detail is reduced to id, clientId, company and contacts.
	        return new ResponseEntity<String>(new AliJSONUtil().toJson(clientList,new String[] { "id","clientId","company","contacts" },true),HttpStatus.OK); 
	    } catch (Exception e) {
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
	        LoggerBox.EXCEPTION_LOGGER.record("接口资源权限读取现错误。", e);
	        return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}
	
	/**
	 * 赋值接口权限
	 * 
	 * @param clientId
	 * @param resourceIds
	 * @return
	 */
	@RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> add(@RequestParam(value = "clientId", required = false) String clientId,
            @RequestParam(value = "resourceIds", required = false) String[] resourceIds) {
		try {
			// Both a non-empty clientId and at least one resource ID are required; otherwise
			// nothing is written and the 1001 body still goes out with HTTP 200.
			if (resourceIds != null && resourceIds.length > 0 && StringUtil.isNotEmpty(clientId)) {
				clientPermissionService.addPermissions(clientId,resourceIds);
				return new ResponseEntity<String>("{\"statusCode\":\"1000\",\"errorMessage\":\"执行成功\"}", HttpStatus.OK);
			} else {
				return new ResponseEntity<String>("{\"statusCode\":\"1001\",\"errorMessage\":\"执行异常\"}", HttpStatus.OK);
			}
		} catch (Exception e) {
		    JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
            LoggerBox.EXCEPTION_LOGGER.record("接口资源权限赋值操作出现错误。", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * 删除接口权限
	 * 
	 * @param clientId
	 * @param resourceIds
	 * @return
	 */
	@RequestMapping(method = RequestMethod.DELETE)
    public ResponseEntity<String> delete(@RequestParam(value = "clientId", required = false) String clientId,
            @RequestParam(value = "resourceIds", required = false) String[] resourceIds) {
		try{
			// Same guard as add: removal runs only with a clientId and one or more resource IDs,
			// and a rejected request also gets HTTP 200 with 1001.
			if (resourceIds != null && resourceIds.length > 0 && StringUtil.isNotEmpty(clientId)) {
				clientPermissionService.removePermissions(clientId, resourceIds);
				return new ResponseEntity<String>("{\"statusCode\":\"1000\",\"errorMessage\":\"执行成功\"}", HttpStatus.OK);
			} else {
				return new ResponseEntity<String>("{\"statusCode\":\"1001\",\"errorMessage\":\"执行异常\"}", HttpStatus.OK);
			}
		}catch (Exception e) {
		    JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
            LoggerBox.EXCEPTION_LOGGER.record("接口资源权限删除操作出现错误。", e);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
