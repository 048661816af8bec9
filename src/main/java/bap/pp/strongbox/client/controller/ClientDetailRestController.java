/*
 * REST endpoints for client detail records under rest/system/clientdetail. Each handler delegates
 * to ClientDetailService and sends back its JSON string as the response body. Every handler
 * catches any exception, records it through LoggerBox and answers with a fixed JSON error body
 * carrying code 1001 (or 1002 for a delete constraint violation) instead of letting it propagate.
 * Status codes depend on the operation: 200 for reads and updates, 201 for creation, 204 for
 * deletion, and 404 where a failure's cause is an ObjectNotFoundException.
 */
package bap.pp.strongbox.client.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.client.service.ClientDetailService;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/system/clientdetail")
public class ClientDetailRestController extends BaseController {

	@Autowired
	private ClientDetailService clientDetailService;

	/**
	 * 分页查询
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<String> list(Page page) {
		// The service builds the paged JSON from the Page bound from request parameters; any
		// failure becomes a 500 with the 1001 body.
		try {
			return new ResponseEntity(clientDetailService.pageClientDetailsJson(page),
					HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 取得单个实体
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.GET)
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			return new ResponseEntity(clientDetailService.getClientDetailJson(id),
					HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 修改操作
	 */
	@RequestMapping(value = "{id}", method = RequestMethod.PUT)
	public ResponseEntity<String> update(ClientDetail detail) {
		// A successful update returns 200 with the service's JSON; failures map to 404 or 500 as
		// below.
		try {
			return new ResponseEntity(clientDetailService.updateClientJson(detail),
					HttpStatus.OK);
		} catch (Exception e) {
			// Only e.getCause() is examined, so an ObjectNotFoundException thrown directly or
			// nested more than one level deep still gives 500 rather than 404.
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			if (e.getCause() instanceof ObjectNotFoundException) {
				status = HttpStatus.NOT_FOUND;
			}
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					status);
		}
	}
	
	/**
	 * 客户端密码修改操作
	 */
	@RequestMapping(value = "updatePwd/{clientName}", method = RequestMethod.PUT)
	public ResponseEntity<String> updatePwd(
			@RequestParam(value = "preClientSecret", required = true) String preClientSecret,
			@RequestParam(value = "clientSecret", required = true) String clientSecret,
			@PathVariable("clientName") String clientName) {
		try {
			// The new secret is written only if a client matches both the name and the previous
			// secret. Success returns code 1000 with 200, while a mismatch returns the 1001 body
			// with 500.
			if (clientDetailService.findByNameAndSecret(clientName,
					preClientSecret) != null) {
				clientDetailService.updateClientSecret(clientName, clientSecret);
				return new ResponseEntity("{\"code\":\"1000\",\"msg\":\"执行成功\"}",
						HttpStatus.OK);
			} else {
				return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
						HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			// This uses the same cause-based 404 mapping as update and covers failures from either
			// the lookup or the secret write.
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			if (e.getCause() instanceof ObjectNotFoundException) {
				status = HttpStatus.NOT_FOUND;
			}
			LoggerBox.EXCEPTION_LOGGER.record("客户端密码修改操作出现错误", e);
			return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					status);
		}
	}

	/**
	 * 添加操作
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<String> add(ClientDetail detail) {
		try {
			// The created client's JSON is returned with 201 instead of 200.
			return new ResponseEntity(clientDetailService.addClientJson(detail),
					HttpStatus.CREATED);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 删除操作
	 */
	@RequestMapping(method = RequestMethod.DELETE)
	public ResponseEntity<String> delete(
			@RequestParam(value = "id", required = false) String[] ids) {
		// ids is optional, so deleteClients may receive null when no id parameter is sent. A true
		// result gives 204 with an empty body, and false gives 500 with the 1001 body.
		try {
			if (clientDetailService.deleteClients(ids)) {
				return new ResponseEntity("", HttpStatus.NO_CONTENT);
			}
			return new ResponseEntity("{\"code\":\"1001\",\"msg\":\"执行异常\"}",
					HttpStatus.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			// A ConstraintViolationException cause gets code 1002 instead of the generic 1001; the
			// status is 500 either way.
			if (e.getCause() instanceof ConstraintViolationException) {
				return new ResponseEntity(
						"{\"code\":\"1002\",\"msg\":\"违反唯一约束\"}",
						HttpStatus.INTERNAL_SERVER_ERROR);
			} else {
				return new ResponseEntity(
						"{\"code\":\"1001\",\"msg\":\"执行异常\"}",
						HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}

	}

}
