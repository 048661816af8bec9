/*
 * Maps GET requests under /system/resource to view names and adds no model data. Three methods
 * return the menu list, aud and sort views under /system/menu/; two return the resource list and
 * aud views.
 */
package bap.pp.strongbox.resource.controller;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 资源视图Controller
 * 
 *
 */
@Controller
@RequestMapping(value="/system/resource")
@SuppressWarnings({"rawtypes" })
public class ResourceViewController{
	
	// Prefix shared by the three menu views, so menu/sort resolves to /system/menu/sort.
	private static final String MENU_PATH = "/system/menu/";
	
	@RequestMapping(value = "menu/list", method = RequestMethod.GET)
	public String  menuList(){
		return MENU_PATH +"list";
	}
	
	@RequestMapping(value = "menu/aud", method = RequestMethod.GET)
	public String menuAud(Map<String,Object> map){
		return MENU_PATH +"aud";
	}
	
	@RequestMapping(value = "menu/sort", method = RequestMethod.GET)
	public String menuSort(Map<String,Object> map){
		return MENU_PATH +"sort";
	}
	
	@RequestMapping(value = "list", method = RequestMethod.GET)
	public String  resourceList(){
		return "/system/resource/list";
	}
	
	@RequestMapping(value = "aud", method = RequestMethod.GET)
	public String resourceAud(){
		return "/system/resource/aud";
	}
}
