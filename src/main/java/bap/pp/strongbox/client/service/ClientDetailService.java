/*
 * Manages OAuth client records stored as ClientDetail entities: paged listing, lookup by name and
 * secret, creation, editing, soft deletion and restoration, with JSON variants that serialize the
 * same results. Secrets pass through the "security" bean's encryption before they are stored or
 * compared. Creation and editing first check name uniqueness with count queries and throw
 * DuplicateKeyException on a clash. Deletion removes the client's access tokens from the
 * configured token store before marking the row deleted. Restoration resets the client's
 * password-exception log entries as well as its status.
 */
package bap.pp.strongbox.client.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.dao.cache.CacheContract;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.client.domain.AuthenticationType;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.client.domain.ResourceServer;
import bap.pp.strongbox.security.oauth2.config.ResourceServerConfig;
import bap.pp.strongbox.security.oauth2.service.CustomInMemoryTokenStore;
import bap.pp.strongbox.security.oauth2.service.CustomTokenStore;
import bap.pp.util.AuthInfoUtil;
import bap.util.DateUtil;
import bap.util.StringUtil;
import bap.util.security.ISecurity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerEndpointsConfiguration;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ClientDetailService extends BaseService {
	/**
	 * Base condition passed to CTProcesser.parseWhere2Wrapper together with the page's search
	 * condition; it is empty here.
	 */
	private String whereStr = "";
	/**
	 * Fallback ordering given to rewriteOrderStr: rows with a lower deleted status come first,
	 * then the most recently updated within each status.
	 */
	private String defaultOrder = " deleted asc , updateTime desc";
	
	@Autowired
    private AuthorizationServerEndpointsConfiguration endpointsConfiguration;

	@SuppressWarnings("all")
    @Transactional(readOnly = true)
    public Page pageClientDetails(Page page) {
        // The parsed statement replaces page.searchCondition, and its params bind both the count
        // and the data query, so both queries see the same filter.
        WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(
                page.searchCondition, this.whereStr, new Object[0]);
        page.searchCondition = statementWrapper.getStatement();
        Object[] params = statementWrapper.getParams();

        page.total = this.baseDao.getCountByHql(
                "select count(*) from ClientDetail" + page.searchCondition, params);
        // The data query runs only when the count is positive; with zero matches page.data stays
        // as the caller passed it.
        if (page.total.intValue() > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition,
                    this.defaultOrder);
            page.data = this.baseDao.pageByHql("from ClientDetail"
                    + page.searchCondition + page.orderCondition, page.page,
                    page.pageSize, params);
        }
        return page;
    }
	
	@SuppressWarnings("all")
    @Transactional(readOnly = true)
    public String pageClientDetailsJson(Page page) throws JSONException {
        return this.pageClientDetails(page).toJSONString();
    }
	
    @SuppressWarnings("all")
    @Transactional(readOnly = true)
    public ClientDetail getClientDetail(String id) {
        return this.baseDao.get(ClientDetail.class, id);
    }

    @SuppressWarnings("all")
    @Transactional(readOnly = true)
    public ClientDetail findByNameAndSecret(String clientName, String clientSecret){
      ISecurity isecurity = SpringContextHolder.getBean("security");
      // The given secret is encrypted the same way addClient stores it and then compared with the
      // stored column, so callers pass the plain secret. The result may come from cache. Returns
      // the first match, or null when there is none.
      List<ClientDetail> clientList = baseDao.findByHql(CacheContract.CACHEABLE, "from ClientDetail where clientName=? and clientSecret=?",
          new Object[]{clientName, isecurity.encryption(clientSecret)});

      if(!CollectionUtils.isEmpty(clientList)){
        return clientList.get(0);
      }

      return null;
    }

    @SuppressWarnings("all")
    @Transactional(readOnly = true)
    public String getClientDetailJson(String id) {
        return this.getClientDetail(id)
                .toJSONString();
    }

    @SuppressWarnings("all")
    @Transactional
    public ClientDetail updateClient(ClientDetail client) {
        
      // 手动进行客户端名唯一性验证（排除自身）
      int count = this.baseDao.getCountByHql("select count(*) from  ClientDetail where clientName=? and id<>?  ",  new Object[]{client.getClientName(), client.getId()});
      // A clash aborts before the entity is loaded, and the runtime exception rolls back the
      // transaction with nothing changed.
      if (count > 0) {
          throw new DuplicateKeyException("客户端名重复");
      }
      // Editable fields are copied onto the loaded entity rather than saving the incoming object,
      // so columns not set here, such as the creator and creation time, keep their stored values.
      ClientDetail dest = baseDao.load(ClientDetail.class, client.getId());
      dest.setClientName(client.getClientName());
      dest.setCompany(client.getCompany());
      dest.setContacts(client.getContacts());
      dest.setMobile(client.getMobile());
      dest.setDescription(client.getDescription());
      dest.setUpdateTime(DateUtil.format("yyyy-MM-dd HH:mm:ss"));
      dest.setBlackList(client.getBlackList());
      dest.setWriteList(client.getWriteList());
      dest.setMac(client.getMac());
      dest.setPrivateKey(client.getPrivateKey());
      // A null wrongNum is stored as 0 instead of being left empty.
      if(client.getWrongNum() == null) {
          dest.setWrongNum(new BigDecimal("0"));
      }else {
          dest.setWrongNum(client.getWrongNum());
      }

      // 状态为2时，恢复客户端并解冻解锁。
      if(dest.getDeleted()==2) {
          restoreClient(dest.getId());
          if(client.getDeleted()==2) {
              client.setDeleted(0);
          }
      }
      dest.setDeleted(client.getDeleted());
      
      // Records the current staff as last updater; getStaff must return a staff object here, or
      // getId fails.
      dest.setUpdateStaffID(AuthInfoUtil.getStaff().getId());
      // 更新clientSecret字段时，判断是否需要更新
      if("update".equals(CurrentInfo.getRequest().getParameter("clientSecret_mark"))){
        // 更新密码，密码由security组件加密
        if(StringUtil.isNotEmpty(client.getClientSecret())){
          // The secret changes only when the request flag equals update and a non-empty value was
          // sent; otherwise the stored encrypted value is kept. The method also relies on an
          // active web request to read that flag.
          ISecurity isecurity = SpringContextHolder.getBean("security");
          dest.setClientSecret(isecurity.encryption(client.getClientSecret()));
        }
      }
      baseDao.update(dest);
      return dest;
    }
    @SuppressWarnings("all")
    @Transactional
    public void updateClientSecret(String clientName, String clientSecret){
      // Looks the client up by name, expecting a single row, and encrypts the new plain secret
      // before the update.
      ClientDetail client = baseDao.getUniqueResultByHql("from ClientDetail where clientName=?", new Object[]{clientName});
      ISecurity isecurity = SpringContextHolder.getBean("security");
      client.setClientSecret(isecurity.encryption(clientSecret));
      baseDao.update(client);
    }

    @SuppressWarnings("all")
    @Transactional
    public String updateClientJson(ClientDetail client) {
        return this.updateClient(client).toJSONString();
    }

    @SuppressWarnings("all")
    @Transactional
    public ClientDetail addClient(ClientDetail client) {
        // 手动进行客户端名唯一性验证
        int count = this.baseDao.getCountByHql("select count(*) from  ClientDetail where clientName=?  ",  new Object[]{client.getClientName()});
        if (count > 0) {
            throw new DuplicateKeyException("客户端名重复");
        }
        // The submitted secret is replaced by its encrypted form before saving, which is what
        // findByNameAndSecret compares against.
        ISecurity isecurity = SpringContextHolder.getBean("security");
        client.setClientSecret(isecurity.encryption(client.getClientSecret()));

        Staff staff = AuthInfoUtil.getStaff();
        client.setCreateStaffID(staff.getId());
        client.setUpdateStaffID(staff.getId());
        // One timestamp string serves both creation and update time, so a new client starts with
        // the two equal.
        String nowtime = DateUtil.format("yyyy-MM-dd HH:mm:ss");
        client.setCreateTime(nowtime);
        client.setUpdateTime(nowtime);
        
        ResourceServer resourceServer = null;
        // Every client is tied to the first ResourceServer found. Only when none exists is a local
        // one created with ResourceServerConfig.RESOURCE_ID, and it is saved before the client so
        // its id can be copied into resourceId.
        List<ResourceServer> list = this.baseDao.findByHql(CacheContract.CACHEABLE, "from ResourceServer", new Object[0]);
        if (list != null && list.size() != 0) {
            resourceServer = list.get(0);
        } else {
            resourceServer = new ResourceServer();
            resourceServer.setName("本地资源");
            resourceServer.setResourceKey(ResourceServerConfig.RESOURCE_ID);
            this.baseDao.save(resourceServer);
        }
        client.setResource(resourceServer);
        client.setResourceId(resourceServer.getId());
        baseDao.save(client);
        return client;
    }

    @SuppressWarnings("all")
    @Transactional
    public String addClientJson(ClientDetail client) {
        return this.addClient(client).toJSONString();
    }

    
    @SuppressWarnings("all")
    @Transactional
    public boolean deleteClients(String[] ids) {
    	
        // Each id is handled in turn within one transaction. The record is soft deleted with
        // status 1 rather than removed.
        for (String id : ids) {
        	
            ClientDetail client = this.baseDao.get(ClientDetail.class, id);
            //清理
            TokenStore tokenStore = null;
    		// The configuration value 0 selects the in-memory token store and any other value
    		// selects CustomTokenStore; both come from the same endpoints configurer.
    		if("0".equals(ConfigItem.TokenStore.getVal())) {
    			tokenStore = (CustomInMemoryTokenStore) endpointsConfiguration.getEndpointsConfigurer().getTokenStore();
    		 }else {
    			 tokenStore = (CustomTokenStore) endpointsConfiguration.getEndpointsConfigurer().getTokenStore();
    		 }
    		@SuppressWarnings("rawtypes")
    		Collection tokens = new ArrayList<>(tokenStore.findTokensByClientId(client.getClientName()));
    		if (!CollectionUtils.isEmpty(tokens)){
    			OAuth2AccessToken token = null;
    			Iterator iterator = tokens.iterator();
    			while(iterator.hasNext()) {
    				token = (OAuth2AccessToken) iterator.next();
    				tokenStore.removeAccessToken(token);
    			}
        	}
    		
			client.setDeleted(1);
			this.baseDao.update(client);
            
        }
        // Returns true whenever the loop completes; failures surface as exceptions instead.
        return true;
    }
    
    /**
     * 更新可用性状态  
     * @param deleted 可用性状态
     * @param id 客户端id
     */
    @SuppressWarnings("all")
    @Transactional
    public void updateDeleted(int deleted,String id){
        // Writes the status column directly in SQL on sys_oauth_client, bypassing the entity, so a
        // ClientDetail already loaded in this session keeps its old value.
        this.baseDao.execNoResultSql("update sys_oauth_client set deleted =? where id=?", new Object[]{deleted,id});
    }
    
    /**
     * 恢复客户端  
     * @param id 客户端id
     */
    @SuppressWarnings("all")
    @Transactional
    public void restoreClient(String id){
    	// 更新client_log中所有冻结的客户端为可用状态
    	this.baseDao.execNoResultSql("update sys_oauth_client_log set iftrust=true where clientId=? and type=? ", new Object[]{id,AuthenticationType.PASSWORDEXCEPTION.ordinal()});
    	// 更新client可用性 
    	this.baseDao.execNoResultSql("update sys_oauth_client set deleted =? where id=?", new Object[]{0,id});
    }
    

}
