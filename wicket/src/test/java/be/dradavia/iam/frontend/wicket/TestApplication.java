package be.dradavia.iam.frontend.wicket;

import org.apache.wicket.Page;
import org.apache.wicket.mock.MockHomePage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.springframework.context.support.GenericApplicationContext;

/**
 * An application as a caller builds one: Spring injection for the panels that ask for it.
 */
public class TestApplication extends WebApplication {

	@Override
	public Class<? extends Page> getHomePage() {
		return MockHomePage.class;
	}

	@Override
	protected void init() {
		super.init();
		GenericApplicationContext context = new GenericApplicationContext();
		context.refresh();
		getComponentInstantiationListeners().add(new SpringComponentInjector(this, context));
	}
}
