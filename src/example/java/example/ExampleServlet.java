package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.security.xs.ee.session.ApplicationSessionException;
import oracle.security.xs.ee.session.ApplicationSessionService;
import oracle.security.xs.ee.session.provider.impl.XSSessionUtil;

/**
 * The example of ApplicationSessionService. The parameter "call" picks the call: attach (the
 * default), privileged (with "code"), detach, destroy, create, set, get, delete, deleteNamespace
 * (with "ns", "name" and "value"), check (with "acl", an ACL id, and "privilege") or end, which
 * ends the HTTP session. The calls that need the session attached attach it first. The servlet
 * prints the result or the exception, then what its connection sees of the session attached to
 * it, then detaches.
 */
public final class ExampleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		String call = req.getParameter("call") == null ? "attach" : req.getParameter("call");
		try (Connection con = XSSessionUtil.getConnection(getInitParameter("application.datasource"))) {
			try {
				out.println(call + ": " + call(call, req, con));
			} catch (Exception e) {
				out.println(call + ": " + e);
			}
			out.println(sees(con));
			try {
				ApplicationSessionService.detachSession(con);
			} catch (ApplicationSessionException e) {
				// nothing is left to detach after destroy or end
			}
		} catch (SQLException | ApplicationSessionException e) {
			out.println(e);
		}
	}

	private static String call(String call, HttpServletRequest req, Connection con) throws ApplicationSessionException {
		String ns = req.getParameter("ns");
		String name = req.getParameter("name");
		switch (call) {
		case "privileged":
			ApplicationSessionService.attachSessionPrivileged(con, req.getParameter("code"));
			return "attached with " + req.getParameter("code");
		case "destroy":
			ApplicationSessionService.destroySession(con);
			return "destroyed";
		case "get":
			return ApplicationSessionService.getNamespaceAttribute(ns, name);
		case "check":
			byte[] acl = ByteBuffer.allocate(4).putInt(Integer.parseInt(req.getParameter("acl"))).array();
			return String.valueOf(ApplicationSessionService.checkPrivilege(con, acl, req.getParameter("privilege")));
		case "end":
			req.getSession().invalidate();
			return "HTTP session ended";
		default:
			break;
		}
		ApplicationSessionService.attachSession(con);
		switch (call) {
		case "attach":
			return "attached";
		case "detach":
			ApplicationSessionService.detachSession(con);
			return "detached";
		case "create":
			ApplicationSessionService.createNamespace(con, ns);
			return "created " + ns;
		case "set":
			ApplicationSessionService.setNamespaceAttribute(con, ns, name, req.getParameter("value"));
			return "set " + ns + "." + name;
		case "delete":
			ApplicationSessionService.deleteNamespaceAttribute(con, ns, name);
			return "deleted " + ns + "." + name;
		case "deleteNamespace":
			ApplicationSessionService.deleteNamespace(con, ns);
			return "deleted " + ns;
		default:
			throw new IllegalArgumentException("unknown call " + call);
		}
	}

	/**
	 * The user, roles and namespaces of the session attached to the connection.
	 */
	private static String sees(Connection con) throws SQLException {
		StringBuilder sb = new StringBuilder("connection sees:");
		try (ResultSet rs = con.createStatement().executeQuery("SELECT sessionid, username FROM V$XS_SESSION")) {
			if (!rs.next()) {
				return sb.append(" no session").toString();
			}
			sb.append(" session=").append(rs.getString(1)).append(" user=").append(rs.getString(2)).append(" roles=");
			try (PreparedStatement ps = con.prepareStatement("SELECT role FROM sys.dba_xs_session_roles WHERE sessionid = ? ORDER BY role")) {
				ps.setString(1, rs.getString(1));
				append(sb, ps.executeQuery());
			}
		}
		sb.append(" namespaces=");
		append(sb, con.createStatement().executeQuery("SELECT CASE WHEN attribute_name IS NULL THEN namespace_name "
				+ "ELSE namespace_name || '.' || attribute_name || '=' || attribute_value END FROM V$XS_SESSION_NS_ATTRIBUTES ORDER BY 1"));
		return sb.toString();
	}

	private static void append(StringBuilder sb, ResultSet rs) throws SQLException {
		String sep = "[";
		while (rs.next()) {
			sb.append(sep).append(rs.getString(1));
			sep = ", ";
		}
		sb.append(sep.equals("[") ? "[]" : "]");
		rs.close();
	}
}
