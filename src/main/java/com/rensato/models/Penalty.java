package com.rensato.models;

/**
 * Defaults describe an unwaived penalty of zero with no id.
 */
public class Penalty {
	public boolean waived = false;
	public int amount = 0;
	public String id = null;
}
