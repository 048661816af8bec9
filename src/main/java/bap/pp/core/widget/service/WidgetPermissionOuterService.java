/*
 * Spring service that passes widget permission requests straight to WidgetPermissionService and
 * sets transaction boundaries around most of the calls. Saves and deletes run in read-write
 * transactions keyed by owner id, owner type and group code. Lookups run read-only and query
 * either by owner or by a Staff. It keeps no state beyond the injected delegate, so its methods
 * need no call order.
 */
package bap.pp.core.widget.service;

import bap.pp.core.staff.domain.Staff;
import bap.pp.dict.form.AccessWidgetForm;
import bap.pp.strongbox.permission.service.WidgetPermissionService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Order(101)
public class WidgetPermissionOuterService {
    /**
     * Spring injects this delegate, and every method here forwards its arguments to it unchanged.
     */
    @Autowired
    private WidgetPermissionService widgetPermissionService;

    /**
     * The widgets and accessMode arrays are passed through together in one write transaction, so a
     * failure inside save rolls back the whole save.
     */
    @Transactional
    public void post(String ownerId, int ownerType, String groupCode, String[] widgets, int[] accessMode) {
        this.widgetPermissionService.save(ownerId, ownerType, groupCode, widgets, accessMode);
    }

    @Transactional
    public void delete(String ownerId, int ownerType, String groupCode) {
        this.widgetPermissionService.delete(ownerId, ownerType, groupCode);
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> get(String ownerId, int ownerType, String menuId, String name) {
        return this.widgetPermissionService.findWidgets(ownerId, ownerType, menuId, name);
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> get(Staff staff, String name) {
        return this.widgetPermissionService.findWidgetsByStaff(staff, name);
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> get(String ownerId, int ownerType, String name) {
        return this.widgetPermissionService.findByOwner(ownerId, ownerType, name);
    }

    /**
     * This method has no transactional annotation, unlike the other lookups, so it opens no
     * read-only transaction of its own.
     */
    public List<Map<String, Object>> getReal(String ownerId, int ownerType, String menuId, String name) {
        return this.widgetPermissionService.findReal(ownerId, ownerType, menuId, name);
    }

    /**
     * The parameter order here is ownerType then ownerId, the reverse of the other owner-based
     * methods.
     */
    @Transactional(readOnly = true)
    public AccessWidgetForm getAccessWidgetForm(int ownerType, String ownerId) {
        return this.widgetPermissionService.getAccessForm(ownerType, ownerId);
    }

    @Transactional(readOnly = true)
    public AccessWidgetForm getAccessWidgetForm(Staff staff, String menuPath) {
        return this.widgetPermissionService.getAccessFormByStaff(staff, menuPath);
    }

    @Transactional(readOnly = true)
    public List<String> getPermissionWidgetGroup(Staff staff) {
        return this.widgetPermissionService.getWidgetGroupCodes(staff);
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> getSavedWidgetGroupOfOwner(Staff staff) {
        return this.widgetPermissionService.findSavedOfOwner(staff);
    }
}
