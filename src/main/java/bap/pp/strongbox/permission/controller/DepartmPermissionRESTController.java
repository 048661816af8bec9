/*
 * REST endpoints under rest/system/department/permission that read and assign the department a
 * staff member may access, both delegating to DepartmentPermissionService. Failures are logged and
 * answered with HTTP 500. The read answers with a fixed 1001 body, and the save with a JSON body
 * holding the numeric status 500 and the exception text.
 */
package bap.pp.strongbox.permission.controller;

import bap.core.logger.LoggerBox;
import bap.pp.core.department.domain.Department;
import bap.pp.strongbox.permission.service.DepartmentPermissionService;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 部门权限RESTController
 */
@Controller
@RequestMapping("rest/system/department/permission")
public class DepartmPermissionRESTController {
	
	@Autowired
	private DepartmentPermissionService permissionService;
	
	
	/**
	 * 根据员工Id获取相应的部门树
	 * 
	 * @param staffId
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<String> getDeptPermission(
    		@RequestParam( name = "staffId", required = true)String staffId) {
		
		try {
			// If the service gives back null, toJSONString throws here and the caller receives the
			// 1001 body with status 500 instead of a department's JSON.
			Department dept = permissionService.getAccessDeptByStaffId(staffId);
			return new ResponseEntity<String>(
					dept.toJSONString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门权限读取出错", e);
            return new ResponseEntity<String>(
            		"{\"statusCode\":\"1001\",\"errorMessage\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
        }

	}
	
	
	/**
	 * 为员工分配部门权限
	 * 
	 * @param staffId
	 * @param deptId
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> save(
    		@RequestParam(value = "staffId", required = true)String staffId, 
    		@RequestParam(value = "deptId", required = true)String deptId) {
		try {
			// Both parameters are marked required, so Spring rejects a request lacking either one
			// before this method runs.
			permissionService.saveStaffAccessDept(staffId, deptId);
			return new ResponseEntity<String>(
            		"{\"statusCode\":\"1000\",\"errorMessage\":\"执行成功\"}",
					HttpStatus.OK);
        } catch (Exception e) { 
            JSONObject jsonObject = new JSONObject();
            // value() stores the number 500 here rather than the HttpStatus constant used by the
            // other controllers.
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR.value()).put("errorMessage", e.toString());
            LoggerBox.EXCEPTION_LOGGER.record("部门权限新增操作出现错误。", e);
            return new ResponseEntity<String>(
            		jsonObject.toString(),HttpStatus.INTERNAL_SERVER_ERROR);
        }
	}

}
