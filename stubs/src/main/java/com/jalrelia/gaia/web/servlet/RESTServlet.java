package com.jalrelia.gaia.web.servlet;

import com.google.gson.Gson;
import com.jalrelia.gaia.web.util.Setting;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp.
 *
 * <p>GET runs doRESTGet (doRESTList with path info /list), POST and PUT doRESTPut, DELETE
 * doRESTRemove; the Result goes back as JSON.</p>
 */
public class RESTServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Gson GSON = new Gson();
	protected Logger logger = Logger.getLogger(getClass());

	@Override
	public void init() throws ServletException {
		try {
			init(getServletContext());
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	public void init(ServletContext sc) throws Exception {
	}

	protected Setting getSetting() {
		return (Setting) getServletContext().getAttribute("app.setting");
	}

	protected String toJSON(Object obj) {
		return GSON.toJson(obj);
	}

	protected Object fromJSON(String json, Class<?> type) {
		return GSON.fromJson(json, type);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if ("/list".equals(request.getPathInfo())) {
			write(doRESTList(request, response), response);
		} else {
			write(doRESTGet(request, response), response);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		write(doRESTPut(request, response), response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		write(doRESTPut(request, response), response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		write(doRESTRemove(request, response), response);
	}

	protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
		return unsupported(request);
	}

	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		return unsupported(request);
	}

	protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
		return unsupported(request);
	}

	protected Result doRESTRemove(HttpServletRequest request, HttpServletResponse response) {
		return unsupported(request);
	}

	private Result unsupported(HttpServletRequest request) {
		Result result = new Result();
		result.setSuccess(false);
		result.setMessage(String.format("不支持的请求: %s %s", request.getMethod(), request.getRequestURI()));
		return result;
	}

	private void write(Result result, HttpServletResponse response) throws IOException {
		if (result.isWriteToResponse()) {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(toJSON(result));
		}
	}
}
