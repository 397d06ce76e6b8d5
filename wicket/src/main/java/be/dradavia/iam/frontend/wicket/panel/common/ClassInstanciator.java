/*
 * Builds the Wicket panel for a HAL link by reflection. The rel gives both the class name and the
 * component id, and the href feeds a WicketEntitiesModel for ResourcesPanel subclasses or a
 * ResourceModel otherwise. A rel with no class gives null, which callers must expect.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.iam.frontend.wicket.model.common.WicketEntitiesModel;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.markup.html.panel.Panel;
import org.springframework.hateoas.Link;

/**
 * Finds the panel for a link by its rel: be.dradavia.iam.frontend.wicket.panel.&lt;rel in lower
 * case&gt;.&lt;Rel capitalised&gt;Panel, built with the rel as its id.
 */
public class ClassInstanciator implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(ClassInstanciator.class);

	private static final String PANEL_PACKAGE = "be.dradavia.iam.frontend.wicket.panel.";

	public Panel getPanel(String parentName, Link link, boolean withRelations) {
		String rel = link.getRel().value();
		// Rel identity gives be.dradavia.iam.frontend.wicket.panel.identity.IdentityPanel. An
		// empty rel makes charAt(0) throw here, before the try.
		String className = PANEL_PACKAGE + rel.toLowerCase() + "." + Character.toUpperCase(rel.charAt(0)) + rel.substring(1) + "Panel";
		try {
			Class<?> clazz = Class.forName(className);
			if (ResourcesPanel.class.isAssignableFrom(clazz)) {
				return (Panel) clazz.getConstructor(String.class, WicketEntitiesModel.class).newInstance(rel, new WicketEntitiesModel(link.getHref()));
			}
			// Any other class must be a ResourcePanel with a (String, ResourceModel) constructor;
			// otherwise the lookup or the cast fails and is rethrown as IllegalStateException.
			ResourcePanel<?> panel = (ResourcePanel<?>) clazz.getConstructor(String.class, ResourceModel.class).newInstance(rel, new ResourceModel<>(link.getHref()));
			panel.setParentName(parentName);
			panel.setShowRelations(withRelations);
			return panel;
		} catch (ClassNotFoundException e) {
			logger.debug("no panel {} for relation {}", className, rel);
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("can not build panel " + className, e);
		}
	}
}
