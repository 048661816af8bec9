/*
 * Manages which resources an OAuth client may use, stored as ClientPermission rows. Adding grants
 * skips resources the client already holds, saves the rest and logs each one through
 * logAddPermission. Removal deletes rows from the sys_oauth_client_permission table with native
 * SQL and then calls logRemovePermissions. Two read queries map a client to its resources and a
 * resource to its clients. Log text names the currently authenticated staff from AuthInfoUtil.
 */
package bap.pp.strongbox.permission;

import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.permission.domain.ClientPermission;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.util.AuthInfoUtil;
import bap.pp.util.CommonUtil;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClientPermissionService extends BaseService {

    /**
     * 为指定的客户端添加一批授权码(权限)
     */
    @Transactional
    public void addClientPermissions(String clientId,
            String[] resourceIds) {
        // Nothing is written when the client ID has no ClientDetail or when no resource IDs are
        // given.
        ClientDetail clientDetail = baseDao.get(ClientDetail.class, clientId);
        if (clientDetail == null || resourceIds == null || resourceIds.length <= 0)
            return;

        // 查询如果没有授权过此资源，则添加
        String hql = "select count(*) from ClientPermission "
                + " where resourceId=? and clientId=?";
        // Each ID is counted against the client's existing rows, so sending IDs that are already
        // granted is harmless: with r1 already granted and input [r1, r2], only r2 is saved and
        // logged.
        for (String resourceId : resourceIds) {
            long count = baseDao.getCountByHql(hql, new Object[] { resourceId,
                            clientId });
            if (count == 0) {
                ClientPermission cp = new ClientPermission();
                cp.setClientId(clientId);
                cp.setResourceId(resourceId);
                baseDao.save(cp);
                // Logging runs in the same transaction right after the save, and its own lookups
                // of the client and resource decide whether a record is written.
                logAddPermission(clientId, resourceId);
            }
        }
    }

    /**
     * 删除客户端的指定授权码(权限)
     */
    @Transactional
    public void updateClientPermissions(String clientId, String[] resourceIds) {
        // A null or empty clientId, or a null or empty ID array, makes the call do nothing.
        if(StringUtil.isNotEmpty(clientId) &&  resourceIds != null &&
                resourceIds.length >0 ) {
            List<Object> params = new ArrayList<Object>();
            // Parameters hold every resource ID first and clientId last, matching the statement,
            // where the generated resourceId condition comes before the clientId placeholder.
            params.addAll(Arrays.asList(resourceIds));
            params.add(clientId);
            //删除客户端权限
            String orSql = CommonUtil.transOrSQL("resourceId" , resourceIds.length);
            // The delete works on the table by name rather than through ClientPermission entities,
            // which is why it goes through execNoResultSql instead of HQL.
            baseDao.execNoResultSql("delete from sys_oauth_client_permission where (" + orSql + ") and clientId=?", params.toArray());
            logRemovePermissions(clientId, resourceIds);
        }
    }

    /**
     * 查询指定ID客户端对应的授权码
     */
    @Transactional(readOnly = true)
    public List<Resource> findResourcesByClientId(String clientId) {
        // The query follows the resource association of each matching ClientPermission row, so it
        // returns Resource entities rather than IDs.
        String hql = "select resource from ClientPermission where clientId=?";
        return baseDao.findByHql(hql, new Object[] { clientId });
    }

    /**
     * 查询指定ID授权码在哪些客户端下
     */
    @Transactional(readOnly = true)
    public List<ClientDetail> findClientsByResourceId(String resourceId) {
        // This mirrors findResourcesByClientId, following the clientDetail association for one
        // resource.
        String hql = "select clientDetail from ClientPermission where resourceId=?";
        return baseDao.findByHql(hql, new Object[] { resourceId });
    }

    /**
     * 记录新增客户端权限日志
     */
    public void logAddPermission(String clientId, String resourceId) {

        // The operator is the current staff, and the record is skipped when either the client or
        // the resource cannot be loaded. It is written with code "0", the same code
        // DeptPermissionService uses for grants.
        Staff staff = AuthInfoUtil.getStaff();
        ClientDetail clientDetail = baseDao.get(ClientDetail.class, clientId);
        Resource resource = baseDao.get(Resource.class, resourceId);
        if(clientDetail != null &&  resource != null) {
            String recoredStr = staff.getName() + "("+staff.getId()+")" +
                    "新增了客户端"+clientDetail.getClientName()+
                    "("+clientDetail.getId()+")的"+
                    resource.getName()+"("+resource.getId()+")资源权限";

            LoggerBox.BUSINESS_LOGGER.record("0",recoredStr);
        }

    }

    /**
     * 拼接删除客户端权限的日志内容(不写入日志)
     */
    public void logRemovePermissions(String clientId, String[] resourceIds) {
        if(resourceIds == null || resourceIds.length < 0)
            return;

        Staff staff = AuthInfoUtil.getStaff();
        ClientDetail clientDetail = baseDao.get(ClientDetail.class, clientId);

        // The client is loaded once and each resource is loaded per ID, and text is built for a
        // pair only when both exist.
        for(String resourceId : resourceIds) {
            Resource resource = baseDao.get(Resource.class, resourceId);
            if(clientDetail != null && resource != null) {
                String recoredStr = staff.getName() + "("+staff.getId()+")" +
                        "删除了客户端"+clientDetail.getClientName()+
                        "("+clientDetail.getId()+")的"+
                        resource.getName()+"("+resource.getId()+")资源权限";
            }
        }
    }

}
