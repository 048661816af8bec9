/*
 * Serves REST endpoints for resource records: delete by id, and two paged listings. Both listings
 * merge the request mappings stored in the servlet context under "restMapping" and "mapping" with
 * Resource rows of type 1. The managed listing pages the database rows and marks each one disabled
 * unless a mapping has the same path and request type. The plain listing pages the in-memory
 * mappings and replaces each one with its stored Resource where one exists. Failures are logged
 * and answered with status 500 and a message constant.
 */
package bap.pp.strongbox.resource.controller;

import bap.core.config.util.web.ServletContextHolder;
import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.common.service.ExceptionMessage;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 
 * 资源Controller
 * 
 *
 */
@Controller
@RequestMapping(value="/rest/system/resource")
public class ResourceRestController extends BaseController{
	
	@Autowired
	private ResourceService resourceService;
	
	
	/**
	 * 删除
	 */
	@RequestMapping(method=RequestMethod.DELETE)
	public ResponseEntity<String> delete(@RequestParam(name="ids",required=false) String ids[]) {
		// Ids are deleted one at a time in array order; a null or empty ids array deletes nothing
		// and still answers SUCCESS.
		try{
			if(ids!=null && ids.length>0){
				for(String id:ids){
					resourceService.deleteResource(id);
				}
			}
			return new ResponseEntity<String>(ExceptionMessage.SUCCESS, HttpStatus.OK);
		}catch(Exception e){
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
			// Only a ConstraintViolationException that is the direct cause gets the constraint
			// message; one nested deeper falls through to the generic runtime message.
			if(e.getCause() instanceof ConstraintViolationException){
				return new ResponseEntity<String>(ExceptionMessage.CONSTRAINT_VIOLATION_, HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * GET方法取得受管理的URL 管理状态
	 * @param page
	 */
	@RequestMapping(value="managed",method=RequestMethod.GET)
	public ResponseEntity<String> managed(Page page){
		try{
			List dbMapping = new ArrayList();
			// Both attributes must be set: ArrayList.addAll on a null list throws, which the catch
			// turns into a 500.
			dbMapping.addAll((List)ServletContextHolder.getServletContext().getAttribute("restMapping"));
			dbMapping.addAll((List)ServletContextHolder.getServletContext().getAttribute("mapping"));
			
			// The caller's condition is combined with the fixed " type=1 " clause; the resulting
			// statement replaces page.searchCondition and its params bind both the count query and
			// the page query.
			WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition,
					 " type=1 "  , new Object[] { });
			page.searchCondition = wrapper.getStatement();
			Object[] params = wrapper.getParams();
			
			page.total=baseDao.getCountByHql("select count(*) from Resource " + page.searchCondition , params);
			List listPage = new ArrayList();
			// With a zero count the page query is skipped and data stays an empty list.
			if(page.total.intValue()>0){
				List<Resource> resourceList=baseDao.pageByHql("from Resource " + page.searchCondition,page.page,page.pageSize,params);
				for(Resource resource:resourceList){
					Map record = new HashMap();
					// Null mapping entries are skipped; the first entry whose path matches and
					// whose non-empty requestType equals the resource's marks the row as enabled.
					for(Map map:(List<Map>)dbMapping){
						if(map==null){
							continue;
						}
						String path = (String) map.get("path");
						String requestType = (String) map.get("requestType");
						if(path.equals(resource.getPath()) && StringUtil.isNotEmpty(requestType) && StringUtil.isNotEmpty(resource.getRequestType()) && requestType.equals(resource.getRequestType())){
							record.put("path", resource.getPath());
							record.put("id", resource.getId());
							record.put("name", resource.getName());
							record.put("requestType", resource.getRequestType());
							record.put("disable", false);
							break;
						}
					}
					// An empty record means no mapping matched, so the row is built with disable
					// true; a matched resource whose own path is empty also ends up here.
					if(StringUtil.isEmpty((String)record.get("path"))){
						record.put("path", resource.getPath());
						record.put("id", resource.getId());
						record.put("name", resource.getName());
						record.put("requestType", resource.getRequestType());
						record.put("disable", true);
					}
					listPage.add(record);
				}
			}
			page.data=listPage;
			return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
		}catch(Exception e){
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);			
		}
	}
	/**
	 * 取得分页数据
	 * @param page
	 */
	@RequestMapping(method=RequestMethod.GET)
	public ResponseEntity<String> list(Page page){
		try{
			List dbMapping = new ArrayList();
			dbMapping.addAll((List)ServletContextHolder.getServletContext().getAttribute("restMapping"));
			dbMapping.addAll((List)ServletContextHolder.getServletContext().getAttribute("mapping"));
			
			List totalList = new ArrayList();
			
			// The condition is parsed as a JSON array and only its first element's searchVal is
			// used, as a substring filter on the mapping path; e.g. searchVal "user" keeps
			// "/rest/user/list".
			if(StringUtil.isNotEmpty(page.searchCondition) && !"[]".equals(page.searchCondition)){
				JSONArray array = new JSONArray(page.getSearchCondition());
				if (array != null && array.getJSONObject(0).get("searchVal")!=null && StringUtil.isNotEmpty(array.getJSONObject(0).get("searchVal").toString())) {
						for (Object o : dbMapping) {
							Map map = (Map) o;
							if (map != null
									&& map.get("path").toString().indexOf(array.getJSONObject(0).get("searchVal").toString()) >= 0) {
								totalList.add(map);
							}
						}
				}else{
					totalList.addAll(dbMapping);
				}
			}else{
				totalList.addAll(dbMapping);
			}
			
			page.total=totalList.size();
			
			List summaryList = new ArrayList();
			if(page.total.intValue()>0){
				// Pages count from 1: with pageSize 10 and page 3, a total of 40 gives 40-30=10>0,
				// so subList(20,30); a total of 25 gives -5, so subList(20,25).
				if(page.total-(page.pageSize*(page.page-1)+page.pageSize) >0){
					summaryList=totalList.subList(page.pageSize*(page.page-1), page.pageSize*(page.page-1)+page.pageSize);
				}else{
					summaryList=totalList.subList(page.pageSize*(page.page-1), page.total);
				}
			}
			
			List listPage = new ArrayList();
			Resource resource = null;
			for(Object o : summaryList){
				Map map = (Map)o;
				if(map==null){
					continue;
				}
				// A mapping with a requestType is matched on path and requestType; one without is
				// matched on path alone.
				if(StringUtil.isNotEmpty((String)map.get("requestType"))){
					resource=baseDao.getUniqueResultByHql("from Resource where path=? and requestType=? and type=1",  new Object[]{map.get("path").toString(),(String)map.get("requestType")});
				}else{
					resource=baseDao.getUniqueResultByHql("from Resource where path=? and type=1", new Object[]{map.get("path").toString()});
				}
				// A found resource replaces the mapping with its own path, id, name and
				// requestType; otherwise the raw mapping is returned unchanged.
				if(resource!=null && StringUtil.isNotEmpty(resource.getId())){
					Map record = new HashMap();
					record.put("path", resource.getPath());
					record.put("id", resource.getId());
					record.put("name", resource.getName());
					record.put("requestType", resource.getRequestType());
					listPage.add(record);
				}else{
					listPage.add(map);
				}
			}
			
			page.data=listPage;
			return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
		}catch(Exception e){
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);			
		}
	}

}
