/*
 * Keeps the staff-to-department permission, stored as DeptPermission rows, and logs changes to it.
 * Two lookups return a staff member's department ID or Department. saveDeptPermission replaces all
 * of a staff member's rows with one new row and then hands the old and new departments to
 * logDeptPermission. logDeptPermission writes one removal record and one grant record.
 */
package bap.pp.strongbox.permission;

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
public class DeptPermissionService extends BaseService {

    /**
     * 根据职员ID查找部门ID
     */
    public String findDeptIdByStaffId(String staffId) {
        // Ordering by the department's orderCode makes a staff member with several rows get the ID
        // with the lowest orderCode; null means the staff has no row.
        String hql = "select deptId from DeptPermission where staffId=? order by dept.orderCode asc ";
        @SuppressWarnings("unchecked")
        List<String> deptIds = (List<String>) baseDao.findByHql(hql, new
                Object[] { staffId });
        if (deptIds != null && deptIds.size() > 0) {
            return deptIds.get(0);
        }
        return null;
    }

    public Department findDeptByStaffId(String staffId) {
        // Unlike findDeptIdByStaffId, this query has no ordering, so with several rows the
        // department returned is whichever the database lists first.
        String hql = "select a.dept from DeptPermission as a"
                + " where a.staffId=?";
        List<Department> depts = baseDao.findByHql(hql, new Object[] { staffId });
        if (depts != null && depts.size() > 0) {
            return depts.get(0);
        }
        return null;
    }

    /**
     * 将指定职员赋予指定部门权限
     */
    @Transactional
    public void saveDeptPermission(String staffId, String deptId) {
        // The old departments are read before the delete so the log can still name them.
        String getHql = "select dept from DeptPermission where staffId=?";
        List<Department> oldDepts = baseDao.findByHql(getHql, new Object[] {staffId});
        // Every existing row for the staff is removed first, so the call leaves the staff with
        // only the new department, or with none.
        String hql = "delete DeptPermission where staffId=?";
        baseDao.execNoResultHql(hql, new Object[] { staffId });

        // An empty deptId just clears the permissions and writes no log, not even for the removed
        // departments.
        if(StringUtil.isNotEmpty(deptId)) {
            Department dept = baseDao.get(Department.class, deptId);
            DeptPermission permission = new DeptPermission();
            permission.setDeptId(dept.getId());
            permission.setStaffId(staffId);
            baseDao.save(permission);

            // 记录该职员被删除的历史部门和新赋予的部门的日志
            logDeptPermission(staffId, dept, oldDepts);
        }

    }

    /**
     * 记录该职员被删除的历史部门和新赋予的部门的日志
     */
    @Transactional
    public void logDeptPermission(String staffId, Department dept, List<Department> oldDepts){

        // Nothing is logged if the new department is null or the staff ID has no Staff.
        Staff staff = baseDao.get(Staff.class, staffId);
        if(dept != null && staff != null){
            Staff operator = AuthInfoUtil.getStaff();
            String oldDeptName = "";
            String oldDeptId = "";
            // Removed departments are joined with a trailing comma: A(1) and B(2) give
            // "A(1),B(2),". That record is logged with code "1" before the grant record, which
            // uses code "0".
            if(oldDepts != null && oldDepts.size() > 0){
                for (Department oldDept : oldDepts) {
                    oldDeptName += oldDept.getName() + "(" + oldDept.getId() + ")" + ",";
                }
                String recoredStr = operator.getName() + "("+operator.getId()+")"
                        + "删除了"+staff.getName()+"("+staff.getId()+")的"+oldDeptName+"部门权限";
                LoggerBox.BUSINESS_LOGGER.record("1",recoredStr);
            }
            String newDeptName = dept.getName() + "(" + dept.getId() + ")";
            String recoredStr = operator.getName() + "("+operator.getId()+")"
                    + "赋予了"+staff.getName()+"("+staff.getId()+")"+newDeptName+"部门权限";
            LoggerBox.BUSINESS_LOGGER.record("0",recoredStr);
        }

    }

}
