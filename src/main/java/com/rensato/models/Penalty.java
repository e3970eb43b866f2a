/*
 * Serializable penalty record holding an amount, an id and a waived flag.
 */
package com.rensato.models;

import java.io.Serializable;

public class Penalty implements Serializable {
	public boolean waived = false;
	public int amount = 0;
	public String id = null;
}
