/*
 * Serializable pair naming an experiment and a group within it; the no-argument constructor leaves
 * both null.
 */
package net.telrerio.android.model;

import java.io.Serializable;

public class Test implements Serializable {

	public Test() {
		super();
	}

	public Test(String experiment, String group) {
		super();
		this.experiment = experiment;
		this.group = group;
	}

	String experiment;
	String group;

	public String getExperiment() {
		return experiment;
	}

	public String getGroup() {
		return group;
	}
}
