/*
 * Base Wicket panel for a resource wrapped in a Spring HATEOAS EntityModel, which fills its child
 * slots from the model's links. For each link relation, addRelation or addRelations checks for an
 * ALLOW decision on READ from the PolicyEvaluator and gets a panel through ci. It then adds either
 * that panel or an EmptyPanel whose id is the relation name. Callers set parentName and
 * showRelations; addRelation reads the stored parentName to stop a relation from pointing back at
 * its parent. Model access goes through the Wicket default model.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import be.dradavia.iam.api.util.LinkUtil;
import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.util.Action;
import be.dradavia.util.Decision;
import be.dradavia.util.PolicyEvaluator;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.injection.Injector;
import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.springframework.core.env.Environment;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.Link;

public abstract class ResourcePanel<T> extends Panel {
	private static final Logger logger = LogManager.getLogger(ResourcePanel.class);
	private static final long serialVersionUID = -7268964531051616124L;
	
	public static final String SALT_KEY = "h"; 

	protected static final String PANEL_BODY_NAME = "panel-body";
	protected static final String EXPAND_LINK = "expandLink";
	
	@SpringBean
	private Environment environment; 
	
	private boolean showRelations;
	
	private String parentName;
	
	ClassInstanciator ci = new ClassInstanciator();
	
	public ResourcePanel(String id, ResourceModel<EntityModel<T>> model) {
		super(id, model);
		// Fills the @SpringBean environment field; both constructors do this, so the field is set
		// whichever one is used.
		Injector.get().inject(this);
	}
	
	public ResourcePanel(String id) {
		super(id);
		Injector.get().inject(this);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
	}
	
	public void setCustomModel(IModel model) {
		setDefaultModel(model);
	}
	
	public void setCustomModel(ResourceModel<EntityModel<T>> model) {
		setDefaultModel(model);
	}
	
	/**
	 * The cast is unchecked, so if setCustomModel(IModel) stored a model of another type, the
	 * ClassCastException surfaces where the result is used.
	 */
	public ResourceModel<EntityModel<T>> getModel() {
		return (ResourceModel<EntityModel<T>>) getDefaultModel();
	}
	
	public boolean isShowRelations() {
		return showRelations;
	}

	public void setShowRelations(boolean showRelations) {
		this.showRelations = showRelations;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public void addRelation(String parentName, String relationName, ResourceModel contextModel, boolean withRelations, MarkupContainer component, PolicyEvaluator policyEval ) {
		logger.debug("---------------- from parent {} add relation {} withrelations {}",parentName, relationName, withRelations);
		// Compares this panel's own stored parent name, not the parentName argument, with the
		// relation; for example, a panel whose parent is "user" asked for relation "user" gets a
		// placeholder instead of a panel leading back.
		if (getParentName()!=null && getParentName().equals(relationName)) {
			//prevent circular reference. use a dummy content panel
			component.add(new EmptyPanel(relationName));
			
		} else {
			Link link = findLink(relationName, contextModel.getLinks());
			// Access is checked even when no link was found; a missing link and a denied READ both
			// end in the EmptyPanel below.
			boolean allowed = policyEval.evaluate(Decision.ALLOW, Action.READ, relationName);

			logger.debug("found link {} for relation {}",link, relationName );
			if (link != null && allowed) {
				// The parentName argument, not the stored one, is passed on to build the child
				// panel.
				Panel panel = ci.getPanel(parentName, link, withRelations);
				if (panel!=null) {
					component.add(panel);	
				} else {
					component.add(new EmptyPanel(relationName));
				}
				
			} else {
				component.add(new EmptyPanel(relationName));
			}
		}
	}
	
	public void addRelation(String parentName, String relationName, ResourceModel contextModel, boolean withRelations, PolicyEvaluator policyEval ) {
		// Uses this panel itself as the container that receives the relation.
		addRelation(parentName, relationName, contextModel, withRelations, this, policyEval);
	}
	
	/*
	 * Populates this panel's subpanels based on the links of the model
	 */
	public void addRelations(String parentName, ResourceModel<EntityModel<T>> model, boolean withRelations, PolicyEvaluator policyEval) {
		logger.debug("addRelations withrelations {}", withRelations);
		List<Link> filteredLinks = LinkUtil.filterSelf(model.getLinks());
		// A null list from filterSelf adds nothing, not even placeholders.
		if (filteredLinks!= null) {
			for (Link link: filteredLinks) {
				Panel panel = ci.getPanel(parentName, link, withRelations);
				
			    logger.debug("addRelations panel {} ", panel);
				boolean allowed = policyEval.evaluate(Decision.ALLOW, Action.READ, link.getRel().value());

			    if (panel!=null && allowed) {
					if (panel instanceof ResourcesPanel) {
						//for resources, show nothing if the count is zero
						logger.debug("it's a resourcepanel");
						// A second panel is fetched for the same link with withRelations false,
						// and that one, not the first, is the one that may be added.
						ResourcesPanel<EntityModel<?>> resourcesPanel = (ResourcesPanel<EntityModel<?>>) ci.getPanel(parentName, link, false);
						if (resourcesPanel!=null) {
							// With a count of 0, or withRelations false, the slot gets an
							// EmptyPanel named after the rel; with a count of 3 and withRelations
							// true, the list panel is added. A null from the second fetch leaves
							// the slot unfilled.
							if (resourcesPanel.getCustomModel().getCount()>0 && withRelations ) {
								add(resourcesPanel);
							} else {
								logger.debug("panel is null for link " + link.getHref() + " " + link.getRel());
								add(new EmptyPanel(link.getRel().value()));
							}
						} 
					} else {
						add(panel);
					}
				} else {
					add(new EmptyPanel(link.getRel().value()));
				}
			}
		}
	}
	
	
	public Link findLink(String type, List<Link> links) {
		for (Link link : links) {
			// Returns the first link whose rel value equals type exactly, or null when none
			// matches; links must not be null.
			if (link.getRel().value().equals(type)) return link;
		}
		
		return null;
	}
	
	
	
}
