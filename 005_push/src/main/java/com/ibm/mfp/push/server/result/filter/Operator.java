package com.ibm.mfp.push.server.result.filter;

/**
 * The comparisons a filter term can make: name==value (EQUALS) and name=@value (LIKE, the value
 * appears anywhere in the field).
 */
public enum Operator {
	EQUALS("=="),
	LIKE("=@");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}
}
