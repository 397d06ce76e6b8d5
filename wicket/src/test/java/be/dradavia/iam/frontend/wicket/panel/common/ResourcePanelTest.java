/*
 * Tests how ResourcePanel.addRelation and addRelations turn the HAL links of an identity, served
 * by a local HalServer, into child panels. Each test gets a fresh WicketTester and server, and
 * both are torn down after it. The tests expect a relation's own panel class where the relation is
 * linked, allowed by POLICY, not named like the parent and requested. In every other case they
 * expect an EmptyPanel.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import be.dradavia.iam.frontend.wicket.HalServer;
import be.dradavia.iam.frontend.wicket.TestApplication;
import be.dradavia.iam.frontend.wicket.model.common.ResourceModel;
import be.dradavia.iam.frontend.wicket.panel.organisation.OrganisationPanel;
import be.dradavia.iam.frontend.wicket.panel.roles.RolesPanel;
import be.dradavia.util.PolicyEvaluator;

import java.util.Map;

import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.hateoas.EntityModel;

class ResourcePanelTest {

	/**
	 * Everything may be read but the secrets.
	 */
	private static final PolicyEvaluator POLICY = (decision, action, resource) -> !resource.startsWith("secret");

	private WicketTester tester;
	private HalServer hal;

	@BeforeEach
	void setUp() throws Exception {
		tester = new WicketTester(new TestApplication());
		// The identity links secret to the same organisation and secrets to the same roles as
		// readable links, so only POLICY's name check can tell them apart; groups is a collection
		// with no entities.
		hal = new HalServer().put("/identity/1", "{\"name\":\"John\",\"_links\":{\"self\":{\"href\":\"$base/identity/1\"},"
				+ "\"organisation\":{\"href\":\"$base/organisation/1\"},\"secret\":{\"href\":\"$base/organisation/1\"},"
				+ "\"roles\":{\"href\":\"$base/roles\"},\"groups\":{\"href\":\"$base/groups\"},\"secrets\":{\"href\":\"$base/roles\"}}}")
				.put("/organisation/1", "{\"name\":\"Sales\",\"_links\":{\"self\":{\"href\":\"$base/organisation/1\"}}}")
				.put("/roles", HalServer.collection("role", "Admin", "User")).put("/groups", HalServer.collection("group"));
	}

	@AfterEach
	void tearDown() {
		tester.destroy();
		hal.stop();
	}

	private IdentityPanel identityPanel() {
		return new IdentityPanel("panel", new ResourceModel<EntityModel<Map<String, Object>>>(hal.url("/identity/1")));
	}

	@Test
	void addsAPanelForEachReadableRelation() {
		IdentityPanel single = identityPanel();
		// This is checked with get before any render, so the child panel already exists once
		// addRelation returns.
		single.addRelation("identity", "organisation", single.getModel(), true, POLICY);
		assertInstanceOf(OrganisationPanel.class, single.get("organisation"));

		// A second, fresh panel is used so that the single relation above is checked apart from
		// the full render below.
		IdentityPanel panel = identityPanel();
		panel.addRelation("identity", "manager", panel.getModel(), true, POLICY);
		panel.addRelations("identity", panel.getModel(), true, POLICY);
		tester.startComponentInPage(panel);

		tester.assertComponent("panel:organisation", OrganisationPanel.class);
		tester.assertLabel("panel:organisation:name", "Sales");
		// The identity has no manager link, so this relation is expected to get an EmptyPanel.
		tester.assertComponent("panel:manager", EmptyPanel.class);
		// Both secret and secrets start with "secret", which POLICY refuses, so both are expected
		// to get EmptyPanel even though SecretPanel and SecretsPanel exist.
		tester.assertComponent("panel:secret", EmptyPanel.class);
		tester.assertComponent("panel:roles", RolesPanel.class);
		// Roles appear in the order the collection gives them: Admin at index 0 and User at index
		// 1.
		tester.assertLabel("panel:roles:entities:0:name", "Admin");
		tester.assertLabel("panel:roles:entities:1:name", "User");
		// The groups collection has no entities, and the test expects an EmptyPanel although
		// GroupsPanel exists.
		tester.assertComponent("panel:groups", EmptyPanel.class);
		tester.assertComponent("panel:secrets", EmptyPanel.class);
	}

	@Test
	void deniedCircularAndUnrequestedRelationsGetAnEmptyPanel() {
		IdentityPanel panel = identityPanel();
		panel.addRelation("identity", "secret", panel.getModel(), true, POLICY);
		assertInstanceOf(EmptyPanel.class, panel.get("secret"));

		panel = identityPanel();
		// A relation named like the parent is treated as circular and is expected to get an
		// EmptyPanel.
		panel.setParentName("organisation");
		panel.addRelation("identity", "organisation", panel.getModel(), true, POLICY);
		assertInstanceOf(EmptyPanel.class, panel.get("organisation"));

		panel = identityPanel();
		// With the flag false, even the readable roles relation is expected to get an EmptyPanel.
		panel.addRelations("identity", panel.getModel(), false, POLICY);
		assertInstanceOf(EmptyPanel.class, panel.get("roles"));
	}
}
