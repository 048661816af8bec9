/*
 * Keeps the one department a staff member may access, stored as DeptPermission rows keyed by staff
 * id. saveStaffAccessDept replaces every row for the staff and then calls deptPermissionLog with
 * the new department and the ones removed. deptPermissionLog writes business log entries in the
 * current operator's name.
 */
package bap.pp.strongbox.permission.service;

import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.permission.domain.DeptPermission;
import bap.pp.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DepartmentPermissionService extends BaseService {

    /**
     * 根据人员ID获取员工授权的部门ID。单部门权限
     *
     * @param staffId 人员ID
     * @return 返回部门ID
     */
    public String getAccessDeptIdByStaffId(String staffId) {

        // If several rows exist, the department with the lowest orderCode wins; with no rows the
        // result is null.
        List<String> idList = baseDao.findByHql("select deptId from DeptPermission where staffId=? order by dept.orderCode asc ", staffId);
        if (idList != null && idList.size() > 0) {
            return idList.get(0);
        } else {
            return null;
        }
    }

    /**
     * 根据人员ID获取员工授权的部门。单部门权限
     *
     * @return 部门JavaBean
     */
    public Department getAccessDeptByStaffId(String staffId) {
        // No ordering is applied here, so with several rows the department returned may differ
        // from the id picked by getAccessDeptIdByStaffId.
        List<Department> deptList = baseDao.findByHql("select a.dept from DeptPermission as a where a.staffId=?", staffId);
        if (deptList != null && deptList.size() > 0) {

            return deptList.get(0);
        } else {
            return null;
        }

    }

    @Transactional
    public void saveStaffAccessDept(String staffId, String deptId) {
        // The current departments are read before the delete so the log can name what was removed.
        List<Department> deptPermissionList = baseDao.findByHql("select dept from DeptPermission where staffId=?", staffId);
        // Every row for the staff is deleted. An empty deptId therefore clears access and writes
        // no log entry.
        baseDao.execNoResultHql("delete DeptPermission where staffId=?", staffId);
        if (StringUtil.isNotEmpty(deptId)) {
            Department dept = baseDao.get(Department.class, deptId);
            DeptPermission permission = new DeptPermission();
            permission.setDeptId(dept.getId());
            permission.setStaffId(staffId);
            baseDao.save(permission);
            deptPermissionLog(staffId, dept, deptPermissionList);
        }
    }

    /**
     * Writes a record of type "1" listing the removed departments, only if there were any, then a
     * type "0" record for the grant. Nothing is logged unless both the staff and the department
     * exist.
     */
    @Transactional
    public void deptPermissionLog(String staffId, Department dept, List<Department> deptPermissionList) {
        Staff staff = baseDao.get(Staff.class, staffId);
        if (dept != null && staff != null) {
            Staff optionStaff = AuthInfoUtil.getStaff();
            String description = "";
            String deptNames = "";
            if (deptPermissionList != null && deptPermissionList.size() > 0) {
                for (Department deptPermission : deptPermissionList) {
                    // Each department is written as name(id) followed by a comma, so the list ends
                    // with a comma.
                    deptNames += deptPermission.getName() + "(" + deptPermission.getId() + ")" + ",";
                }
                description = optionStaff.getName() + "(" + optionStaff.getId() + ")" + "删除了" + staff.getName() + "(" + staff.getId() + ")" + "的" + deptNames + "部门权限";
                LoggerBox.BUSINESS_LOGGER.record("1", description);
            }
            description = optionStaff.getName() + "(" + optionStaff.getId() + ")" + "赋予了" + staff.getName() + "(" + staff.getId() + ")" + dept.getName() + "(" + dept.getId() + ")" + "部门权限";
            LoggerBox.BUSINESS_LOGGER.record("0", description);
        }
    }

}
