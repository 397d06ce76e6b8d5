/*
 * Renders the shared panels with WicketTester on a fresh TestApplication per test and checks the
 * markup they produce and how they react to clicks.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.frontend.wicket.TestApplication;
import be.dradavia.util.State;

import java.util.List;

import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommonPanelsTest {

	private WicketTester tester;

	@BeforeEach
	void setUp() {
		tester = new WicketTester(new TestApplication());
	}

	@AfterEach
	void tearDown() {
		tester.destroy();
	}

	@Test
	void enumerationsPanelListsNamesAndHidesWhenEmpty() {
		EnumerationsPanel<Enum> panel = new EnumerationsPanel<>("panel");
		// The data view's item ids start at 1, so PRESENT and DISABLED sit at rows 1 and 2.
		panel.add(panel.getDataView("enumerations", List.of(State.PRESENT, State.DISABLED)));
		tester.startComponentInPage(panel);
		tester.assertLabel("panel:enumerations:1:name", "PRESENT");
		tester.assertLabel("panel:enumerations:2:name", "DISABLED");

		EnumerationsPanel<Enum> empty = new EnumerationsPanel<>("panel");
		empty.add(empty.getDataView("enumerations", List.of()));
		tester.startComponentInPage(empty);
		// An empty list must hide the whole panel, not just render no rows.
		tester.assertInvisible("panel");
	}

	@Test
	void yesNoPanelInAModalWindow() {
		ModalTestPage page = tester.startPage(new ModalTestPage());
		ModalWindow modal = (ModalWindow) page.get("modal");
		// The true argument clicks through Ajax, which the modal window needs to open and close.
		tester.clickLink("open", true);
		assertTrue(modal.isShown());
		tester.assertLabel("modal:content:yesNoMessage", "Really delete this identity?");
		tester.clickLink("modal:content:form:noButton", true);
		assertFalse(modal.isShown());
		assertFalse(page.confirmed);

		tester.clickLink("open", true);
		// The yes button is clicked without Ajax here and must still set confirmed on the page.
		tester.clickLink("modal:content:form:yesButton");
		assertTrue(page.confirmed);
	}

	@Test
	void imageAndWrapperPanelsRenderWhatTheyHold() {
		tester.startComponentInPage(new ImagePanel("panel", "images/logo.png"));
		// assertContains takes a regular expression, so any path before images/logo.png is
		// accepted.
		tester.assertContains("src=\"[^\"]*images/logo.png\"");

		tester.startComponentInPage(new DropdownWrapperPanel("panel", new DropDownChoice<String>("dropdown", Model.of("b"), List.of("a", "b"))));
		// Without its own renderer the dropdown uses list indexes as option values, so b, the
		// model value, is option 1.
		tester.assertContains("<option selected=\"selected\" value=\"1\">b</option>");

		tester.startComponentInPage(new TextfieldWrapperPanel("panel", new TextField<String>("textfield", Model.of("hello"))));
		tester.assertContains("value=\"hello\"");
	}
}
