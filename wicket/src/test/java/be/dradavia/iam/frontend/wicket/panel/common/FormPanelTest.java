/*
 * Drives TestFormPanel through WicketTester against a HalServer that serves a two-entity identity
 * collection, John and Ann, so that entity dropdowns load real HAL data. render builds the panel
 * over the shared FormBean, and its argument is the renderer spec for the password row. Each test
 * fills the form with FormTester, then checks what reached the bean or which errors were reported.
 * A new tester and server are made before each test, and both are stopped after it.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dradavia.iam.frontend.wicket.HalServer;
import be.dradavia.iam.frontend.wicket.TestApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FormPanelTest {

	private WicketTester tester;
	private HalServer hal;
	private final FormBean bean = new FormBean();

	@BeforeEach
	void setUp() throws Exception {
		tester = new WicketTester(new TestApplication());
		// The entities get self hrefs ending in /identity/0 and /identity/1, so index 1 in a
		// dropdown of them is Ann.
		hal = new HalServer().put("/identity", HalServer.collection("identity", "John", "Ann"));
	}

	@AfterEach
	void tearDown() {
		tester.destroy();
		hal.stop();
	}

	private FormTester render(String passwordRenderer) {
		// Each call starts a new panel, but the bean is shared, so values from an earlier render
		// stay in it.
		tester.startComponentInPage(new TestFormPanel("panel", bean, hal.url("/identity"), passwordRenderer));
		return tester.newFormTester("panel:form");
	}

	@Test
	void everyRowIsReadBackIntoTheBean() throws Exception {
		FormTester form = render("password");
		tester.assertContains("rows=\"5\"");
		tester.assertContains(">user-plus</option>");
		tester.assertInvisible("panel:form:sizeRow:size");
		File file = File.createTempFile("upload", ".txt");
		// The upload row must store the client file name, a random temp name here, not the
		// content.
		Files.writeString(file.toPath(), "hello");

		form.setValue("nameRow:name", "John");
		form.setValue("codeRow:code", "ABC");
		form.setValue("activeRow:active", true);
		form.setFile("uploadRow:upload", new org.apache.wicket.util.file.File(file), "text/plain");
		form.setValue("descriptionRow:description", "text");
		// The é checks that the text is stored as UTF-8, where that character takes two bytes.
		form.setValue("dataRow:data", "bytes é");
		form.select("enabledRow:enabled", 1);
		form.setValue("birthRow:birth", "24/12/2020");
		form.select("colourRow:colour", 1);
		form.select("ownerRow:owner", 1);
		form.setValue("notesRow:notes", "notes");
		form.select("levelRow:level", 1);
		form.select("rankRow:rank", 2);
		form.select("iconRow:icon", 2);
		// Secret12 has 8 characters with a lower-case letter, an upper-case letter and a digit, so
		// it passes the policy that weak fails below.
		form.setValue("passwordRow:password", "Secret12");
		form.setValue("pinRow:pin", "1234");
		form.submit();
		tester.assertNoErrorMessage();

		assertEquals("John", bean.name);
		assertEquals("ABC", bean.code);
		assertTrue(bean.active);
		assertEquals(file.getName(), bean.uploaded);
		assertEquals("text", bean.description);
		assertArrayEquals("bytes é".getBytes(StandardCharsets.UTF_8), bean.data);
		assertEquals(false, bean.enabled);
		assertEquals("24/12/2020", new SimpleDateFormat("dd/MM/yyyy").format(bean.birth));
		assertEquals("green", bean.colour);
		assertEquals(Map.of("name", "Ann"), bean.owner.getContent());
		assertArrayEquals("notes".getBytes(StandardCharsets.UTF_8), bean.notes);
		assertEquals(5, bean.level);
		assertEquals(3, bean.rank);
		assertEquals("user-plus", bean.icon);
		assertEquals("Secret12", bean.submittedPassword);

		// The deputy row sits in a second form, panel:compound, which is submitted on its own;
		// index 0 picks John.
		FormTester compound = tester.newFormTester("panel:compound");
		compound.select("deputyRow:deputy", 0);
		compound.submit();
		assertEquals(Map.of("name", "John"), bean.deputy.getContent());
	}

	@Test
	void theStringListAddsAndRemovesEntries() {
		FormTester form = render("password");
		form.setValue("tagsRow:tags:addForm:newValue", "two");
		form.submit("tagsRow:tags:addForm:add");
		assertEquals(List.of("one", "two"), bean.tags);
		// A FormTester serves one submit, so a new one is made. Submitting add with the field left
		// empty must leave the list as it was.
		form = tester.newFormTester("panel:form");
		form.submit("tagsRow:tags:addForm:add");
		assertEquals(List.of("one", "two"), bean.tags);
		// The ListView's rows are numbered by index, so entries:0 is one, and removing it leaves
		// two.
		tester.clickLink("panel:form:tagsRow:tags:entries:0:remove");
		assertEquals(List.of("two"), bean.tags);
	}

	@Test
	void weakValuesAreRefused() {
		FormTester form = render("password");
		form.setValue("nameRow:name", "John");
		form.setValue("codeRow:code", "abc");
		form.setValue("passwordRow:password", "weak");
		form.setValue("pinRow:pin", "12345");
		form.submit();
		// The order is the code row, then the password row, then the pin row. The pin row reports
		// the policy message too, so its own pattern refuses 12345 although it took 1234.
		assertEquals(List.of("The value of 'code' does not match pattern '[A-Z]{3}'.", "The password does not meet the password policy.",
				"The password does not meet the password policy."), tester.getMessages(FeedbackMessage.ERROR).stream().map(String::valueOf).collect(Collectors.toList()));
		// When validation fails, Wicket updates no model, so password stays null.
		assertNull(bean.password);

		// The part after | replaces the policy, and [a-z]+ accepts weak.
		form = render("password|[a-z]+");
		form.setValue("nameRow:name", "John");
		form.setValue("passwordRow:password", "weak");
		form.submit();
		tester.assertNoErrorMessage();
		assertEquals("weak", bean.submittedPassword);
	}

	@Test
	void customRendererArgumentsAreChecked() {
		TestFormPanel panel = new TestFormPanel("panel", bean, hal.url("/identity"), "password");
		Form<FormBean> form = new Form<>("other");
		// Each malformed spec must throw, and must do so before anything is added to form: values
		// for integer_dropdown, two extra parts for password, and colour_picker with none.
		assertThrows(RuntimeException.class, () -> panel.addCustomRendererFieldRow(form, bean, "rank", false, "", "integer_dropdown|values:1-2-3"));
		assertThrows(RuntimeException.class, () -> panel.addCustomRendererFieldRow(form, bean, "pin", false, "", "password|a|b"));
		assertThrows(RuntimeException.class, () -> panel.addCustomRendererFieldRow(form, bean, "name", false, "", "colour_picker"));
		assertFalse(form.iterator().hasNext());
	}
}
