package bap.pp.strongbox.permission.domain;

import javax.persistence.Entity;

/**
 * HQL name under which ClientStaffResourcePermissionController reads the rows of
 * sys_resource_permission; every row loads as this class (see ResourcePermission).
 */
@Entity
public class ClientStaffResourcePermission extends ResourcePermission {
}
