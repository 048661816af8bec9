/*
 * Maintains the records that link an OAuth client to the resources it may access, and backs
 * paging, adding, removing, limit updates and lookups over them. Adding checks each resource id
 * for an existing record before saving a new ClientPermission, then writes a business log line per
 * saved record. Removal deletes rows from sys_oauth_client_permission with one native SQL
 * statement and then logs each removed id. Both log methods read the acting staff member from
 * AuthInfoUtil, so add and remove need an authenticated context.
 */
package bap.pp.strongbox.permission.service;

import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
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
import org.springframework.util.CollectionUtils;

@Service
public class ClientPermissionService extends BaseService {

    /**
     * 查询客户端权限页面
     *
     * @param page     页面参数
     * @param clientId 客户端id
     */
    @Transactional(readOnly = true)
    public Page pageClientPermissions(Page page, String clientId) {
        // 查询条件
        WhereStatementWrapper wrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, " cp.clientId=? ",
                new Object[0]);
        // The rewritten condition is stored back on the page and appended to both the count and
        // the page query, so both use the same filter.
        page.searchCondition = wrapper.getStatement();
        // 参数拼接
        Object[] params = wrapper.getParams();
        // The client id fills the first slot and the search parameters shift one slot right. For
        // example, search params [a, b] become [clientId, a, b].
        Object[] resultParams = new Object[params.length + 1];
        resultParams[0] = clientId;
        for (int i = 1; i < resultParams.length; i++) {
            resultParams[i] = params[i - 1];
        }
        page.total = baseDao.getCountByHql(
                "select count(*) from ClientPermission as cp " + page.getSearchCondition(),
                resultParams);
        // When the count is zero the page query is skipped and page.data keeps whatever value it
        // already had.
        if (page.total > 0) {
            List<ClientPermission> clientPermissions = baseDao.pageByHql(
                    "from ClientPermission as cp " + page.getSearchCondition(),
                    page.page,
                    page.pageSize,
                    resultParams);
            // 过滤空值
            if (!CollectionUtils.isEmpty(clientPermissions)) {
                // An empty or null result also leaves page.data untouched.
                page.data = clientPermissions;
            }
        }
        return page;
    }

    /**
     * 增加资源权限
     *
     * @param clientId    客户端id
     * @param resourceIds 资源id
     */
    @Transactional
    public void addPermissions(String clientId, String[] resourceIds) {
        // An unknown client id ends the call silently, with nothing saved and nothing logged.
        if (baseDao.get(ClientDetail.class, clientId) == null) {
            return;
        }
        if (resourceIds == null || resourceIds.length <= 0) {
            return;
        }
        for (String resourceId : resourceIds) {
            long count = baseDao.getCountByHql
                    ("select count(*) from ClientPermission where resourceId=? and clientId=?",
                            new Object[]{resourceId, clientId});
            // A record is saved only when no row already exists for this exact resource and client
            // pair, so repeating the call with the same ids adds nothing.
            if (count == 0) {
                ClientPermission clientPermission = new ClientPermission();
                clientPermission.setClientId(clientId);
                clientPermission.setResourceId(resourceId);
                // The log entry is written right after each save and only for newly created
                // records.
                baseDao.save(clientPermission);
                // 记录资源授权日志
                logAddPermission(clientId, resourceId);
            }
        }
    }

    /**
     * 批量删除资源权限
     */
    @Transactional
    public void removePermissions(String clientId, String[] resourceIds) {
        // A null or empty client id, or a null or empty array, makes the call a no-op with no
        // delete and no log.
        if (StringUtil.isNotEmpty(clientId) && resourceIds != null && resourceIds.length > 0) {
            List<String> params = new ArrayList<>();
            // The bind list holds the resource ids in order, then the client id, matching the OR
            // clause over resourceId followed by clientId=?. For example, ids [r1, r2] give [r1,
            // r2, c].
            params.addAll(Arrays.asList(resourceIds));
            params.add(clientId);
            String orSql = CommonUtil.transOrSQL("resourceId", resourceIds.length);
            // The removal log runs for every passed id whose client and resource exist, whether or
            // not a row was actually deleted.
            baseDao.execNoResultSql("delete from sys_oauth_client_permission where (" + orSql + ") and clientId=?",
                    params.toArray());
            // 记录资源删除日志
            logRemovePermission(clientId, resourceIds);
        }
    }


    /**
     * 更新访问限制
     *
     * @param visitLimit 访问次数
     * @param ids        权限id
     */
    @Transactional
    public void updateVisitLimit(String startTime, String endTime, String visitLimit, String[] ids) {
        if (ids != null && ids.length > 0) {
            List<String> paramList = Arrays.asList(ids);
            List<String> args = new ArrayList<>();
            // 设置访问次数限制
            if (StringUtil.isEmpty(visitLimit)) {
                // An empty visit limit is stored as "0".
                args.add("0");
            } else {
                args.add(visitLimit);
            }
            // 开始时间
            args.add(CTProcesser.convertToBapDateStr(startTime, "HH:mm:ss"));
            // 结束时间
            args.add(CTProcesser.convertToBapDateStr(endTime, "HH:mm:ss"));
            // Bind order is limit, start, end, then the ids, matching the three SET placeholders
            // and then the IN list. For example, three ids give six arguments.
            args.addAll(paramList);
            baseDao.execNoResultSql("update sys_oauth_client_permission set visitlimit=?,validTimeStart=?,validTimeEnd=? where id in(" + CommonUtil.getSqlStr(ids.length) + ")",
                    args.toArray());
        }
    }

    /**
     * 查询客户端持有的资源
     */
    @Transactional(readOnly = true)
    public List<Resource> findResourcesByClient(String clientId) {
        // Returns the resource association of each permission row for the client.
        return baseDao.findByHql("select resource from ClientPermission where clientId=?", new Object[]{clientId});
    }


    /**
     * 查询有资源权限的客户端
     */
    @Transactional(readOnly = true)
    public List<ClientDetail> findClientDetailsByResource(String resourceId) {
        // Returns the client association of each permission row that references the resource.
        return baseDao.findByHql("select clientDetail from ClientPermission where resourceId=?", new Object[]{resourceId});
    }
    /**
     * 记录新增资源的日志
     */
    @Transactional
    public void logAddPermission(String clientId, String resourceId) {
        // The acting staff member's name and id open the log message.
        Staff staff = AuthInfoUtil.getStaff();
        ClientDetail clientDetail = baseDao.get(ClientDetail.class, clientId);
        Resource resource = baseDao.get(Resource.class, resourceId);
        // If either the client or the resource no longer exists, nothing is logged.
        if (clientDetail != null && resource != null) {
            StringBuffer message = new StringBuffer();
            message.append(staff.getName()).append("(").append(staff.getId()).append(")");
            message.append("新增了");
            message.append("客户端").append(clientDetail.getClientName()).append("(").append(clientDetail.getId()).append(")");
            message.append("的");
            message.append(resource.getName()).append("(").append(resource.getId()).append(")");
            message.append("资源权限");
            // Additions are recorded under category "0" and removals under "1".
            LoggerBox.BUSINESS_LOGGER.record("0", message.toString());
        }
    }
    /**
     * 记录删除资源的日志
     */
    @Transactional
    public void logRemovePermission(String clientId, String[] resourceIds) {
        if (resourceIds == null || (resourceIds.length < 0))
            return;
        Staff staff = AuthInfoUtil.getStaff();
        // The client is loaded once, outside the loop, and reused for every resource id.
        ClientDetail clientDetail = baseDao.get(ClientDetail.class, clientId);
        for (String resourceId : resourceIds) {
            Resource resource = baseDao.get(Resource.class, resourceId);
            if (clientDetail != null && resource != null) {
                StringBuffer message = new StringBuffer();
                message.append(staff.getName()).append("(").append(staff.getId()).append(")");
                message.append("删除了");
                message.append("客户端").append(clientDetail.getClientName()).append("(").append(clientDetail.getId()).append(")");
                message.append("的");
                message.append(resource.getName()).append("(").append(resource.getId()).append(")");
                message.append("资源权限");
                LoggerBox.BUSINESS_LOGGER.record("1", message.toString());
            }
        }

    }

    /**
     * Looks up a single permission record by its own id.
     */
    @Transactional(readOnly = true)
    public ClientPermission getClientPermission(String pid) {
        return baseDao.get(ClientPermission.class, pid);
    }
}
