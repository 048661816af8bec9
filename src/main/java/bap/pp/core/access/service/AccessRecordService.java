package bap.pp.core.access.service;

import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;

import java.util.List;

import logic.AccessRecordLogic;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取访问资源记录对应数据id service组件
 */
@Service
public class AccessRecordService {
	
	/**
	 * Holds the logic object; every method here only forwards to it.
	 */
	@Autowired
	private AccessRecordLogic accessRecordLogic;
	
	/**
	 * 获取接见者对应的id java组件服务
	 * @param intervieweeId 请求接见人id
	 * @param intervieweeObject 接见人对象
	 * @param permissionCode 权限code
	 * @param adminKey 管理员密钥
	 * @return List<String> 接见者对应的id数据
	 */
	public List<String> getInterVieweeId(String intervieweeId,String intervieweeObject,String permissionCode,String adminKey){
		// Arguments are passed through unchanged, so null or empty ids reach the logic as given.
		return accessRecordLogic.queryInterViewee(intervieweeId, intervieweeObject, permissionCode, adminKey);
	}
	/**
	 * 获取岗位java组件service
	 * @return AccessLogService<Department> 岗位java组件
	 */
	public AccessLogService<Department> getAcDeptService() { 
		return accessRecordLogic.getDeptAccessLogService();
	}
	/**
	 * 设置岗位java组件service
	 * @param acDeptService 岗位java组件
	 */
	public void setAcDeptService(AccessLogService<Department> acDeptService) {
		// Nothing is kept in this class: the component is set on the logic object, so the matching
		// getter returns whatever the logic now holds.
		this.accessRecordLogic.setDeptAccessLogService(acDeptService);
	}
	/**
	 * 获取人员java组件
	 * @return AccessLogService<Staff> 人员java组件
	 */
	public AccessLogService<Staff> getAcStaffService() {
		return accessRecordLogic.getStaffAccessLogService();
	}
	/**
	 * 设置人员java组件
	 * @param acStaffService 人员java组件
	 */
	public void setAcStaffService(AccessLogService<Staff> acStaffService) {
		this.accessRecordLogic.setStaffAccessLogService(acStaffService);
	}
	/**
	 * 获取角色java组件
	 * @return AccessLogService<Role>
	 */
	public AccessLogService<Role> getAcRoleService() {
		return accessRecordLogic.getRoleAccessLogService();
	}
	/**
	 * 设置角色java组件
	 * @param acRoleService 角色java组件
	 */
	public void setAcRoleService(AccessLogService<Role> acRoleService) {
		this.accessRecordLogic.setRoleAccessLogService(acRoleService);
	}
	
	
}
