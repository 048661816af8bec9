/*
 * Spring MVC handlers under system/staff, most of which just return a JSP view name under
 * system/staff/ after filling the model. That model data can be Sex and Duty dropdown lists from
 * cacheable HQL queries, the logged-in user's staff id, or the configured default password. The
 * one handler that returns no view is the POST export, which streams an HSSF workbook built by
 * StaffService from the posted Page straight into the response as an .xls download.
 */
package bap.pp.core.staff.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.core.dao.cache.CacheContract;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.staff.service.StaffService;
import bap.pp.strongbox.security.config.CustomerSecurityUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

//声明controller
@Controller
//设置mapping地址
@RequestMapping("system/staff")
public class StaffController extends BaseController {

    /**
     * 管理页面JSP路径
     */
    private String jspPath = "system/staff/";

    /**
     * 访问本身的mapping地址，用于jsp二次请求
     */
    private String requestMapping = "system/staff";

    /**
     * 注入service
     */
    @Autowired
    private StaffService staffService;


    /**
     * 跳转查询列表
     */
    @RequestMapping(value = "list", method = RequestMethod.GET)
    public String list(Map<String, Object> map, HttpServletRequest request) {
        // "rm" lets the list page build follow-up request URLs back to this controller, and the
        // HTML produced by CTProcesser is handed to the page under requestAttributeHtml for
        // embedding.
        map.put("rm", requestMapping);
        //添加自定义参数
        map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
        //页径jsp
        return jspPath + "list";
    }


    /**
     * 跳转查询详情
     */
    @RequestMapping(value = "detail/{id}", method = RequestMethod.GET)
    public String detail(Map<String, Object> map, @PathVariable("id") String id) {
        return jspPath + "detail";
    }

    /**
     * 跳转编辑页面
     */
    @RequestMapping(value = "update/{id}", method = RequestMethod.GET)
    public String update(Map<String, Object> map, @PathVariable("id") String id) {
        // Both dropdowns come from cacheable HQL queries over every Sex and Duty row, so repeated
        // opens of the edit page can be served from the query cache.
        map.put("sexList", baseDao.findByHql(CacheContract.CACHEABLE, "from Sex"));
        map.put("dutyList", baseDao.findByHql(CacheContract.CACHEABLE, "from Duty"));
        return jspPath + "update";
    }


    /**
     * 跳转到当前用户信息修改页面
     */
    @RequestMapping(value = "updateSelf", method = RequestMethod.GET)
    public String updateSelf(Map<String, Object> map){

       // Precondition: the request must be authenticated with a CustomerSecurityUser principal
       // that has a staff attached, otherwise the cast throws ClassCastException or
       // getStaff().getId() throws NullPointerException.
       CustomerSecurityUser user= (CustomerSecurityUser) SecurityContextHolder. getContext().getAuthentication().getPrincipal();
        String staffId=user.getStaff().getId();
        // Only the id is passed, so the self-edit page loads the current user's own record rather
        // than one chosen by URL.
        map.put("id",staffId);
        map.put("sexList", baseDao.findByHql(CacheContract.CACHEABLE, "from Sex"));
        return jspPath + "updateSelf";
    }


    /**
     * 跳转到密码修改页面
     */
    @RequestMapping(value = "updatePwd", method = RequestMethod.GET)
    public String updatePwd(Map<String, Object> map){
        return jspPath + "updatePwd";
    }

    /**
     * 跳转到排序页面
     */
    @RequestMapping(value = "sort", method = RequestMethod.GET)
    public String sort() {
        return jspPath + "sort";
    }

    /**
     * 跳转到添加页面
     */
    @RequestMapping(value = "add", method = RequestMethod.GET)
    public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
        map.put("sexList", baseDao.findByHql(CacheContract.CACHEABLE, "from Sex"));
        map.put("dutyList", baseDao.findByHql(CacheContract.CACHEABLE, "from Duty"));
        // The page receives the plain configured value; a null or blank config falls back to the
        // built-in default, the same rule Staff.getDefaultPw applies before it encrypts.
        String defaultPw = ConfigItem.DefaultPw.getVal();
        if (defaultPw == null || defaultPw.trim().length() == 0) defaultPw = "666666";
        map.put("defaultPw", defaultPw);
        return jspPath + "add";
    }

    /**
     * 导出人员信息的Excel
     *
     * @throws UnsupportedEncodingException
     */
    @RequestMapping(value = "export_excel", method = RequestMethod.POST)
    public void export_excel(HttpServletResponse response, Page page) throws UnsupportedEncodingException {
        // Headers are set before the workbook is written, because writing to the output stream
        // commits the response and later header changes would be lost.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("APPLICATION/OCTET-STREAM");
        // The UTF-8 bytes of the name are reinterpreted as ISO-8859-1 so each byte passes through
        // the Latin-1 header unchanged and the browser can decode them back as UTF-8, followed by
        // an underscore, an eight-digit yyyyMMdd date and .xls.
        response.setHeader("Content-Disposition", "attach; filename=" + new String(new String("人员").getBytes("utf-8"), "iso-8859-1") + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xls");
        HSSFWorkbook book = this.staffService.exportExcel(page);
        try {
            book.write(response.getOutputStream());
        } catch (IOException e) {
            // A write failure is only logged and not rethrown, so the client may receive a
            // truncated file with no error status.
            LoggerBox.EXCEPTION_LOGGER.record("导出人员Excel出现错误", e);
        }
    }
}
