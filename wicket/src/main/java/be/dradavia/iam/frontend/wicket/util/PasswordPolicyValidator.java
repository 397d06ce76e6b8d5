package be.dradavia.iam.frontend.wicket.util;

import java.util.regex.Pattern;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

/**
 * Refuses a password that does not match the policy pattern; the message is in
 * PasswordPolicyValidator.properties.
 */
public class PasswordPolicyValidator implements IValidator<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * At least 8 characters with a lower-case letter, an upper-case letter and a digit.
	 */
	private static final String DEFAULT_POLICY = "(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}";

	private final String pattern;

	public PasswordPolicyValidator() {
		this(DEFAULT_POLICY);
	}

	public PasswordPolicyValidator(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public void validate(IValidatable<String> validatable) {
		if (!Pattern.matches(pattern, validatable.getValue())) {
			validatable.error(new ValidationError(this));
		}
	}
}
