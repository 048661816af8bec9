/*
 * Serves REST endpoints under /rest/resource that compare stored Resource rows of type 1 against
 * the URL mappings kept in the servlet context under the attributes restMapping and mapping. The
 * bulk delete hands each id to ResourceService in turn. managed pages through the stored rows and
 * marks each one disabled when no mapping has the same path and request type. mappings pages
 * through the mapping list itself, filtered by a path fragment, and swaps each entry for its
 * stored row where one exists. Errors are logged through LoggerBox and returned as JSON code 1001,
 * or 1002 for a constraint violation during delete.
 */
package bap.pp.strongbox.resource.controller;

import bap.core.config.util.web.ServletContextHolder;
import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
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
 * 资源Controller
 *
 */
@Controller
@RequestMapping(value = "/rest/resource")
public class ResourceController extends BaseController {

    /**
     * Used only by delete; the two listing handlers query the baseDao inherited from
     * BaseController.
     */
    @Autowired
    private ResourceService resourceService;

    @RequestMapping(method = RequestMethod.DELETE)
    public ResponseEntity<String> delete(@RequestParam(name = "ids", required = false) String[] ids) {

        try {
            // A missing or empty ids parameter deletes nothing and still answers 1000 with 200.
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    // The return value of deleteResource is ignored here. Only an exception produces
                    // an error code, and it ends the loop at the failing id.
                    resourceService.deleteResource(id);
                }
            }
            return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
            // Only a ConstraintViolationException carried as the cause yields 1002; every other
            // failure yields 1001.
            if (e.getCause() instanceof ConstraintViolationException) {
                return new ResponseEntity<String>("{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            }
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * 取得已配置的资源，不在URL映射中的资源标记为禁用
     *
     * @param page
     * @return
     */
    @RequestMapping(value = "managed", method = RequestMethod.GET)
    public ResponseEntity<String> managed(Page page) {

        try {

            // Both servlet-context lists are copied into one new list, so this handler never
            // alters the shared attributes. Entries are read as maps with path and requestType
            // keys.
            List restMappings = new ArrayList();

            restMappings.addAll((List) ServletContextHolder.getServletContext().getAttribute("restMapping"));
            restMappings.addAll((List) ServletContextHolder.getServletContext().getAttribute("mapping"));
            // type=1 limits both the count and the page to resource rows, merged with the client's
            // search condition.
            WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.getSearchCondition(), " type=1 ");

            page.setSearchCondition(wrapper.getStatement());
            Object[] params = wrapper.getParams();
            page.setTotal(baseDao.getCountByHql("select count(*) from Resource " + page.getSearchCondition(), params));

            List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();

            // With no matching rows, data becomes an empty list.
            if (page.total > 0) {

                // No order is given, so row order across pages is left to the database.
                List<Resource> resources = baseDao.pageByHql("from Resource " + page.getSearchCondition(), page.page, page.pageSize, params);
                for (Resource resource : resources) {
                    Map<String, Object> record = new HashMap<String, Object>();
                    // Each row scans every mapping. A match needs an equal path and equal,
                    // non-empty request types on both sides, and the first match fills the record
                    // as enabled and stops the scan. E.g. a row with path /a and type POST matches
                    // {path /a, requestType POST} but not {path /a, requestType GET}.
                    for (Map<String, Object> map : (List<Map<String, Object>>) restMappings) {
                        if (map == null) {
                            continue;
                        }
                        String url = (String) map.get("path");
                        String type = (String) map.get("requestType");
                        if (url.equals(resource.getPath()) && StringUtil.isNotEmpty(type) && StringUtil.isNotEmpty(resource.getRequestType()) && type.equals(resource.getRequestType())) {

                            record.put("path", resource.getPath());
                            record.put("id", resource.getId());
                            record.put("name", resource.getName());
                            record.put("requestType", resource.getRequestType());
                            record.put("disable", false);
                            break;
                        }
                    }

                    // An empty record here means no mapping matched, so the row goes out with
                    // disable true. A row with no request type always ends up here.
                    if (StringUtil.isEmpty((String) record.get("path"))) {
                        record.put("path", resource.getPath());
                        record.put("id", resource.getId());
                        record.put("name", resource.getName());
                        record.put("requestType", resource.getRequestType());
                        record.put("disable", true);

                    }

                    newList.add(record);
                }
            }

            page.setData(newList);

            return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * 取得URL列表
     *
     * @param page
     * @return 200  OK
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<String> mappings(Page page) {
        try {

            // Same merge as in managed: both context lists are joined into a fresh list.
            List restMappings = new ArrayList();

            restMappings.addAll((List) ServletContextHolder.getServletContext().getAttribute("restMapping"));
            restMappings.addAll((List) ServletContextHolder.getServletContext().getAttribute("mapping"));
            List newRestMapping = new ArrayList();

            // The search condition is parsed as a JSON array, and only the first element's
            // searchVal is used. An empty condition or "[]" keeps every mapping.
            if (StringUtil.isNotEmpty(page.getSearchCondition()) && !page.getSearchCondition().equals("[]")) {
                JSONArray jsonArray = new JSONArray(page.getSearchCondition());
                // A missing or empty searchVal also keeps every mapping.
                if (jsonArray == null || jsonArray.getJSONObject(0).get("searchVal") == null || !StringUtil.isNotEmpty(jsonArray.getJSONObject(0).get("searchVal").toString())) {
                    newRestMapping.addAll(restMappings);
                } else {
                    for (Object obj : restMappings) {
                        Map<String, Object> record = (Map<String, Object>) obj;
                        if (record == null) {
                            continue;
                        }
                        String url = record.get("path").toString();
                        // This is a plain, case-sensitive substring test on the path; e.g.
                        // searchVal "user" keeps /rest/user/list.
                        if (url.indexOf(jsonArray.getJSONObject(0).get("searchVal").toString()) >= 0) {
                            newRestMapping.add(record);
                        }
                    }
                }
            } else {
                newRestMapping.addAll(restMappings);
            }

            // In the unfiltered branches, null entries are still counted here. They are dropped
            // only when the page is built below.
            page.setTotal(newRestMapping.size());


            List endNewList = new ArrayList();

            if (page.total > 0) {
                // Page numbers start at 1. With pageSize 10 and page 2, a total of 25 gives
                // 25-20=5>0, so entries 10 to 19 are taken. A total of 15 goes to the else branch
                // and takes entries 10 to 14. A page past the end makes the start exceed total,
                // subList throws, and the catch answers 1001.
                if (page.total - (page.pageSize * (page.page - 1) + page.pageSize) > 0) {
                    endNewList = newRestMapping.subList(page.pageSize * (page.page - 1), page.pageSize * (page.page - 1) + page.pageSize);
                } else {
                    endNewList = newRestMapping.subList(page.pageSize * (page.page - 1), page.total);
                }

            }

            List result = new ArrayList();
            for (Object obj : endNewList) {
                Map<String, Object> record = (Map<String, Object>) obj;
                if (record == null) {
                    continue;
                }
                // Each mapping on the page costs one query, always restricted to type 1. The
                // lookup uses path and request type when the mapping has a type, and path alone
                // otherwise.
                Resource resource = new Resource();

                if (StringUtil.isNotEmpty((String) record.get("requestType"))) {
                    resource = baseDao.getUniqueResultByHql("from Resource where path=? and requestType=? and type=1", record.get("path").toString(), (String) record.get("requestType"));
                } else {
                    resource = baseDao.getUniqueResultByHql("from Resource where path=? and type=1", record.get("path").toString());
                }

                // If no stored row with an id is found, the raw mapping map is returned as is.
                // Otherwise a new map holding only the stored path, id, name and requestType
                // replaces it, and any other keys of the mapping are dropped.
                if (resource == null || !StringUtil.isNotEmpty(resource.getId())) {
                    result.add(record);
                } else {
                    record = new HashMap<String, Object>();
                    record.put("path", resource.getPath());
                    record.put("id", resource.getId());
                    record.put("name", resource.getName());
                    record.put("requestType", resource.getRequestType());
                    result.add(record);
                }
            }

            page.setData(result);

            return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
