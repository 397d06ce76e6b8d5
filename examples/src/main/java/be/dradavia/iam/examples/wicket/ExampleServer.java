package be.dradavia.iam.examples.wicket;

import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.protocol.http.WicketServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Serves the example Wicket application with Jetty on the port given first; the second argument is
 * the href of an identity in a HAL API, such as the stand-in of stubs/.
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			System.setProperty(ExampleApplication.IDENTITY_HREF, args[1]);
		}
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setBaseResource(Resource.newClassPathResource("/webapp"));
		ServletHolder wicket = new ServletHolder(WicketServlet.class);
		wicket.setInitParameter("applicationClassName", ExampleApplication.class.getName());
		wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/*");
		context.addServlet(wicket, "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
