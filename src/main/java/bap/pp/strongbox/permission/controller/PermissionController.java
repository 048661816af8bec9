/*
 * Page controller under /system/permission that maps GET requests to view names for the menu,
 * resource, department and client permission screens. Each handler only returns a fixed path for
 * the view resolver and touches no model or service.
 */
package bap.pp.strongbox.permission.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 *权限控制器
 */
@Controller
@RequestMapping("/system/permission")
public class PermissionController {

    /**
     * Prefix for the menu-permission views, e.g. /menu/main resolves to
     * /system/menuPermission/main.
     */
    private static final String MENUJSPPATH = "/system/menuPermission/";
    
    /**
     * Prefix for the resource-permission views, shared by the add, delete, view and reverseView
     * pages.
     */
    private static final String RESOURCEJSPPATH = "/system/resourcePermission/";
    
    @RequestMapping(value = "/menu/main", method = RequestMethod.GET)
    public String menuMain() {
    	return MENUJSPPATH + "main";
    }
    
    @RequestMapping(value="/menu/view", method = RequestMethod.GET)
    public String menuViewMain(){
    	return MENUJSPPATH + "view";
    }
    
    @RequestMapping(value="/menu/reverseView", method = RequestMethod.GET)
    public String menuReverseViewMain(){
    	return MENUJSPPATH + "reverseView";
    }
    
    @RequestMapping(value = "/resource/add", method = RequestMethod.GET)
    public String resourceMain() {
    	return RESOURCEJSPPATH + "add";
    }
    
    @RequestMapping(value = "/resource/delete", method = RequestMethod.GET)
    public String delete() {
    	return RESOURCEJSPPATH + "delete";
    }
    
    @RequestMapping(value="/resource/view", method = RequestMethod.GET)
    public String resourceViewMain(){
    	return RESOURCEJSPPATH + "view";
    }
    
    @RequestMapping(value="/resource/reverseView", method = RequestMethod.GET)
    public String resourceReverseViewMain(){
    	return RESOURCEJSPPATH + "reverseView";
    }
    
    @RequestMapping(value="/department/main", method = RequestMethod.GET)
    public String deptPermissionMain(){
    	return "/system/departmentPermission/main";
    }
    
    @RequestMapping(value="/client/main", method = RequestMethod.GET)
    public String clientPermissionMain(){
    	// The client main page renders the add view, while the client view page below renders the
    	// delete view.
    	return "/system/clientPermission/add";
    }
    
    @RequestMapping(value="/client/view", method = RequestMethod.GET)
    public String clientPermissionView(){
    	return "system/clientPermission/delete";
    }
    
}
