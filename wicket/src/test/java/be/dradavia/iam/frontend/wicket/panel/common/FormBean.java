/*
 * Gives the FormPanel tests one target object: each test submits rows named after these fields and
 * then reads the fields back.
 */
package be.dradavia.iam.frontend.wicket.panel.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.hateoas.EntityModel;

public class FormBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String code;
	public boolean active;
	public String uploaded;
	public String description;
	public byte[] data;
	/**
	 * tags starts as a mutable list holding one, so the list panel can add and remove in place.
	 */
	public List<String> tags = new ArrayList<>(List.of("one"));
	public Boolean enabled;
	public Date birth;
	public String colour;
	/**
	 * owner and deputy are transient, so they are skipped whenever the bean is serialized.
	 */
	public transient EntityModel<?> owner;
	public transient EntityModel<?> deputy;
	public byte[] notes;
	public Integer level;
	public Integer rank;
	public String icon;
	public String password;
	public String submittedPassword;
	public String pin;
}
