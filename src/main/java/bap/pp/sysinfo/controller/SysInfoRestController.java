/*
 * Exposes REST endpoints under /rest/sysInfo to read, save and reset the single system information
 * record, and to list online staff sessions. Save and reset first write through SysInfoService and
 * then copy the record into ServletContext attributes with refreshServletContext, so later readers
 * of those attributes see the new values. The refresh runs only after the service call returns
 * without throwing. The onLine endpoint reads principals from the StaffSessionRegistry bean and
 * has SysInfoService expand them into one map per session. Every handler catches exceptions, logs
 * them and answers with status 500.
 */
package bap.pp.sysinfo.controller;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachRowService;
import bap.pp.common.service.ExceptionMessage;
import bap.pp.strongbox.security.config.StaffSessionRegistry;
import bap.pp.sysinfo.domain.SystemInfo;
import bap.pp.sysinfo.service.SysInfoService;
import bap.util.json.AliJSONUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 系统信息操作 RestAPI
 */
@Controller
@RequestMapping("/rest/sysInfo")
public class SysInfoRestController extends BaseController {

	@Resource
	private SysInfoService sysInfoService;

	/**
	 * 取得系统信息
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<String> get() {
		try {
			SystemInfo sysInfo = sysInfoService.getSysInfo();
			// With no stored record the response is still 200, with an empty JSON object as the
			// body.
			if (sysInfo != null) {
				return new ResponseEntity<String>(sysInfo.toJSONString(), HttpStatus.OK);
			} else {
				JSONObject json = new JSONObject();
				return new ResponseEntity<String>(json.toString(), HttpStatus.OK);
			}
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错。", e);
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 保存或修改
	 *
	 * @param systemInfo
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> add(SystemInfo systemInfo) {
		try {
			// The save comes first, so if it throws, the context attributes keep their previous
			// values and the client gets 500.
			sysInfoService.saveOrUpdateSysInfo(systemInfo);
			refreshServletContext(ServletContextHolder.getServletContext(),systemInfo);
			return new ResponseEntity<String>(ExceptionMessage.SUCCESS, HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("系统信息操作出现错误。", e);
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 还原
	 */
	@RequestMapping(method = RequestMethod.DELETE)
	public ResponseEntity<String> delete() {
		try {
			// The context is reset to empty values only after the row is deleted; if the delete
			// throws, the attributes keep the stored values.
			sysInfoService.deleteSysInfo();
			// A new SystemInfo instance stands for the reset record, and the values of its getters
			// become the attribute values.
			refreshServletContext(ServletContextHolder.getServletContext(),new SystemInfo());
			return new ResponseEntity<String>(ExceptionMessage.SUCCESS, HttpStatus.OK);
		}  catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("还原系统信息操作出现错误。", e);
			return new ResponseEntity<String>(ExceptionMessage.RUNTIME_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Copies each displayed field of systemInfo into a ServletContext attribute whose name has a
	 * config prefix. Every call overwrites all of them, so callers must pass the full record
	 * rather than a partial one.
	 */
	public void refreshServletContext(ServletContext servletContext, SystemInfo systemInfo){
		servletContext.setAttribute("configId", systemInfo.getId());					//程序的id
		servletContext.setAttribute("configAddress", systemInfo.getAddress());//程序的地址
		servletContext.setAttribute("configCompany", systemInfo.getCompany());//程序的公司
		servletContext.setAttribute("configCopyright", systemInfo.getCopyRight());//程序的版权
		servletContext.setAttribute("configDescription", systemInfo.getDescription());//程序的说明
		servletContext.setAttribute("configFax", systemInfo.getFax());//程序的传真
		// The attachment service is fetched from the Spring context at call time. Attachments are
		// found by owning class, the field name "attach" and the record id.
		AttachRowService attachRowService=SpringContextHolder.getBean(AttachRowService.class);
		List<Attachment> fileList=attachRowService.getAttachmentList(SystemInfo.class,"attach",systemInfo.getId());
		// Only the first attachment's file name becomes the logo path. With no attachments the
		// attribute is set to an empty string rather than left at its old value, so a removed logo
		// is cleared.
		if(!CollectionUtils.isEmpty(fileList)){
			servletContext.setAttribute("configLogopath", fileList.get(0).getFileName());
		}else {
			servletContext.setAttribute("configLogopath",  "");
		}
		servletContext.setAttribute("configPhone", systemInfo.getPhone());//程序的电话
		servletContext.setAttribute("configPostcode", systemInfo.getPostCode());//程序的邮政编码
		servletContext.setAttribute("configRecordcode", systemInfo.getRecordCode());//程序的备案号
		servletContext.setAttribute("configSupport", systemInfo.getSupport());//程序的支持信息
		servletContext.setAttribute("configSysname", systemInfo.getName());//程序的名称

	}

	@GetMapping("onLine")
	public ResponseEntity<String> onLine(){
		// Defaults are set before the try so that the error response still carries a count of 0
		// and an empty data array.
		JSONObject json=new JSONObject();
		json.put("count",0);
		json.put("data",new String[0]);
		try {
			StaffSessionRegistry staffSessionRegistry = SpringContextHolder.getBean(StaffSessionRegistry.class);
			List<Object> principals = staffSessionRegistry.getAllPrincipals();
			List<Map<String, Object>> staffs = sysInfoService.getOnLineStaffs(principals);
			// staffCount is the number of distinct principals, while sessionCount is the number of
			// session rows, because the service emits one map per session. One staff member logged
			// in twice gives 1 and 2.
			json.put("staffCount", principals.size());
			json.put("sessionCount", staffs.size());
			AliJSONUtil aliJSONUtil=new AliJSONUtil();
			// The default empty data is replaced by the JSON that AliJSONUtil produces, and count
			// stays 0.
			json.put("data",aliJSONUtil.toJson(staffs));
			return new ResponseEntity<String>(json.toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("输出在线人数出现错误。", e);
			return new ResponseEntity<String>(json.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
