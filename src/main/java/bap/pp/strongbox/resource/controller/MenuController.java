/*
 * Serves REST endpoints under /rest/menu for creating, updating, deleting, sorting and reading
 * menu Resource records. Writes and single reads go through ResourceService, while the paged
 * listing of top-level menus queries baseDao directly with HQL built from the page's search
 * condition. Each handler catches any exception, records it through LoggerBox and answers with a
 * JSON body carrying a code (1000 success, 1001 failure, 1002 constraint violation, 1003 not
 * found). The tree handler is the exception: on error it returns an empty body.
 */
package bap.pp.strongbox.resource.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.strongbox.resource.ResourceService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.util.StringUtil;
import bap.util.json.AliJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 菜单相关Controller
 */

@Controller
@RequestMapping(value = "/rest/menu")
public class MenuController extends BaseController {

    /**
     * Backs every handler except list, which reads through the baseDao inherited from
     * BaseController.
     */
    @Autowired
    private ResourceService resourceService;

    /**
     * 增加
     *
     * @param resource
     * @return 200  OK
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> save(Resource resource) {
        try {

            // A path with no request type is stored as a GET resource, while entries without a
            // path keep their empty request type; e.g. path "/a" with requestType "" is saved as
            // GET.
            if (StringUtil.isEmpty(resource.getRequestType()) && StringUtil.isNotEmpty(resource.getPath())) {
                resource.setRequestType("GET");
            }
            // The reply serializes whatever add returns, not the request-bound object, so it
            // reflects the stored state.
            resource = resourceService.add(resource);
            return new ResponseEntity<String>(new AliJSONUtil().toJson(resource), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误。", e);
            // Any failure, whatever its cause, gives code 1001 with status 500.
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<String> delete(@PathVariable("id") String id) {
        try {

            // A missing id returns code 1003 with 404 before any delete is attempted.
            Resource resource = resourceService.findById(id);
            if (resource == null) {
                return new ResponseEntity<>("{\"code\":\"1003\",\"msg\":\"对象或数据不存在\"}", HttpStatus.NOT_FOUND);
            } else {
                // deleteById reports its outcome as a number: 0 maps to success, 1 to the
                // constraint code 1002, and any other value to 1001. Every non-zero result answers
                // 500.
                int result = resourceService.deleteById(id);
                if (result == 0) {
                    return new ResponseEntity<>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
                } else if (result == 1) {
                    return new ResponseEntity<String>("{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}", HttpStatus.INTERNAL_SERVER_ERROR);
                } else {
                    return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
            // A constraint violation carried as the cause of the thrown exception also yields
            // 1002. One thrown directly, not as a cause, falls through to 1001.
            if (e.getCause() instanceof ConstraintViolationException) {
                return new ResponseEntity<String>("{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            }
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.PUT)
    public ResponseEntity<String> update(Resource resource, @PathVariable("id") String id) {
        try {

            // As in save, GET applies only when a path is given and no request type was sent.
            if (StringUtil.isEmpty(resource.getRequestType()) && StringUtil.isNotEmpty(resource.getPath())) {
                resource.setRequestType("GET");
            }

            // Unlike save, the reply is built with the entity's own toJSONString.
            resource = resourceService.update(resource);
            return new ResponseEntity<String>(resource.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
            // Only an ObjectNotFoundException carried as the cause turns the status into 404. The
            // body stays code 1001 either way.
            if (e.getCause() instanceof ObjectNotFoundException) {
                status = HttpStatus.NOT_FOUND;
            }
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误。", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", status);
        }

    }

    @RequestMapping(value = "/sort", method = RequestMethod.PUT)
    public ResponseEntity<String> sort(@RequestParam(value = "ids", required = false) String[] ids) {

        try {
            // ids is optional, so sort receives null when the parameter is missing. What is done
            // with that is left to the service.
            resourceService.sort(ids);
            return new ResponseEntity<String>("{\"code\":\"1000\",\"msg\":\"执行成功\"}", HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误。", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    @RequestMapping(value = "/type", method = RequestMethod.GET)
    public ResponseEntity<String> getTypes() {

        try {
            // getTypes already yields a string, which is passed through unchanged as the body.
            return new ResponseEntity<String>(resourceService.getTypes(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错。", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 取得顶级菜单的分页数据
     *
     * @param page
     * @return 200  OK
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<String> list(Page page) {
        try {


            // The base condition keeps rows with no parent and type 0, that is top-level menus.
            // parseWhere2Wrapper merges it with the client's search condition and returns the HQL
            // clause text plus positional params.
            WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.getSearchCondition(), " pid is null and type=0 ");

            // The condition is overwritten with the built clause, so the count query and the page
            // query below share the same text and params.
            page.setSearchCondition(wrapper.getStatement());
            Object[] params = wrapper.getParams();
            page.setTotal(baseDao.getCountByHql("select count(*) from Resource " + page.getSearchCondition(), params));

            // With zero matches the page query is skipped and data is left as it arrived on the
            // request-bound Page.
            if (page.getTotal() > 0) {
                List<Resource> resourcList = new ArrayList<Resource>();
                // orderCode ascending fixes the display order; page number and size come from the
                // request.
                List<Resource> resourceTemps = baseDao.pageByHql("from Resource " + page.getSearchCondition() + " order by orderCode asc", page.getPage(), page.getPageSize(), params);

                for (Resource resource : resourceTemps) {

                    // isParent is true only when at least one child exists; a null or empty child
                    // collection both count as no children.
                    if (resource.getChildrenMenu() != null && resource.getChildrenMenu().size() > 0) {
                        resource.setIsParent(true);
                    } else {
                        resource.setIsParent(false);
                    }

                    resourcList.add(resource);

                }

                page.setData(resourcList);
            }
            return new ResponseEntity<String>(page.toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "children", method = RequestMethod.GET)
    public ResponseEntity<String> children(@RequestParam(value = "id", required = false) String id) {
        try {

            // Only these five properties are written for each child; every other Resource property
            // is left out of the reply.
            String[] includes = new String[]{"id", "name", "requestType", "path", "pid"};

            // id is optional; how getChildren treats a null id is up to the service.
            return new ResponseEntity<String>(new AliJSONUtil().toJson(resourceService.getChildren(id), includes), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得数据出错", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    public ResponseEntity<String> get(@PathVariable("id") String id) {
        try {
            // Any failure in lookup or serialization, including a null result from findById, ends
            // in the catch and gives 1001 with 500.
            return new ResponseEntity<String>(resourceService.findById(id).toJSONString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错。", e);
            return new ResponseEntity<String>("{\"code\":\"1001\",\"msg\":\"执行异常\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 加载菜单管理树
     *
     * @param id
     * @param name
     * @return
     */
    @RequestMapping(value = "lazyTree", method = RequestMethod.POST)
    public ResponseEntity<String> lazyTree(@RequestParam(value = "id", required = false) String id, @RequestParam(value = "name", required = false) String name) {
        try {
            String result = resourceService.getLazyTree(id, name);
            return new ResponseEntity<String>(result, HttpStatus.OK);

        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("菜单管理树加载出错", e);
            // Unlike the other handlers, the error reply here has an empty body rather than a JSON
            // code.
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
