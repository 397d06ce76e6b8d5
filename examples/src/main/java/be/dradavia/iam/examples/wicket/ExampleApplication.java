package be.dradavia.iam.examples.wicket;

import org.apache.wicket.Page;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Shows the Wicket panels on one page; ResourcePanel injects itself, so Spring injection is
 * switched on.
 */
public class ExampleApplication extends WebApplication {

	public static final String IDENTITY_HREF = "example.identity.href";

	@Override
	public Class<? extends Page> getHomePage() {
		return ExamplePage.class;
	}

	@Override
	protected void init() {
		super.init();
		GenericApplicationContext context = new GenericApplicationContext();
		context.refresh();
		getComponentInstantiationListeners().add(new SpringComponentInjector(this, context));
	}
}
