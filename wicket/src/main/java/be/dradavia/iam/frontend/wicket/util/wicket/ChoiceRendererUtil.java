package be.dradavia.iam.frontend.wicket.util.wicket;

import java.util.Map;

import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.IanaLinkRelations;

public class ChoiceRendererUtil {

	/**
	 * Shows an entity by the "name" of its content (or the content itself when it has none) and
	 * identifies it by its self href.
	 */
	public static IChoiceRenderer<EntityModel<?>> getDefaultchoiceRenderer() {
		return new ChoiceRenderer<EntityModel<?>>() {

			private static final long serialVersionUID = 1L;

			@Override
			public Object getDisplayValue(EntityModel<?> entity) {
				Object content = entity.getContent();
				if (content instanceof Map && ((Map<?, ?>) content).containsKey("name")) {
					return ((Map<?, ?>) content).get("name");
				}
				return content;
			}

			@Override
			public String getIdValue(EntityModel<?> entity, int index) {
				return entity.getRequiredLink(IanaLinkRelations.SELF).getHref();
			}
		};
	}
}
