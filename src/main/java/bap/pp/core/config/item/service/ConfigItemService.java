/*
 * Keeps configuration item values in a static synchronized name-to-value map shared by every
 * instance. At startup, if the DAO and session factory are present, all stored rows are loaded
 * into the map; otherwise the license serial is written to the exception log. getToJson serialises
 * each ConfigItem constant. putToJson inserts or updates the database row and then refreshes the
 * map.
 */
package bap.pp.core.config.item.service;

import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.strongbox.license.service.LicenseService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 *配置项服务类
 */
@Service
public class ConfigItemService extends BaseService{
	//缓存配置项的map数据
	public static Map<String,String> configItemMap = Collections.synchronizedMap(new HashMap<String,String>());
	
	@PostConstruct
	public void init(){
		// The short-circuit check means a null baseDao is logged rather than dereferenced.
		if(this.baseDao==null||this.baseDao.getSessionFactory()==null){
			LoggerBox.EXCEPTION_LOGGER.record("程序注册失败，系统注册码为："+new LicenseService().getSerial());
		}else{
			this.loadConfigItemMap();
		}
	}
	
	/**
	 * 将系统中所有配置项加载到缓存中
	 */
	@Transactional(readOnly=true) 
	public void loadConfigItemMap(){
		// The aliases make each row a map keyed "name" and "val".
		List<Map<String, Object>> configItemlist = baseDao.findByHql2Map("select name as name,val as val from ConfigItem");
		if(!CollectionUtils.isEmpty(configItemlist)){
			for (Map<String, Object> map : configItemlist) {
				// Rows with a null name are skipped, and a null val is cached as "". Duplicate
				// names keep the last row read.
				if(map.get("name")!=null){
					Object val = map.get("val")==null?"":map.get("val");
					configItemMap.put(map.get("name").toString(), val.toString());
				}
			}
		}
	}
	
	/**
	 * 将配置项缓存到配置项集合中
	 */
	@Transactional(readOnly=true)
	private void cacheConfigItem(String name,String val){
		configItemMap.put(name, val);
	}
	
	/**
	 * 获取全部配置项
	 */
	@Transactional
	public JSONObject getToJson(){
		JSONObject result = new JSONObject();
		// Each constant's getVal() gives the value cached from the database, or its default.
		for (ConfigItem configItem: ConfigItem.values()) {
			result.put(configItem.getName(), new JSONObject(configItem));
		}
		LoggerBox.DEBUG_LOGGER.info(result.toString());
		return result;
	}
	
	/**
	 * 修改或保存配置项
	 */
	@Transactional
	public JSONObject putToJson(String configItemName,String newValue){
		// valueOf throws for a name that matches no constant, before any database access.
		ConfigItem configItemEnum = ConfigItem.valueOf(configItemName);
		Object value = baseDao.getUniquePropertyByHql("select val from ConfigItem where name=?", new Object[]{configItemName});
		// A null result means no row exists. The constant itself is saved only if newValue differs
		// from its current value, so a value equal to the default inserts nothing.
		if(value==null){
			if (!configItemEnum.getVal().equals(newValue)) {
				configItemEnum.setVal(newValue);
				baseDao.save(configItemEnum);
			}
		}else{
			if(!value.toString().equals(newValue)){
				baseDao.execNoResultHql("update ConfigItem set val=? where name=?", new Object[]{newValue,configItemEnum.getName()});
			}
		}
		// The cache is updated even when no database write was needed.
		cacheConfigItem(configItemName,newValue);
		return new JSONObject(configItemEnum);
	}
}
