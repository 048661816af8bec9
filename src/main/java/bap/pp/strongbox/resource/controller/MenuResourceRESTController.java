/*
 * Exposes REST endpoints under /rest/menu for creating, updating, deleting, reordering and reading
 * menu Resource records, returning JSON strings inside ResponseEntity bodies. Writes and single
 * lookups go through the injected ResourceService, while the paged listing queries the inherited
 * baseDao directly with HQL built from the page's search condition. Every handler catches any
 * exception, logs it through LoggerBox and answers with an error body, mostly JSON with statusCode
 * and errorMessage, though lazyTree's is empty. Add and update share one rule: a resource with a
 * path but no request type is saved as GET.
 */
package bap.pp.strongbox.resource.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/rest/menu")
public class MenuResourceRESTController extends BaseController {

	/**
	 * Serves every endpoint except the paged listing, whose count and page queries go through
	 * baseDao.
	 */
	@Autowired
	private ResourceService resourceService;

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> add(Resource resource) {
		try {
			// Example: an empty requestType with path "/menu/list" becomes GET, but with an empty
			// path the request type stays empty.
			if (StringUtil.isEmpty(resource.getRequestType())&&StringUtil.isNotEmpty(resource.getPath())) {
				resource.setRequestType("GET");
			}
			// The service's return value is serialized whole by AliJSONUtil and sent with status
			// 200.
			return new ResponseEntity<String>(new AliJSONUtil().toJson(resourceService.addResource(resource)), HttpStatus.OK);
		} catch (Exception e) {
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			// The HttpStatus enum itself goes under statusCode, and e.toString() carries the
			// exception class name along with its message.
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误。", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 根据id删除对象
	 * 
	 * @param id
	 * @return String
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<String> delete(@PathVariable("id") String id) {
		// This 500 body is built up front and shared by the unexpected-result branch and the catch
		// block, which only replaces errorMessage.
		org.json.JSONObject jsonObject = new org.json.JSONObject();
		jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR);
		jsonObject.put("errorMessage", "");
		try {
			// Looked up first so that a missing id answers 404 with code 1003 and never reaches
			// deleteResource.
			Resource resource = resourceService.getById(id);
			if (resource != null) {
				int result = resourceService.deleteResource(id);// 删除对象
				if (result == 0) {// 执行成功
					return new ResponseEntity<String>("{\"statusCode\":\"1000\",\"errorMessage\":\"" + "执行成功" + "\"}", HttpStatus.OK);
				} else if (result == 1) {// 违反唯一约束
					return new ResponseEntity<String>("{\"statusCode\":\"1002\",\"errorMessage\":\"" + "违反唯一约束" + "\"}", HttpStatus.OK);
				} else {
					// Any result other than 0 or 1 falls back to the pre-filled 500 body, whose
					// errorMessage is still empty.
					return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
				}
			} else {
				return new ResponseEntity<String>("{\"statusCode\":\"1003\",\"errorMessage\":\"" + "对象或数据不存在" + "\"}", HttpStatus.NOT_FOUND);
			}
		} catch (Exception e) {
			// Only the direct cause is inspected, so a constraint violation wrapped one level
			// deeper reports e.toString() instead.
			if (e.getCause() instanceof ConstraintViolationException) {
				jsonObject.put("errorMessage", "ConstraintViolation");
			} else {
				jsonObject.put("errorMessage", e.toString());
			}
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 
	 * 功能描述：修改实体数据记录
	 * 
	 * @param resource
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.PUT)
	public ResponseEntity<String> update(Resource resource, @PathVariable("id") String id) {
		try {
			// As in add, GET applies only when a path is given and no request type was sent.
			if(StringUtil.isEmpty(resource.getRequestType())&&StringUtil.isNotEmpty(resource.getPath())){
				resource.setRequestType("GET");
			}
			// The body is whatever updateResource returns, rendered through its own toJSONString.
			return new ResponseEntity<String>(resourceService.updateResource(resource).toJSONString(), HttpStatus.OK);
		} catch (Exception e) {
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			// A Hibernate ObjectNotFoundException as the direct cause turns the reply into 404,
			// and that status is also written into the body; every other failure stays 500.
			if (e.getCause() instanceof ObjectNotFoundException) {
				status = HttpStatus.NOT_FOUND;
			}

			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("statusCode", status).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误。", e);
			return new ResponseEntity<String>(jsonObject.toString(), status);
		}
	}

	/**
	 * resource管理菜单 排序
	 * 
	 * @param ids
	 * @return
	 */
	@RequestMapping(value = "/sort", method = RequestMethod.PUT)
	public ResponseEntity<String> sort(@RequestParam(value = "ids", required = false) String[] ids) {
		// The failure body is prepared before the call, with errorMessage set to 1001, and is
		// returned unchanged on any exception.
		org.json.JSONObject jsonObject = new org.json.JSONObject();
		jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR);
		jsonObject.put("errorMessage", 1001);
		try {
			// ids is optional, so the service receives null when the parameter is absent.
			resourceService.updateOrder(ids);
			return new ResponseEntity<String>("{\"statusCode\":\"1000\",\"errorMessage\":\"" + "执行成功" + "\"}", HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/type", method = RequestMethod.GET)
	public ResponseEntity<String> listMenuTypeData() {
		try {
			// The service already produces a JSON string, which is passed through unchanged.
			return new ResponseEntity<String>(resourceService.getMenuTypesJson(), HttpStatus.OK);
		} catch (Exception e) {
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			// getMessage is used here, so an exception without a message leaves errorMessage out,
			// because org.json removes a key put with null.
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错。", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 获取动态分页数据
	 * 
	 * @param page
	 * @return String
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<String> listData(Page page) {
		try {
			// The client's searchCondition and the fixed condition for top-level type-0 rows go to
			// CTProcesser, which returns the HQL where text and its positional parameters.
			WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " pid is null and type=0 ");
			// Overwritten before both queries so that the count, the page query and the serialized
			// page all use the parsed statement with the same params.
			page.searchCondition = statementWrapper.getStatement();
			Object[] params = statementWrapper.getParams();

			page.total = baseDao.getCountByHql("select count(*) from Resource " + page.getSearchCondition(), params);
			// With zero matches no page query runs, and page.data keeps whatever the request
			// bound.
			if (page.total > 0) {
				List<Resource> data = new ArrayList<Resource>();
				// Rows come back in ascending orderCode, sliced by the page number and page size
				// bound from the request.
				List<Resource> resourceList = baseDao.pageByHql("from Resource " + page.searchCondition + " order by orderCode asc", page.getPage(), page.getPageSize(), params);
				for (Resource resource : resourceList) {
					// isParent is derived per row and is true only when childrenMenu is non-null
					// and non-empty, so a row without children is flagged false.
					if (resource.getChildrenMenu() != null && resource.getChildrenMenu().size() > 0) {
						resource.setIsParent(true);
					} else {
						resource.setIsParent(false);
					}
					data.add(resource);
				}
				page.data = data;
			}
			return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
		} catch (Exception e) {
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "children", method = RequestMethod.GET)
	public ResponseEntity<String> listChildren(@RequestParam(value = "id", required = false) String id) {
		try {
			// Only id, name, requestType, path and pid are serialized for each child, and a
			// missing id parameter reaches the service as null.
			return new ResponseEntity<String>(new AliJSONUtil().toJson(resourceService.findChildMenus(id), new String[] { "id", "name", "requestType", "path", "pid" }),
					HttpStatus.OK);
		} catch (Exception e) {
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.toString());
			LoggerBox.EXCEPTION_LOGGER.record("取得数据出错", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 
	 * 功能描述：取得一条实体数据
	 * 
	 * @param id
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.GET)
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			// If getById returns null, the toJSONString call throws inside the try, so the reply
			// is the 500 body rather than a 404.
			return new ResponseEntity<String>(resourceService.getById(id).toJSONString(), HttpStatus.OK);
		} catch (Exception e) {
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错。", e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "lazyTree", method = RequestMethod.POST)
	public ResponseEntity<String> lazyTree(@RequestParam(value = "id", required = false) String id, @RequestParam(value = "name", required = false) String name) {
		try {
			// Both id and name are optional and go to the service unchanged, and the service
			// builds the tree JSON.
			return new ResponseEntity<String>(resourceService.getTreeJson(id, name), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("菜单管理树加载出错", e);
			// Failures answer with an empty body, so clients get only the 500 status from this
			// endpoint.
			return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
