/*
 * Serves GET requests under /cherrice/ by running an action through one CherriceContext and
 * printing the content of the Return that the context gives back.
 */
package example;

import com.yy.ent.cherrice.CherriceContext;
import com.yy.ent.cherrice.Return;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's part for Cherrice: hands each request to an action through a Cherrice context.
 */
@WebServlet("/cherrice/*")
public class CherriceServlet extends HttpServlet {

    /**
     * One context per servlet instance, shared by every request that instance serves.
     */
    private final CherriceContext cherriceContext = new CherriceContext();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // The action's text names the path info and the context's interceptor keys, so a
            // response shows which interceptors the context held when it ran.
            Return result = cherriceContext.execute(request, () -> new Return("cherrice " + request.getPathInfo()
                    + ", interceptors " + cherriceContext.getInterceptors().keySet()));
            response.getWriter().println(result.getContent());
        } catch (Exception e) {
            // Any exception from the context or the action reaches the container as a
            // ServletException.
            throw new ServletException(e);
        }
    }
}
